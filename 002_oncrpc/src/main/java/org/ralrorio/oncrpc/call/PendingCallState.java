package org.ralrorio.oncrpc.call;

import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.XdrAble;

/**
 * One call awaiting its reply: where its result is decoded to, and the caller waiting for it.
 * It completes once, by a reply or by a failure.
 */
public class PendingCallState {
	private final int xid;
	private final int procedureNumber;
	private final XdrAble result;
	private volatile CallFactory.CallRegistrator callRegistrator;
	/** Set by the timeout checker's sweep and cleared by activity; a call still dirty at the next sweep times out. */
	private volatile boolean dirty;
	private boolean done;
	private OncRpcException failure;

	public PendingCallState(final int xid, final int procedureNumber, final XdrAble result) {
		this.xid = xid;
		this.procedureNumber = procedureNumber;
		this.result = result;
	}

	public int getProcedureNumber() {
		return procedureNumber;
	}

	/** The object the reply's result is decoded into; null for a procedure without result. */
	public XdrAble getResult() {
		return result;
	}

	/** Every call of this library takes a single reply. */
	boolean isRemoveOnReply() {
		return true;
	}

	void setCallRegistrator(final CallFactory.CallRegistrator callRegistrator) {
		this.callRegistrator = callRegistrator;
	}

	boolean isDirty() {
		return dirty;
	}

	void setDirty(final boolean dirty) {
		this.dirty = dirty;
	}

	/** The reply arrived and its result was decoded. */
	public synchronized void callSucceeded() {
		if (!done) {
			done = true;
			notifyAll();
		}
	}

	public synchronized void callFailed(final OncRpcException reason) {
		if (!done) {
			done = true;
			failure = reason;
			notifyAll();
		}
	}

	/**
	 * Blocks until the call completes. An interrupted caller takes its call out of the
	 * registrator, so a late reply finds nothing.
	 * @throws OncRpcException the call's failure, or when the caller was interrupted.
	 */
	public synchronized void waitForReply() throws OncRpcException {
		while (!done) {
			try {
				wait();
			}
			catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				if (callRegistrator != null)
					callRegistrator.unregisterCall(xid);
				throw new OncRpcException("Interrupted while waiting for the reply to xid " + xid);
			}
		}
		if (failure != null)
			throw failure;
	}
}
