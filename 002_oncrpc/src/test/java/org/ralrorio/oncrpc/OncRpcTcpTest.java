/*
 * An end-to-end test of the ONC RPC stack over loopback TCP: one server transport, started once
 * for the class, dispatches a handful of procedures, and each test opens its own client against
 * that server's bound port. The procedures cover an echo of every XDR type, a success with no
 * result, each kind of dispatcher failure, and a call that is never answered, which drives the
 * timeout and close tests. The last test writes raw records to a socket to check that the server
 * skips a call it cannot decode. The `unanswered` latch is the only state shared between a test
 * thread and the dispatcher.
 */
package org.ralrorio.oncrpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralrorio.oncrpc.security.SecurityCallbackServer;
import org.ralrorio.oncrpc.server.OncRpcDispatchable;
import org.ralrorio.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.ralrorio.oncrpc.server.OncRpcTcpServerTransport;

class OncRpcTcpTest {
	private static final int PROGRAM = 0x20000123;
	private static final int VERSION = 1;
	/**
	 * Procedure numbers the dispatcher switches on; NO_REPLY only counts down the latch and never
	 * answers, and any other number is answered with PROC_UNAVAIL.
	 */
	private static final int NULL = 0, ECHO = 1, SYSTEM_FAILURE = 2, AUTH_FAILURE = 3, NO_REPLY = 4;
	private static final int TIMEOUT_MS = 1000;
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private static OncRpcTcpServerTransport server;
	/**
	 * Volatile because closeFailsPendingCalls replaces it while the dispatcher reads it on a
	 * server thread.
	 */
	private static volatile CountDownLatch unanswered = new CountDownLatch(1);

	/** Parameters and result of ECHO: one value of each XDR type the streams offer. */
	static class Values implements XdrAble {
		String s;
		int i;
		long l;
		boolean b;
		byte[] data;

		@Override
		public void xdrEncode(final XdrTcpEncodingStream xdr) throws OncRpcException, IOException {
			xdr.xdrEncodeString(s);
			xdr.xdrEncodeInt(i);
			xdr.xdrEncodeLong(l);
			xdr.xdrEncodeBoolean(b);
			// `data` must be non-null with at least one byte; only `data[1..]` is written, so
			// 20001 bytes go out as 20000.
			xdr.xdrEncodeDynamicOpaque(data, 1, data.length - 1);
		}

		@Override
		public void xdrDecode(final XdrTcpDecodingStream xdr) throws OncRpcException, IOException {
			s = xdr.xdrDecodeString();
			i = xdr.xdrDecodeInt();
			l = xdr.xdrDecodeLong();
			b = xdr.xdrDecodeBoolean();
			data = xdr.xdrDecodeDynamicOpaque();
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		// A second `initialise` in the same JVM throws `IllegalStateException`, which is ignored
		// so this class can run after another that set it up.
		try {
			SecurityCallbackServer.initialise(new SecurityCallbackServer.SecurityCallbackServerImpl() {});
		}
		catch (final IllegalStateException alreadyInitialised) {
		}
		// SYSTEM_FAILURE and AUTH_FAILURE throw rather than reply, relying on the transport to
		// answer them as a system error and as an auth error with status 5.
		final OncRpcDispatchable dispatcher = (call, program, version, procedure) -> {
			switch (procedure) {
			case NULL -> call.reply(null);
			case ECHO -> {
				final Values v = new Values();
				call.retrieveCall(v);
				call.reply(v);
			}
			case SYSTEM_FAILURE -> throw new OncRpcException("dispatcher failed");
			case AUTH_FAILURE -> throw new OncRpcAuthenticationException(5);
			case NO_REPLY -> unanswered.countDown();
			default -> call.failProcedureUnavailable();
			}
		};
		// Port 0 binds an ephemeral port that `getPort()` then reports; the 8192-byte buffer is
		// smaller than the echo test's data.
		server = new OncRpcTcpServerTransport(dispatcher, LOOPBACK, 0,
				new OncRpcServerTransportRegistrationInfo[] { new OncRpcServerTransportRegistrationInfo(PROGRAM, VERSION) }, 8192);
		server.listen();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	private static OncRpcTcpClient client() throws Exception {
		return new OncRpcTcpClient(LOOPBACK, PROGRAM, server.getPort(), TIMEOUT_MS);
	}

	@Test
	void callIsAnsweredOverLoopback() throws Exception {
		final OncRpcTcpClient client = client();
		try {
			final Values params = new Values();
			// A non-ASCII string, so the round trip checks multi-byte characters in XDR strings.
			params.s = "grüße";
			params.i = -7;
			// Uses both 32-bit halves, so a swapped or truncated half would show.
			params.l = 0x123456789abcdefL;
			params.b = true;
			// Larger than the server's buffer, so the call spans several fragments.
			params.data = new byte[20001];
			for (int k = 0; k < params.data.length; k++)
				params.data[k] = (byte) k;
			final Values result = new Values();
			client.call(ECHO, VERSION, params, result);
			assertEquals(params.s, result.s);
			assertEquals(params.i, result.i);
			assertEquals(params.l, result.l);
			assertTrue(result.b);
			// Each of the two encodings (call and echoed reply) leaves out the first byte.
			assertArrayEquals(Arrays.copyOfRange(params.data, 2, params.data.length), result.data);
		}
		finally {
			client.close();
		}
	}

	@Test
	void dispatcherFailuresAreAnsweredAsSystemAndAuthErrors() throws Exception {
		final OncRpcTcpClient client = client();
		try {
			final OncRpcException system = assertThrows(OncRpcException.class, () -> client.call(SYSTEM_FAILURE, VERSION, null, null));
			assertEquals(OncRpcException.RPC_SYSTEMERROR, system.getReason());
			final OncRpcAuthenticationException auth = assertThrows(OncRpcAuthenticationException.class,
					() -> client.call(AUTH_FAILURE, VERSION, null, null));
			assertEquals(5, auth.getAuthStatus());
			// The connection still serves calls after both failures.
			client.call(NULL, VERSION, null, null);
		}
		finally {
			client.close();
		}
	}

	@Test
	void unansweredCallTimesOut() throws Exception {
		final OncRpcTcpClient client = client();
		try {
			// A call times out only on the second sweep after it is registered, between one and
			// two call timeouts; the 10 s bound keeps a hung call from stalling the run.
			final OncRpcException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(OncRpcException.class, () -> client.call(NO_REPLY, VERSION, null, null)));
			assertEquals(OncRpcException.RPC_TIMEDOUT, e.getReason());
		}
		finally {
			client.close();
		}
	}

	@Test
	void closeFailsPendingCalls() throws Exception {
		final OncRpcTcpClient client = client();
		// A fresh latch, so the await below sees this call reach the dispatcher and not an earlier
		// NO_REPLY countdown.
		unanswered = new CountDownLatch(1);
		// Run on another thread, because the call blocks until a reply or a failure.
		final CompletableFuture<OncRpcException> pending = CompletableFuture.supplyAsync(() -> {
			try {
				client.call(NO_REPLY, VERSION, null, null);
				return null;
			}
			catch (final OncRpcException e) {
				return e;
			}
		});
		// Waits until the call is in flight on the server, so close has a pending call to fail
		// rather than refusing a new one.
		assertTrue(unanswered.await(5, TimeUnit.SECONDS));
		client.close();
		assertEquals(OncRpcException.RPC_STOPPED, pending.get(5, TimeUnit.SECONDS).getReason());
		assertEquals(OncRpcException.RPC_STOPPED, assertThrows(OncRpcException.class, () -> client.call(NULL, VERSION, null, null)).getReason());
	}

	/** Writes a call record with no parameters, field by field, so the message type can be wrong. */
	private static void writeCall(final DataOutputStream out, final int xid, final int messageType) throws IOException {
		// Record mark: the high bit marks the last fragment, and 40 is ten 4-byte ints.
		out.writeInt(0x80000000 | 40);
		// xid, message type, RPC version 2, program, version, procedure, then credential flavor
		// and length and verifier flavor and length, all zero.
		for (final int v : new int[] { xid, messageType, 2, PROGRAM, VERSION, NULL, 0, 0, 0, 0 })
			out.writeInt(v);
		out.flush();
	}

	/** Reads one single-fragment reply record as ints. */
	private static int[] readReply(final DataInputStream in) throws IOException {
		final int header = in.readInt();
		// A negative int means the last-fragment bit is set, so the whole reply is in this one
		// fragment.
		assertTrue(header < 0, "single fragment");
		// The low 31 bits give the length in bytes; for example, a 24-byte reply is read as 6
		// ints.
		final int[] reply = new int[(header & 0x7fffffff) / 4];
		for (int k = 0; k < reply.length; k++)
			reply[k] = in.readInt();
		return reply;
	}

	@Test
	void undecodableCallIsSkippedAndTheNextIsAnswered() throws Exception {
		try (Socket socket = new Socket(LOOPBACK, server.getPort())) {
			// A missing reply fails the read after 5 s instead of hanging.
			socket.setSoTimeout(5000);
			final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Message type 1 is a reply, which a server cannot decode as a call.
			writeCall(out, 7, 1);
			// The server must answer xid 8 first, which shows it skipped xid 7's record without
			// replying.
			writeCall(out, 8, 0);
			// xid, REPLY, MSG_ACCEPTED, verifier AUTH_NONE with empty body, SUCCESS
			assertArrayEquals(new int[] { 8, 1, 0, 0, 0, 0 }, readReply(new DataInputStream(socket.getInputStream())));
		}
	}
}
