package org.ralrorio.oncrpc;

/**
 * The server denied a call with an authentication error; the status is the RFC 5531 auth_stat.
 */
public class OncRpcAuthenticationException extends OncRpcException {
	private static final long serialVersionUID = 1L;

	/** auth_stat for a credential the server does not accept. */
	public static final int AUTH_BADCRED = 1;

	private final int authStatus;

	public OncRpcAuthenticationException(final int authStatus) {
		super(RPC_AUTHERROR);
		this.authStatus = authStatus;
	}

	public int getAuthStatus() {
		return authStatus;
	}

	@Override
	public String getMessage() {
		return super.getMessage() + ", auth status " + authStatus;
	}
}
