/*
 * Tracks pending ONC RPC calls by xid so replies, timeouts and shutdown can find them. init() must
 * run first, because registerPendingCall drops every call while the run flag is false. stop()
 * detaches from the TimeoutChecker and fails each call still registered. When a reply arrives,
 * headerReceived and callReplied look the call up by xid, and only calls flagged remove-on-reply
 * leave the map at that point.
 */
package org.ralrorio.oncrpc.call;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.OncRpcException;

class CallRegistratorImpl implements CallFactory.CallRegistrator {
	private static final Logger _logger = Logger.getLogger(CallRegistratorImpl.class.getName());

	/**
	 * Keyed by xid. putIfAbsent keeps a second state with the same xid from replacing the first.
	 */
	private final ConcurrentHashMap<Integer, PendingCallState> _pendingCallsMap = new ConcurrentHashMap<Integer, PendingCallState>();
	
	private final TimeoutChecker _timeoutChecker = TimeoutChecker.getInstance();
	/**
	 * Volatile so that a stop() on one thread is seen by registerPendingCall on others.
	 */
	private volatile boolean _run = false;

	void init() {
		_run = true;
		_timeoutChecker.addCallRegistrator(this);
	}
	
	@Override
	public void stop() {
		_logger.fine("Stop CallRegistratorImpl");
		_run = false;
		_timeoutChecker.removeCallRegistrator(this);

		_logger.fine("CallRegistratorImpl cleans up pending calls: " + _pendingCallsMap.size());
		final Set<Integer> keySet = _pendingCallsMap.keySet();
		OncRpcException reason = null;
		// The key-set iterator tolerates concurrent removal. unregisterCall returns null when a
		// reply already removed the entry, so that call is not failed again.
		for (final Iterator<Integer> it = keySet.iterator(); it.hasNext();) {
			final Integer xid = it.next();
			final PendingCallState state = unregisterCall(xid.intValue());
			if (state != null) {
				// A single exception is built only if some call remains, and it is shared by every
				// failed call.
				if (reason == null)
					reason = new OncRpcException(OncRpcException.RPC_STOPPED);
				state.callFailed(reason);
			}
		}
	}
	
	@Override
	public void registerPendingCall(int xid, PendingCallState state) {
		if (!_run)
			return;
		
		if (state == null)
			return;
		
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("Register request with xid: " + xid + ", procedure: " + state.getProcedureNumber());

		state.setCallRegistrator(this);
		// On a duplicate xid the earlier state stays registered and the caller gets the exception.
		if (_pendingCallsMap.putIfAbsent(xid, state) != null) {
			throw new IllegalArgumentException("State with xid already registered: " + xid);
		}
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("Total registered requests: " + _pendingCallsMap.size());
	}

	@Override
	public PendingCallState unregisterCall(int xid) {
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("Unregister pending call with xid: " + xid);
		
		final PendingCallState state = _pendingCallsMap.remove(xid);
		
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("States pending after uregistration: " + _pendingCallsMap.size());
		
		return state;
	}

	@Override
	public PendingCallState headerReceived(int xid) {
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("Asked to cleanup pending state with xid: " + xid);
		
		final PendingCallState state = _pendingCallsMap.get(xid);
		if (state != null) {
			// Calls kept after replies only have their dirty flag cleared here and stay in the
			// map. An unknown xid returns null.
			if (!state.isRemoveOnReply())
				state.setDirty(false);
		}
		
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("Number of pending after removing: " + _pendingCallsMap.size());
		
		return state;
	}		

	@Override
	public PendingCallState callReplied(int xid) {
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("Asked to cleanup pending state with xid: " + xid);
		
		final PendingCallState state = _pendingCallsMap.get(xid);
		if (state != null) {
			// Other calls remain mapped until unregisterCall removes them.
			if (state.isRemoveOnReply()) {
				final PendingCallState removed = _pendingCallsMap.remove(xid);
				if (_logger.isLoggable(Level.FINE))
					_logger.finest("Tried to remove xid: " + xid + ", removed: " + removed);
			}
		}
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("Number of pending after removing: " + _pendingCallsMap.size());
		
		return state;
	}
	
	@Override
	public void setCallTimeout(int timeoutMs) {
		// The timeout is stored on the checker, not on individual calls.
		_timeoutChecker.setCallTimeout(timeoutMs);
	}
	
	Map<Integer, PendingCallState> getPendingStateMap() {
		// Returns the live map itself, so changes through it affect registration.
		return _pendingCallsMap;
	}
	
	TimeoutChecker getTimeoutChecker() {
		return _timeoutChecker;
	}
}
