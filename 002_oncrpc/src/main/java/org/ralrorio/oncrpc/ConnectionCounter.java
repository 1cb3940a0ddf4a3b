/*
 * Keeps one process-wide count of open RPC connections in an atomic counter. The count is raised
 * when a reader thread starts on a connection and lowered when it closes. Each change logs the new
 * total at FINE level.
 */
package org.ralrorio.oncrpc;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts the server connections that have a thread reading them, and logs each start and end.
 */
public final class ConnectionCounter {
	private static final Logger _logger = Logger.getLogger(ConnectionCounter.class.getName());
	private static final AtomicInteger _open = new AtomicInteger();

	private ConnectionCounter() {
	}

	public static void notificationFromNewThreadHandlingNewRpcConnection(final Socket socket) {
		final int open = _open.incrementAndGet();
		// The level check skips building the message string when FINE logging is off.
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("New RPC connection from " + socket.getRemoteSocketAddress() + ", open connections: " + open);
	}

	public static void closingRpcConnectionAndThread() {
		final int open = _open.decrementAndGet();
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("RPC connection closing, open connections: " + open);
	}
}
