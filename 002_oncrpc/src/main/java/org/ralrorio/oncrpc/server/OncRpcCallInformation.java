package org.ralrorio.oncrpc.server;

import java.io.IOException;
import java.net.InetAddress;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;

/**
 * One received call: its message header, its peer and how far it got. A dispatcher reads the
 * parameters with retrieveCall and answers with reply or one of the fail methods.
 */
public class OncRpcCallInformation {
	/**
	 * How far a call got, which tells the transport what a failure leaves behind: while decoding,
	 * the rest of the call record must be skipped; while encoding, a reply is half written.
	 */
	public enum CallInfoState {
		PendingDecoding, Decoded, PendingEncoding, Replied
	}

	public final OncRpcServerCallMessage callMessage = new OncRpcServerCallMessage();

	private final OncRpcServerTransport transport;
	private final InetAddress peerAddress;
	private final int peerPort;
	private volatile CallInfoState state = CallInfoState.PendingDecoding;

	public OncRpcCallInformation(final OncRpcServerTransport transport, final InetAddress peerAddress, final int peerPort) {
		this.transport = transport;
		this.peerAddress = peerAddress;
		this.peerPort = peerPort;
	}

	public CallInfoState getState() {
		return state;
	}

	public void setState(final CallInfoState state) {
		this.state = state;
	}

	public InetAddress getPeerAddress() {
		return peerAddress;
	}

	public int getPeerPort() {
		return peerPort;
	}

	public void retrieveCall(final XdrAble params) throws OncRpcException, IOException {
		transport.retrieveCall(params);
		state = CallInfoState.Decoded;
	}

	/**
	 * Sends a successful reply with the given result (null for none).
	 */
	public void reply(final XdrAble result) throws OncRpcException, IOException {
		send(OncRpcServerReplyMessage.MSG_ACCEPTED, OncRpcServerReplyMessage.SUCCESS, result);
	}

	public void failProcedureUnavailable() throws OncRpcException, IOException {
		send(OncRpcServerReplyMessage.MSG_ACCEPTED, OncRpcServerReplyMessage.PROC_UNAVAIL, null);
	}

	public void failSystemError() throws OncRpcException, IOException {
		send(OncRpcServerReplyMessage.MSG_ACCEPTED, OncRpcServerReplyMessage.SYSTEM_ERR, null);
	}

	/**
	 * @param authStatus the RFC 5531 auth_stat to deny the call with.
	 */
	public void failAuthenticationFailed(final int authStatus) throws OncRpcException, IOException {
		send(OncRpcServerReplyMessage.MSG_DENIED, authStatus, null);
	}

	/**
	 * Hands an exception the dispatcher threw for this call to its transport.
	 */
	public void exceptionOnDispatch(final Exception e) {
		transport.exceptionOnDispatch(this, e);
	}

	private void send(final int replyStatus, final int status, final XdrAble result) throws OncRpcException, IOException {
		state = CallInfoState.PendingEncoding;
		transport.reply(this, new OncRpcServerReplyMessage(callMessage.messageId, replyStatus, status), result);
		state = CallInfoState.Replied;
	}
}
