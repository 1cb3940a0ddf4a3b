package org.ralrorio.oncrpc.server;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;

/**
 * The header of a call message (RFC 5531, section 9): xid, message type, RPC version, program,
 * version, procedure, credential and verifier. Credential and verifier are skipped.
 */
public class OncRpcServerCallMessage {
	private static final int CALL = 0;
	private static final int RPC_VERSION = 2;

	public int messageId;
	public int program;
	public int version;
	public int procedure;

	public void xdrDecode(final XdrTcpDecodingStream xdr) throws OncRpcException, IOException {
		messageId = xdr.xdrDecodeInt();
		if (xdr.xdrDecodeInt() != CALL)
			throw new OncRpcException(OncRpcException.RPC_CANTDECODE);
		if (xdr.xdrDecodeInt() != RPC_VERSION)
			throw new OncRpcException(OncRpcException.RPC_VERSMISMATCH);
		program = xdr.xdrDecodeInt();
		version = xdr.xdrDecodeInt();
		procedure = xdr.xdrDecodeInt();
		xdr.xdrDecodeInt();
		xdr.xdrDecodeDynamicOpaque();
		xdr.xdrDecodeInt();
		xdr.xdrDecodeDynamicOpaque();
	}
}
