/*
 * Carries the login kind, ID and secret that MatrixStore.Builder copies from Credentials, encoded
 * as one int followed by two strings.
 */
package com.om.mxs.client.stubs;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;

/**
 * Arguments of rpcAuthenticate_4: a user name and password, or an access key ID and secret.
 */
public class mxsAuthArgs implements XdrAble
{
    public static final int USERNAME_PASSWORD = 0;
    public static final int ACCESS_KEY = 1;

    /**
     * USERNAME_PASSWORD or ACCESS_KEY. Both string fields start as empty strings until set.
     */
    public int kind;
    public String id = "";
    public String secret = "";

    public void xdrEncode(XdrTcpEncodingStream xdr) throws OncRpcException, IOException
    {
        xdr.xdrEncodeInt(kind);
        xdr.xdrEncodeString(id);
        xdr.xdrEncodeString(secret);
    }

    public void xdrDecode(XdrTcpDecodingStream xdr) throws OncRpcException, IOException
    {
        // Fields are read in the same order xdrEncode writes them.
        kind = xdr.xdrDecodeInt();
        id = xdr.xdrDecodeString();
        secret = xdr.xdrDecodeString();
    }
}
