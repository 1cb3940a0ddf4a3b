/*
 * Loads a vault file as Java properties and checks its required keys. It then builds access-key or
 * username/password credentials and a MatrixStore connected to the listed hosts, and opens the
 * named vault. The vault is returned only if it exists.
 */
package com.om.mxs.client.tools;

import com.om.mxs.client.japi.MatrixStore;
import com.om.mxs.client.japi.MatrixStoreConnection;
import com.om.mxs.client.japi.Vault;
import com.om.mxs.client.japi.cred.Credentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Opens the vault a vault file names. A vault file is a properties file:
 * <pre>
 * hosts=127.0.0.1:9099          comma-separated host[:port]
 * vault=ID                      the vault ID
 * username=NAME                 with password=..., or instead
 * accesskey=KEY_ID              with secret=...
 * </pre>
 */
public class ToolsUtils
{
    private ToolsUtils() {
    }

    public static Vault createVault(File vaultFile) throws IOException
    {
        Properties p = new Properties();
        try(InputStream in = new FileInputStream(vaultFile)) {
            p.load(in);
        }

        String hosts = required(p, "hosts", vaultFile);
        String vaultId = required(p, "vault", vaultFile);
        Credentials cred;
        // An accesskey entry takes precedence: when it is present, username and password are never
        // read and secret becomes required; otherwise both username and password must be present
        // and non-empty.
        if(p.getProperty("accesskey") != null) {
            cred = Credentials.newAccessKeyCredentials(p.getProperty("accesskey"), required(p, "secret", vaultFile));
        }
        else {
            cred = Credentials.newUsernamePasswordCredentials(required(p, "username", vaultFile),
                    required(p, "password", vaultFile).toCharArray());
        }

        // Hosts are split on commas as written, so "a:9099,b" gives "a:9099" and "b", while "a, b"
        // keeps the leading space in " b".
        MatrixStore ms = MatrixStore.builder()
                .withConnection(MatrixStoreConnection.builder().withHosts(hosts.split(",")).build())
                .withCredentials(cred)
                .build();
        Vault v = ms.openVault(vaultId);
        if(!v.exist()) {
            // The store is disposed before throwing, because the caller receives nothing through
            // which it could release it.
            ms.dispose();
            throw new IOException("Vault not found: " + vaultId);
        }
        return v;
    }

    private static String required(Properties p, String key, File vaultFile) throws IOException
    {
        String v = p.getProperty(key);
        // An empty value counts as missing, so a line such as "vault=" fails here with the key
        // named.
        if(v == null || v.isEmpty()) {
            throw new IOException("Vault file " + vaultFile + " lacks '" + key + "'");
        }
        return v;
    }
}
