package org.ralrorio.oncrpc;

import java.io.IOException;

/**
 * A value that encodes itself to and decodes itself from XDR.
 */
public interface XdrAble {
	void xdrEncode(XdrTcpEncodingStream xdr) throws OncRpcException, IOException;

	void xdrDecode(XdrTcpDecodingStream xdr) throws OncRpcException, IOException;
}
