/*
 * Names one object by vault and ID and makes no call until used. Streams and attribute reads build
 * their target arguments through the vault and send them through the vault's MatrixStore.
 * attributes() backs exists() as well as the typed and MXFS views.
 */
package com.om.mxs.client.japi;

import com.om.mxs.client.stubs.mxsListResult;
import com.om.mxs.client.stubs.mxsResult;
import com.om.mxs.client.stubs.mxsTargetArgs;
import com.om.mxs.client.stubs.mxsTargetType;
import com.om.mxs.client.stubs.mxsrpc;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An object in a vault: its data and its typed attributes.
 */
public class MxsObject
{
    /**
     * 64 KiB per read or write call unless a size is given.
     */
    static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    private final Vault _vault;
    private final String _id;

    MxsObject(Vault vault, String id)
    {
        _vault = vault;
        _id = id;
    }

    public String getId()
    {
        return _id;
    }

    public boolean exists() throws IOException
    {
        // Reading all attributes serves as the existence test. FileNotFoundException gives false,
        // and any other IOException propagates.
        try {
            attributes();
            return true;
        }
        catch(FileNotFoundException e) {
            return false;
        }
    }

    public void delete() throws IOException
    {
        _vault.store().call(mxsrpc.rpcDeleteObject_2, mxsrpc.MXSRPCVERSION, _vault.target(mxsTargetType.OBJECT, _id), new mxsResult());
    }

    public MxsInputStream newInputStream() throws IOException
    {
        return newInputStream(DEFAULT_BUFFER_SIZE);
    }

    /**
     * bufferSize is the most bytes fetched by one read call to the server.
     */
    public MxsInputStream newInputStream(int bufferSize) throws IOException
    {
        mxsTargetArgs args = _vault.target(mxsTargetType.OBJECT, _id);
        // The server opens a read handle. The returned stream owns it, and closing the stream
        // releases it.
        mxsResult res = _vault.store().call(mxsrpc.rpcOpenRead_2, mxsrpc.MXSRPCVERSION, args, new mxsResult());
        return new MxsInputStream(_vault.store(), res.handle, bufferSize);
    }

    /**
     * The data written replaces the object's data when the stream is closed.
     */
    public MxsOutputStream newOutputStream() throws IOException
    {
        mxsTargetArgs args = _vault.target(mxsTargetType.OBJECT, _id);
        // Uses the same default size as reads. The returned stream must be closed for the data to
        // be committed.
        mxsResult res = _vault.store().call(mxsrpc.rpcOpenWrite_2, mxsrpc.MXSRPCVERSION, args, new mxsResult());
        return new MxsOutputStream(_vault.store(), res.handle, DEFAULT_BUFFER_SIZE);
    }

    public ObjectTypedAttributeView getAttributeView()
    {
        return new ObjectTypedAttributeView(this);
    }

    public MXFSFileAttributeView getMXFSFileAttributeView()
    {
        return new MXFSFileAttributeView(this);
    }

    Attribute[] attributes() throws IOException
    {
        return attributes("");
    }

    /**
     * All attributes, or with a name only that one (FileNotFoundException when absent).
     */
    Attribute[] attributes(String name) throws IOException
    {
        mxsTargetArgs args = _vault.target(mxsTargetType.OBJECT, _id);
        args.name = name;
        // An empty name selects the call that lists all attributes; any other name selects the
        // single-value call. Both answer with one entry, the target, so that entry's attribute
        // list at index 0 is returned.
        int proc = name.isEmpty() ? mxsrpc.rpcGetMetadataList_2 : mxsrpc.rpcGetMetadataValue_2;
        return _vault.store().call(proc, mxsrpc.MXSRPCVERSION, args, new mxsListResult()).attrs[0];
    }
}
