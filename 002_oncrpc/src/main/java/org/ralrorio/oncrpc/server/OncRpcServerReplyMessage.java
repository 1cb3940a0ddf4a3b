package org.ralrorio.oncrpc.server;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;

/**
 * The header of a reply message (RFC 5531, section 9). An accepted reply carries an empty
 * AUTH_NONE verifier and its accept_stat; the only denied reply sent here is an auth error.
 */
public class OncRpcServerReplyMessage {
	private static final int REPLY = 1;
	static final int MSG_ACCEPTED = 0;
	static final int MSG_DENIED = 1;
	static final int SUCCESS = 0;
	static final int PROC_UNAVAIL = 3;
	static final int SYSTEM_ERR = 5;
	private static final int AUTH_ERROR = 1;

	private final int messageId;
	private final int replyStatus;
	/** accept_stat of an accepted reply, auth_stat of a denied one. */
	private final int status;

	OncRpcServerReplyMessage(final int messageId, final int replyStatus, final int status) {
		this.messageId = messageId;
		this.replyStatus = replyStatus;
		this.status = status;
	}

	public void xdrEncode(final XdrTcpEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(messageId);
		xdr.xdrEncodeInt(REPLY);
		xdr.xdrEncodeInt(replyStatus);
		if (replyStatus == MSG_ACCEPTED) {
			xdr.xdrEncodeInt(0);
			xdr.xdrEncodeInt(0);
		}
		else
			xdr.xdrEncodeInt(AUTH_ERROR);
		xdr.xdrEncodeInt(status);
	}
}
