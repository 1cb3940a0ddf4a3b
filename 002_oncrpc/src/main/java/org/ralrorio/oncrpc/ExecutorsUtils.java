package org.ralrorio.oncrpc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs long-lived work (accept loops, connection readers) on pooled daemon threads, so open
 * connections never keep the JVM alive.
 */
public final class ExecutorsUtils {
	private static final AtomicInteger _threadCount = new AtomicInteger();

	private static final ExecutorService _daemonPool = Executors.newCachedThreadPool(r -> {
		final Thread t = new Thread(r, "oncrpc-" + _threadCount.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	private ExecutorsUtils() {
	}

	/**
	 * Starts the task at once on an idle pooled daemon thread, or on a new one.
	 */
	public static void executeNowOnDaemon(final Runnable task) {
		_daemonPool.execute(task);
	}
}
