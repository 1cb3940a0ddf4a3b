package org.ralrorio.oncrpc;

/**
 * The server denied a call with an authentication error; the status is the RFC 5531 auth_stat.
 */
public class OncRpcAuthenticationException extends OncRpcException {
	private static final long serialVersionUID = 1L;

	private final int authStatus;

	public OncRpcAuthenticationException(final int authStatus) {
		super(RPC_AUTHERROR);
		this.authStatus = authStatus;
	}

	public int getAuthStatus() {
		return authStatus;
	}
}
