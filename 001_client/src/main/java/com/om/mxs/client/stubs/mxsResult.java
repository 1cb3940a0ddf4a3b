package com.om.mxs.client.stubs;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;

/**
 * Result of most calls. On a status other than OK, value holds the server's message. On OK,
 * value is the session (rpcAuthenticate_4) or the object ID (rpcOpenWrite_2), handle the stream
 * handle (rpcOpenRead_2, rpcOpenWrite_2) and data the bytes read (rpcRead_2, empty at the end).
 */
public class mxsResult implements XdrAble
{
    public static final int OK = 0;
    public static final int NOT_FOUND = 1;
    public static final int FAILED = 2;

    public int status;
    public String value = "";
    public long handle;
    public byte[] data = new byte[0];

    public void xdrEncode(XdrTcpEncodingStream xdr) throws OncRpcException, IOException
    {
        xdr.xdrEncodeInt(status);
        xdr.xdrEncodeString(value);
        xdr.xdrEncodeLong(handle);
        xdr.xdrEncodeDynamicOpaque(data);
    }

    public void xdrDecode(XdrTcpDecodingStream xdr) throws OncRpcException, IOException
    {
        status = xdr.xdrDecodeInt();
        value = xdr.xdrDecodeString();
        handle = xdr.xdrDecodeLong();
        data = xdr.xdrDecodeDynamicOpaque();
    }
}
