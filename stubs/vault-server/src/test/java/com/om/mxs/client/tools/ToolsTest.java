package com.om.mxs.client.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.om.mxs.client.japi.Attribute;
import com.om.mxs.client.japi.MxsObject;
import com.om.mxs.client.japi.Vault;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.stubs.vault.VaultServer;

class ToolsTest
{
    @TempDir
    static Path dir;
    static VaultServer server;
    static File vaultFile;
    static Vault vault;

    @BeforeAll
    static void start() throws IOException
    {
        server = new VaultServer();
        server.addVault("v1", "Archive");
        server.addAccessKey("key1", "s3cret");
        int port = server.start(0);
        vaultFile = dir.resolve("test.vault").toFile();
        Files.writeString(vaultFile.toPath(), "hosts=127.0.0.1:" + port + "\nvault=v1\naccesskey=key1\nsecret=s3cret\n");
        vault = ToolsUtils.createVault(vaultFile);
    }

    @AfterAll
    static void stop()
    {
        server.stop();
    }

    static MxsObject put(byte[] data, Attribute... attrs) throws IOException
    {
        MxsObject o = vault.createObject(attrs);
        try(OutputStream os = o.newOutputStream()) {
            os.write(data);
        }
        return o;
    }

    static String run(Runnable main)
    {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        }
        finally {
            System.setOut(saved);
        }
        return buf.toString();
    }

    @Test
    void listObjectsByTermAndTrashStateWithMetadata() throws IOException
    {
        MxsObject a = put(new byte[5], new Attribute("Project", "p1"), new Attribute("MXFS_FILENAME", "a.txt"), new Attribute("MXFS_INTRASH", false));
        MxsObject b = put(new byte[7], new Attribute("Project", "p1"), new Attribute("MXFS_FILENAME", "b.txt"), new Attribute("MXFS_INTRASH", false));
        MxsObject trashed = put(new byte[1], new Attribute("Project", "p1"), new Attribute("MXFS_INTRASH", true));

        String out = run(() -> ListObjects.main(new String[] { "--vaultfile=" + vaultFile, "--searchterm=Project=p1",
                "--intrashstate=false", "--oidonly=false", "--querypagesize=1" }));

        assertTrue(out.contains(a.getId() + " [__mxs__length=5, __mxs__creationTime="), out);
        assertTrue(out.contains("MXFS_FILENAME=b.txt"), out);
        assertTrue(!out.contains(trashed.getId()), out);
        assertTrue(out.contains(b.getId()) && out.endsWith("Found Objects: 2" + System.lineSeparator()), out);
    }

    @Test
    void objectReaderWritesTheObjectToOutfile() throws IOException
    {
        byte[] data = new byte[300_000];
        new Random(7).nextBytes(data);
        MxsObject o = put(data);
        File target = dir.resolve("out.bin").toFile();

        String out = run(() -> ObjectReader.main(new String[] { "--vaultfile=" + vaultFile, "--oid=" + o.getId(),
                "--count=1", "--sleep=0", "--outfile=" + target }));

        assertTrue(out.contains("Finished reading: " + o.getId() + " bytes: 300000"), out);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertEquals(1, out.split("Finished, took").length - 1, out);
    }
}
