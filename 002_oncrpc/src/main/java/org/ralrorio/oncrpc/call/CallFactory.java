package org.ralrorio.oncrpc.call;

/**
 * Makes the pending-call registrators that clients keep their outstanding calls in.
 */
public final class CallFactory {
	private CallFactory() {
	}

	/**
	 * @return a started registrator, already watched by the shared timeout checker.
	 */
	public static CallRegistrator createCallRegistrator() {
		final CallRegistratorImpl registrator = new CallRegistratorImpl();
		registrator.init();
		return registrator;
	}

	/**
	 * Pending calls of one client, keyed by xid.
	 */
	public interface CallRegistrator {
		/** Registers a call before it is sent; ignored once stopped. */
		void registerPendingCall(int xid, PendingCallState state);

		/** Removes a call, returning it, or null when it is no longer registered. */
		PendingCallState unregisterCall(int xid);

		/** Looks up the call a reply header names, leaving it registered. */
		PendingCallState headerReceived(int xid);

		/** Looks up the call a reply completed, removing it when it takes a single reply. */
		PendingCallState callReplied(int xid);

		void setCallTimeout(int timeoutMs);

		/** Refuses new calls and fails every pending one with OncRpcException.RPC_STOPPED. */
		void stop();
	}
}
