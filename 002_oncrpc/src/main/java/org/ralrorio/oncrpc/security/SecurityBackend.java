package org.ralrorio.oncrpc.security;

import java.io.IOException;

import org.ralrorio.oncrpc.FragmentTunnel;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.server.OncRpcCallInformation;
import org.ralrorio.oncrpc.server.OncRpcDispatchable;

/**
 * Wraps a program's dispatcher on one server connection and hands a failure of the dispatcher
 * back to the call's transport, which answers it or closes the connection. No handshake is
 * defined, so the callback and the tunnel are kept for none.
 */
public class SecurityBackend implements OncRpcDispatchable {
	private final OncRpcDispatchable dispatcher;

	public SecurityBackend(final OncRpcDispatchable dispatcher, final SecurityCallback callback, final FragmentTunnel tunnel) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void dispatchOncRpcCall(final OncRpcCallInformation call, final int program, final int version, final int procedure) {
		try {
			dispatcher.dispatchOncRpcCall(call, program, version, procedure);
		}
		catch (final OncRpcException | IOException e) {
			call.exceptionOnDispatch(e);
		}
	}
}
