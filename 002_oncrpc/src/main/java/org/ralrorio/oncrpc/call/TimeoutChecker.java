package org.ralrorio.oncrpc.call;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.ExecutorsUtils;
import org.ralrorio.oncrpc.OncRpcException;

/**
 * Shared by all registrators: a daemon thread sweeps their pending calls once per call timeout.
 * A sweep marks each call dirty; a call still dirty at the next sweep has had no reply for at
 * least one timeout and is removed and failed with RPC_TIMEDOUT. A timeout of zero or less
 * turns the sweeps off.
 */
class TimeoutChecker implements Runnable {
	private static final Logger _logger = Logger.getLogger(TimeoutChecker.class.getName());
	private static final TimeoutChecker _instance = new TimeoutChecker();

	private final Set<CallRegistratorImpl> _registrators = ConcurrentHashMap.newKeySet();
	private int _callTimeout;
	private boolean _started;

	private TimeoutChecker() {
	}

	static TimeoutChecker getInstance() {
		return _instance;
	}

	synchronized void addCallRegistrator(final CallRegistratorImpl registrator) {
		_registrators.add(registrator);
		if (!_started) {
			_started = true;
			ExecutorsUtils.executeNowOnDaemon(this);
		}
	}

	void removeCallRegistrator(final CallRegistratorImpl registrator) {
		_registrators.remove(registrator);
	}

	synchronized void setCallTimeout(final int timeoutMs) {
		_callTimeout = timeoutMs;
		notifyAll();
	}

	@Override
	public void run() {
		long lastSweep = System.nanoTime();
		for (;;) {
			synchronized (this) {
				try {
					for (;;) {
						if (_callTimeout <= 0) {
							wait();
							continue;
						}
						final long left = _callTimeout - (System.nanoTime() - lastSweep) / 1000000;
						if (left <= 0)
							break;
						wait(left);
					}
				}
				catch (final InterruptedException e) {
					return;
				}
			}
			lastSweep = System.nanoTime();
			sweep();
		}
	}

	private void sweep() {
		OncRpcException timedOut = null;
		for (final CallRegistratorImpl registrator : _registrators) {
			final Map<Integer, PendingCallState> pending = registrator.getPendingStateMap();
			for (final Map.Entry<Integer, PendingCallState> entry : pending.entrySet()) {
				final PendingCallState state = entry.getValue();
				if (!state.isDirty()) {
					state.setDirty(true);
					continue;
				}
				if (pending.remove(entry.getKey(), state)) {
					if (_logger.isLoggable(Level.FINE))
						_logger.fine("Call timed out, xid: " + entry.getKey());
					if (timedOut == null)
						timedOut = new OncRpcException(OncRpcException.RPC_TIMEDOUT);
					state.callFailed(timedOut);
				}
			}
		}
	}
}
