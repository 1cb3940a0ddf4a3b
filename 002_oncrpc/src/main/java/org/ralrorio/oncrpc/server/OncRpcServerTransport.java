package org.ralrorio.oncrpc.server;

import java.io.IOException;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;

/**
 * A server endpoint for the programs in its registration info. Transports that carry calls
 * override retrieveCall, reply and exceptionOnDispatch; a listening transport carries none.
 */
public abstract class OncRpcServerTransport {
	protected OncRpcDispatchable dispatcher;
	protected int port;
	protected final OncRpcServerTransportRegistrationInfo[] info;
	private String characterEncoding;

	protected OncRpcServerTransport(final OncRpcDispatchable dispatcher, final int port, final OncRpcServerTransportRegistrationInfo[] info) {
		this.dispatcher = dispatcher;
		this.port = port;
		this.info = info;
	}

	public int getPort() {
		return port;
	}

	/**
	 * No port mapper is used, so there is nothing to register with.
	 */
	public void register() throws OncRpcException {
		throw new OncRpcException("No port mapper to register with");
	}

	/** Starts serving on a daemon thread and returns at once. */
	public abstract void listen();

	public abstract void close();

	/**
	 * Decodes the current call's parameters into the given object.
	 */
	protected void retrieveCall(final XdrAble paramPrototype) throws OncRpcException, IOException {
		throw new OncRpcException("This transport carries no calls");
	}

	/**
	 * Sends the reply header and, when given, the result of a call.
	 */
	protected void reply(final OncRpcCallInformation callInfo, final OncRpcServerReplyMessage state, final XdrAble reply)
			throws OncRpcException, IOException {
		throw new OncRpcException("This transport carries no calls");
	}

	/**
	 * Handles an exception the dispatcher threw for a call.
	 */
	protected void exceptionOnDispatch(final OncRpcCallInformation callInfo, final Exception e) {
	}

	public void setCharacterEncoding(final String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	/** The character encoding of XDR strings; null means the platform's. */
	public String getCharacterEncoding() {
		return characterEncoding;
	}
}
