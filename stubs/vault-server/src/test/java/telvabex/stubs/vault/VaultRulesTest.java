package telvabex.stubs.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.om.mxs.client.japi.Attribute;
import com.om.mxs.client.japi.MatrixStore;
import com.om.mxs.client.japi.MatrixStoreConnection;
import com.om.mxs.client.japi.MxsObject;
import com.om.mxs.client.japi.SearchTerm;
import com.om.mxs.client.japi.Vault;
import com.om.mxs.client.japi.cred.Credentials;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VaultRulesTest
{
    static VaultServer server;
    static int port;
    static MatrixStore store;
    static Vault vault;

    static MatrixStore login(String user, String password) throws IOException
    {
        return MatrixStore.builder()
                .withConnection(MatrixStoreConnection.builder().withHosts("127.0.0.1:" + port).build())
                .withCredentials(Credentials.newUsernamePasswordCredentials(user, password.toCharArray()))
                .build();
    }

    @BeforeAll
    static void start() throws IOException
    {
        server = new VaultServer();
        server.addVault("v1", "Archive");
        server.addUser("alice", "pw");
        port = server.start(0);
        store = login("alice", "pw");
        vault = store.openVault("v1");
    }

    @AfterAll
    static void stop()
    {
        store.closeConnection();
        server.stop();
    }

    static SearchTerm and(Attribute... attrs)
    {
        SearchTerm[] terms = new SearchTerm[attrs.length];
        for(int i = 0; i < attrs.length; i++) {
            terms[i] = SearchTerm.createSimpleTerm(attrs[i]);
        }
        return SearchTerm.createANDTerm(terms);
    }

    @Test
    void searchMatchesAllTermsAndPages() throws IOException
    {
        List<String> created = new ArrayList<>();
        for(int i = 0; i < 5; i++) {
            created.add(vault.createObject(new Attribute[] { new Attribute("Batch", "b1"), new Attribute("Index", i),
                    new Attribute("Even", i % 2 == 0) }).getId());
        }

        assertEquals(List.of(created.get(0), created.get(2), created.get(4)),
                new ArrayList<>(vault.searchObjects(and(new Attribute("Batch", "b1"), new Attribute("Even", true)), 1)));
        assertTrue(vault.searchObjects(and(new Attribute("Batch", "b1"), new Attribute("Index", "1")), 1).isEmpty());
        assertTrue(vault.searchObjects(SearchTerm.createSimpleTerm(new Attribute("__mxs__all", true)), 1).containsAll(created));

        List<String> paged = new ArrayList<>();
        for(int page = 1; page <= 3; page++) {
            paged.addAll(vault.searchObjects(and(new Attribute("Batch", "b1")), page, 2, new String[0]).keySet());
        }
        assertEquals(created, paged);
        assertTrue(vault.searchObjects(and(new Attribute("Batch", "b1")), 4, 2, new String[0]).isEmpty());
    }

    @Test
    void closedWriteSetsMd5AndLength() throws Exception
    {
        byte[] data = new byte[200_000];
        new Random(3).nextBytes(data);
        MxsObject o = vault.createObject(new Attribute[] { new Attribute("MXFS_FILENAME", "m.bin") });
        try(OutputStream os = o.newOutputStream()) {
            os.write(data);
        }

        // read as the archive plugin's MD5 check reads it
        ByteBuffer buf = ByteBuffer.allocate(32);
        o.getAttributeView().read("__mxs__calc_md5", buf);
        String expected = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        assertEquals(expected, HexFormat.of().formatHex(buf.array()).substring(0, 32));
        assertEquals(data.length, o.getMXFSFileAttributeView().readAttributes().size());
    }

    @Test
    void wrongPasswordIsRefused()
    {
        IOException e = assertThrows(IOException.class, () -> login("alice", "wrong"));
        assertTrue(e.getMessage().startsWith("Authentication failed"), e.getMessage());
    }

    @Test
    void missingObjectIsReported() throws IOException
    {
        MxsObject o = vault.getObject("no-such-object");
        assertFalse(o.exists());
        assertThrows(FileNotFoundException.class, o::newInputStream);
    }
}
