package com.om.mxs.client.stubs;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;

/**
 * Arguments of the calls on an open stream handle: rpcRead_2 (length is the most bytes wanted),
 * rpcWrite_2 and rpcCloseWrite_2 (data, the last of it with the close), and rpcCloseRead_2.
 */
public class mxsStreamArgs implements XdrAble
{
    public String session = "";
    public long handle;
    public int length;
    public byte[] data = new byte[0];
    public int off;
    public int len;

    public void xdrEncode(XdrTcpEncodingStream xdr) throws OncRpcException, IOException
    {
        xdr.xdrEncodeString(session);
        xdr.xdrEncodeLong(handle);
        xdr.xdrEncodeInt(length);
        xdr.xdrEncodeDynamicOpaque(data, off, len);
    }

    public void xdrDecode(XdrTcpDecodingStream xdr) throws OncRpcException, IOException
    {
        session = xdr.xdrDecodeString();
        handle = xdr.xdrDecodeLong();
        length = xdr.xdrDecodeInt();
        data = xdr.xdrDecodeDynamicOpaque();
        off = 0;
        len = data.length;
    }
}
