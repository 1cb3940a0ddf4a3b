package org.ralrorio.oncrpc.server;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;

/**
 * A program's server side: reads a call's parameters through the call information and replies.
 * An OncRpcException thrown here is answered as a system error (an OncRpcAuthenticationException
 * as an authentication error); an IOException closes the connection.
 */
public interface OncRpcDispatchable {
	void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure) throws OncRpcException, IOException;
}
