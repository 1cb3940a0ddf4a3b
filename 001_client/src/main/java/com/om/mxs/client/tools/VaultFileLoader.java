package com.om.mxs.client.tools;

import java.io.File;
import java.io.IOException;

/**
 * Finds the vault file (a file named *.vault, see ToolsUtils) in the current directory.
 */
public class VaultFileLoader
{
    static final String SUFFIX = ".vault";

    private VaultFileLoader() {
    }

    /**
     * There must be exactly one *.vault file.
     */
    public static File findVaultFileInCurrentDir() throws IOException
    {
        File dir = new File(System.getProperty("user.dir"));
        File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX) && new File(d, name).isFile());
        if(files == null || files.length == 0) {
            throw new IOException("No vault file (*" + SUFFIX + ") in current directory: " + dir);
        }
        if(files.length > 1) {
            throw new IOException("More than one vault file (*" + SUFFIX + ") in current directory: " + dir);
        }
        return files[0];
    }
}
