package com.om.mxs.client.japi;

import com.om.mxs.client.stubs.mxsAttributes;
import com.om.mxs.client.stubs.mxsListResult;
import com.om.mxs.client.stubs.mxsResult;
import com.om.mxs.client.stubs.mxsSearchArgs;
import com.om.mxs.client.stubs.mxsStreamArgs;
import com.om.mxs.client.stubs.mxsTargetArgs;
import com.om.mxs.client.stubs.mxsTargetType;
import com.om.mxs.client.stubs.mxsrpc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A vault on the server, addressed by ID through the store it was opened from.
 */
public class Vault
{
    static final int DEFAULT_PAGE_SIZE = 1000;

    private final MatrixStore _store;
    private final String _id;

    Vault(MatrixStore store, String id)
    {
        _store = store;
        _id = id;
    }

    MatrixStore store()
    {
        return _store;
    }

    mxsTargetArgs target(int targetType, String oid) throws IOException
    {
        mxsTargetArgs args = new mxsTargetArgs();
        args.session = store().session();
        args.targetType = targetType;
        args.vault = _id;
        args.oid = oid;
        return args;
    }

    public boolean exist() throws IOException
    {
        try {
            online();
            return true;
        }
        catch(FileNotFoundException e) {
            return false;
        }
    }

    public boolean online() throws IOException
    {
        mxsTargetArgs args = target(mxsTargetType.VAULT, "");
        args.name = mxsAttributes.MXS_ONLINE;
        mxsListResult res = store().call(mxsrpc.rpcGetMetadataValue_2, mxsrpc.MXSRPCVERSION, args, new mxsListResult());
        return (Boolean)res.attrs[0][0].getValue();
    }

    /**
     * No call is made: MxsObject.exists() tells whether the object is there.
     */
    public MxsObject getObject(String oid)
    {
        return new MxsObject(this, oid);
    }

    /**
     * Creates an empty object carrying the attributes; its data is written through
     * MxsObject.newOutputStream().
     */
    public MxsObject createObject(Attribute[] attributes) throws IOException
    {
        mxsTargetArgs args = target(mxsTargetType.OBJECT, "");
        args.attrs = attributes;
        mxsResult res = store().call(mxsrpc.rpcOpenWrite_2, mxsrpc.MXSRPCVERSION, args, new mxsResult());
        mxsStreamArgs close = new mxsStreamArgs();
        close.session = args.session;
        close.handle = res.handle;
        store().call(mxsrpc.rpcCloseWrite_2, mxsrpc.MXSRPCVERSION, close, new mxsResult());
        return new MxsObject(this, res.value);
    }

    /**
     * One page (counted from 1) of DEFAULT_PAGE_SIZE matching object IDs.
     */
    public Set<String> searchObjects(SearchTerm term, int page) throws IOException
    {
        return searchObjects(term, page, DEFAULT_PAGE_SIZE, new String[0]).keySet();
    }

    /**
     * One page (counted from 1) of matching object IDs in server order, each with those of the
     * named attributes it has.
     */
    public Map<String, Attribute[]> searchObjects(SearchTerm term, int page, int pageSize, String[] returnAttributes) throws IOException
    {
        mxsSearchArgs args = new mxsSearchArgs();
        args.session = store().session();
        args.vault = _id;
        args.terms = term.equalities();
        args.page = page;
        args.pageSize = pageSize;
        args.names = returnAttributes;
        mxsListResult res = store().call(mxsrpc.rpcSearchWithMd_4, mxsrpc.MXSRPCVERSION_V4, args, new mxsListResult());
        Map<String, Attribute[]> found = new LinkedHashMap<String, Attribute[]>();
        for(int i = 0; i < res.ids.length; i++) {
            found.put(res.ids[i], res.attrs[i]);
        }
        return found;
    }

    /**
     * Nothing is held per vault; the store's connection stays open.
     */
    public void dispose()
    {
    }
}
