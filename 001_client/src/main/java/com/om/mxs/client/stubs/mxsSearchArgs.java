package com.om.mxs.client.stubs;

import com.om.mxs.client.japi.Attribute;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;

/**
 * Arguments of rpcSearchWithMd_4: the objects matching every term (attribute equality, or
 * __mxs__all set to true), page counted from 1, and the attributes to return with each ID.
 */
public class mxsSearchArgs implements XdrAble
{
    public String session = "";
    public String vault = "";
    public Attribute[] terms = new Attribute[0];
    public int page;
    public int pageSize;
    public String[] names = new String[0];

    public void xdrEncode(XdrTcpEncodingStream xdr) throws OncRpcException, IOException
    {
        xdr.xdrEncodeString(session);
        xdr.xdrEncodeString(vault);
        mxsAttributes.encode(xdr, terms);
        xdr.xdrEncodeInt(page);
        xdr.xdrEncodeInt(pageSize);
        mxsAttributes.encodeStrings(xdr, names);
    }

    public void xdrDecode(XdrTcpDecodingStream xdr) throws OncRpcException, IOException
    {
        session = xdr.xdrDecodeString();
        vault = xdr.xdrDecodeString();
        terms = mxsAttributes.decode(xdr);
        page = xdr.xdrDecodeInt();
        pageSize = xdr.xdrDecodeInt();
        names = mxsAttributes.decodeStrings(xdr);
    }
}
