package com.om.mxs.client.japi;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads an object's file attributes (the MXFS_* and __mxs__ ones) in one call.
 */
public class MXFSFileAttributeView
{
    private final MxsObject _object;

    MXFSFileAttributeView(MxsObject object)
    {
        _object = object;
    }

    /**
     * @throws UncheckedIOException when the read fails, e.g. for a missing object
     */
    public MXFSFileAttributes readAttributes()
    {
        try {
            return new MXFSFileAttributes(_object.attributes());
        }
        catch(IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
