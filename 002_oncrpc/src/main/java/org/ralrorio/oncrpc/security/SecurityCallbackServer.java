package org.ralrorio.oncrpc.security;

/**
 * <p>Class responsible for security implementation for ONC RPC connections on server side.</p>
 * <p>Current implementation does not affect an implementation of OncRpcDispatchable class. Instead it 
 * uses SecurityBackend wrapper around rpc-dispatcher and security callbacks.</p>
 *
 */
public class SecurityCallbackServer {
	/**
	 * Set once by initialise() without synchronization, so it must be set before connection
	 * threads read it.
	 */
	private static SecurityCallbackServerImpl _instance;
	
	/**
	 * Only a static holder; no instances are created.
	 */
	private SecurityCallbackServer() {
	}
	
	/**
	 * <p>Function initialises secure implementation for server side.</p>
	 * <p>Function is expected to be called only once, before any connections are created</p>
	 * @param scsi Reference to security server callback. Cannot be null.
	 * @throws IllegalStateException if called twice.
	 * @throws IllegalArgumentException if scsi is null.
	 */
	public static void initialise(SecurityCallbackServerImpl scsi) {
		if(scsi == null)
			throw new IllegalArgumentException("Security implementation cannot be null");
		// A second call fails even when it passes the same object.
		if(_instance != null)
			throw new IllegalStateException("Security callback already initialised to: " + _instance);
		_instance = scsi;
	}

	/**
	 * @return Object with security callbacks for a server part of ONC RPC.
	 * @throws IllegalStateException If called before initialise() method.
	 */
	public static SecurityCallbackServerImpl getSecurityCallbackServer() {
		if(_instance == null)
			throw new IllegalStateException("Security callback not initialised. Method initialise() not called?");
		return _instance;
	}
	
	/**
	 * <p>Abstract class which exposes methods which are called when some handshake flows arrive.</p> 
	 *
	 */
	public static abstract class SecurityCallbackServerImpl extends SecurityCallback {
	}
}
