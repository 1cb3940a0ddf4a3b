package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.call.CallFactory;
import org.ralrorio.oncrpc.call.PendingCallState;

/**
 * An ONC RPC client over one TCP connection. Calls may run concurrently: each is registered by
 * xid before it is sent, and a reader thread matches replies to them.
 */
public class OncRpcTcpClient {
	private static final Logger _logger = Logger.getLogger(OncRpcTcpClient.class.getName());

	private static final int BUFFER_SIZE = 65536;
	private static final int CALL = 0;
	private static final int REPLY = 1;
	private static final int RPC_VERSION = 2;
	private static final int AUTH_NONE = 0;
	private static final int MSG_ACCEPTED = 0;
	private static final int MSG_DENIED = 1;
	private static final int AUTH_ERROR = 1;
	/** Failure reasons by accept_stat, from PROG_UNAVAIL (1) to SYSTEM_ERR (5). */
	private static final int[] ACCEPT_FAILURES = { OncRpcException.RPC_PROGUNAVAIL, OncRpcException.RPC_PROGVERSMISMATCH,
			OncRpcException.RPC_PROCUNAVAIL, OncRpcException.RPC_GARBAGEARGS, OncRpcException.RPC_SYSTEMERROR };

	private final InetAddress host;
	private final int program;
	private final int port;
	private final Socket socket;
	private final XdrTcpEncodingStream sendingXdr;
	private final XdrTcpDecodingStream receivingXdr;
	private final CallFactory.CallRegistrator registrator;
	private final AtomicInteger nextXid = new AtomicInteger((int) System.nanoTime());
	private volatile boolean closed;

	/**
	 * Connects and starts reading replies.
	 * @param timeoutMs connect timeout and call timeout in ms. The call timeout is kept by the
	 * timeout checker that all clients share, so the last client made sets it for all.
	 */
	public OncRpcTcpClient(final InetAddress host, final int program, final int port, final int timeoutMs)
			throws OncRpcException, IOException {
		this.host = host;
		this.program = program;
		this.port = port;
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), timeoutMs);
		new OncRpcTcpSocketHelper(socket).setNoTcpDelay(true, true);
		final FragmentTunnel tunnel = new FragmentTunnel(socket);
		sendingXdr = new XdrTcpEncodingStream(tunnel, BUFFER_SIZE);
		receivingXdr = new XdrTcpDecodingStream(tunnel, BUFFER_SIZE);
		registrator = CallFactory.createCallRegistrator();
		registrator.setCallTimeout(timeoutMs);
		ExecutorsUtils.executeNowOnDaemon(this::readReplies);
	}

	public void setCharacterEncoding(final String enc) {
		sendingXdr.setCharacterEncoding(enc);
		receivingXdr.setCharacterEncoding(enc);
	}

	/**
	 * Sends a call and blocks until its result is decoded into {@code result}, or it fails.
	 * @throws OncRpcAuthenticationException when the server denies the credentials.
	 * @throws OncRpcException on an error reply, the timeout (RPC_TIMEDOUT) or close (RPC_STOPPED).
	 */
	public void call(final int procedure, final int version, final XdrAble params, final XdrAble result) throws OncRpcException {
		if (closed)
			throw new OncRpcException(OncRpcException.RPC_STOPPED);
		final int xid = nextXid.incrementAndGet();
		final PendingCallState state = new PendingCallState(xid, procedure, result);
		registrator.registerPendingCall(xid, state);
		// A close() that drained the registrator before this registration leaves the call unseen.
		if (closed) {
			registrator.unregisterCall(xid);
			throw new OncRpcException(OncRpcException.RPC_STOPPED);
		}
		try {
			synchronized (sendingXdr) {
				sendingXdr.beginEncoding(host, port);
				sendingXdr.xdrEncodeInt(xid);
				sendingXdr.xdrEncodeInt(CALL);
				sendingXdr.xdrEncodeInt(RPC_VERSION);
				sendingXdr.xdrEncodeInt(program);
				sendingXdr.xdrEncodeInt(version);
				sendingXdr.xdrEncodeInt(procedure);
				for (int i = 0; i < 2; i++) {
					sendingXdr.xdrEncodeInt(AUTH_NONE);
					sendingXdr.xdrEncodeInt(0);
				}
				if (params != null)
					params.xdrEncode(sendingXdr);
				sendingXdr.endEncoding();
			}
		}
		catch (final OncRpcException | IOException e) {
			// Part of the record may be on the wire, so the connection cannot carry more calls.
			registrator.unregisterCall(xid);
			final boolean wasClosed = closed;
			close();
			if (e instanceof OncRpcException)
				throw (OncRpcException) e;
			final OncRpcException failure = new OncRpcException(wasClosed ? OncRpcException.RPC_STOPPED : OncRpcException.RPC_CANTSEND);
			failure.initCause(e);
			throw failure;
		}
		state.waitForReply();
	}

	private void readReplies() {
		try {
			while (!closed) {
				receivingXdr.beginDecoding();
				final int xid = receivingXdr.xdrDecodeInt();
				final PendingCallState state = registrator.headerReceived(xid);
				if (state == null) {
					if (_logger.isLoggable(Level.FINE))
						_logger.fine("Reply for no pending call, xid: " + xid);
					continue;
				}
				OncRpcException failure = null;
				try {
					decodeReply(state.getResult());
				}
				catch (final OncRpcException e) {
					failure = e;
				}
				receivingXdr.endDecoding();
				if (registrator.callReplied(xid) == null)
					continue;
				if (failure != null)
					state.callFailed(failure);
				else
					state.callSucceeded();
			}
		}
		catch (final SocketException e) {
			// The connection ended, closed by either side.
			if (_logger.isLoggable(Level.FINE))
				_logger.log(Level.FINE, "Connection ended: " + socket, e);
		}
		catch (final OncRpcException | IOException e) {
			if (!closed)
				_logger.log(Level.WARNING, "Reading replies from " + socket + " failed, closing", e);
		}
		finally {
			close();
		}
	}

	/**
	 * Decodes the reply header after the xid, then the result when the call succeeded.
	 */
	private void decodeReply(final XdrAble result) throws OncRpcException, IOException {
		if (receivingXdr.xdrDecodeInt() != REPLY)
			throw new OncRpcException(OncRpcException.RPC_CANTDECODE);
		final int replyStatus = receivingXdr.xdrDecodeInt();
		if (replyStatus == MSG_ACCEPTED) {
			receivingXdr.xdrDecodeInt();
			receivingXdr.xdrDecodeDynamicOpaque();
			final int acceptStatus = receivingXdr.xdrDecodeInt();
			if (acceptStatus == 0) {
				if (result != null)
					result.xdrDecode(receivingXdr);
				return;
			}
			if (acceptStatus > 0 && acceptStatus <= ACCEPT_FAILURES.length)
				throw new OncRpcException(ACCEPT_FAILURES[acceptStatus - 1]);
		}
		else if (replyStatus == MSG_DENIED) {
			if (receivingXdr.xdrDecodeInt() == AUTH_ERROR)
				throw new OncRpcAuthenticationException(receivingXdr.xdrDecodeInt());
			throw new OncRpcException(OncRpcException.RPC_VERSMISMATCH);
		}
		throw new OncRpcException(OncRpcException.RPC_CANTDECODE);
	}

	/**
	 * Fails every pending call with OncRpcException.RPC_STOPPED and closes the connection.
	 */
	public void close() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		registrator.stop();
		try {
			socket.close();
		}
		catch (final IOException e) {
		}
	}
}
