package com.om.mxs.client.stubs;

import com.om.mxs.client.japi.Attribute;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;

/**
 * Result of the calls that answer with entries, each an ID and its attributes:
 * rpcGetPrivilegesOnEntities_4 (vaults), rpcSearchWithMd_4 (objects), rpcGetMetadataList_2 and
 * rpcGetMetadataValue_2 (one entry, the target).
 */
public class mxsListResult extends mxsResult
{
    public String[] ids = new String[0];
    public Attribute[][] attrs = new Attribute[0][];

    public void xdrEncode(XdrTcpEncodingStream xdr) throws OncRpcException, IOException
    {
        super.xdrEncode(xdr);
        mxsAttributes.encodeStrings(xdr, ids);
        for(Attribute[] a: attrs) {
            mxsAttributes.encode(xdr, a);
        }
    }

    public void xdrDecode(XdrTcpDecodingStream xdr) throws OncRpcException, IOException
    {
        super.xdrDecode(xdr);
        ids = mxsAttributes.decodeStrings(xdr);
        attrs = new Attribute[ids.length][];
        for(int i = 0; i < ids.length; i++) {
            attrs[i] = mxsAttributes.decode(xdr);
        }
    }
}
