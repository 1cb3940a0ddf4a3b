package com.om.mxs.client.stubs;

import com.om.mxs.client.japi.Attribute;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;

/**
 * Arguments of the calls that address one target of a session: a vault or an object in it
 * (targetType from mxsTargetType), optionally one attribute name or a list of attributes.
 * Used by rpcLogout_4, rpcGetPrivilegesOnEntities_4, rpcGetMetadataValue_2,
 * rpcGetMetadataList_2, rpcDeleteObject_2, rpcOpenRead_2 and rpcOpenWrite_2 (an empty oid
 * creates a new object with the attributes).
 */
public class mxsTargetArgs implements XdrAble
{
    public String session = "";
    public int targetType;
    public String vault = "";
    public String oid = "";
    public String name = "";
    public Attribute[] attrs = new Attribute[0];

    public void xdrEncode(XdrTcpEncodingStream xdr) throws OncRpcException, IOException
    {
        xdr.xdrEncodeString(session);
        xdr.xdrEncodeInt(targetType);
        xdr.xdrEncodeString(vault);
        xdr.xdrEncodeString(oid);
        xdr.xdrEncodeString(name);
        mxsAttributes.encode(xdr, attrs);
    }

    public void xdrDecode(XdrTcpDecodingStream xdr) throws OncRpcException, IOException
    {
        session = xdr.xdrDecodeString();
        targetType = xdr.xdrDecodeInt();
        vault = xdr.xdrDecodeString();
        oid = xdr.xdrDecodeString();
        name = xdr.xdrDecodeString();
        attrs = mxsAttributes.decode(xdr);
    }
}
