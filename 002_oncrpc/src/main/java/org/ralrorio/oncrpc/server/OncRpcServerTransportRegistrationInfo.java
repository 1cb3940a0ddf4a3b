package org.ralrorio.oncrpc.server;

/**
 * A program number and version a server transport serves.
 */
public class OncRpcServerTransportRegistrationInfo {
	final int program;
	final int version;

	public OncRpcServerTransportRegistrationInfo(final int program, final int version) {
		this.program = program;
		this.version = version;
	}
}
