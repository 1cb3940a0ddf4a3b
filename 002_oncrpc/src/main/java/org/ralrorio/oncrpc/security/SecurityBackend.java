package org.ralrorio.oncrpc.security;

import java.io.IOException;

import org.ralrorio.oncrpc.FragmentTunnel;
import org.ralrorio.oncrpc.OncRpcAuthenticationException;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;
import org.ralrorio.oncrpc.server.OncRpcDispatchable;

/**
 * Wraps a program's dispatcher on one server connection. It refuses credentials other than
 * AUTH_NONE and AUTH_SYS with an authentication error, and hands a failure of the dispatcher
 * back to the call's transport, which answers it or closes the connection. No handshake is
 * defined, so the callback and the tunnel are kept for none.
 */
public class SecurityBackend implements OncRpcDispatchable {
	private static final int AUTH_NONE = 0;
	private static final int AUTH_SYS = 1;

	private final OncRpcDispatchable dispatcher;

	public SecurityBackend(final OncRpcDispatchable dispatcher, final SecurityCallback callback, final FragmentTunnel tunnel) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void dispatchOncRpcCall(final OncRpcCallInformation call, final int program, final int version, final int procedure) {
		try {
			final int flavor = call.callMessage.credentialFlavor;
			if (flavor != AUTH_NONE && flavor != AUTH_SYS)
				throw new OncRpcAuthenticationException(OncRpcAuthenticationException.AUTH_BADCRED);
			dispatcher.dispatchOncRpcCall(call, program, version, procedure);
		}
		catch (final OncRpcException | IOException e) {
			call.exceptionOnDispatch(e);
		}
	}
}
