package org.ralrorio.oncrpc.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.ExecutorsUtils;
import org.ralrorio.oncrpc.OncRpcException;

/**
 * Listens for TCP connections and serves each on its own
 * {@link OncRpcTcpConnectionServerTransport}. SecurityCallbackServer.initialise must have run
 * before connections arrive.
 */
public class OncRpcTcpServerTransport extends OncRpcServerTransport {
	private static final Logger _logger = Logger.getLogger(OncRpcTcpServerTransport.class.getName());

	/** Socket timeout in ms for reading the rest of a call once it has begun. */
	private static final int TRANSMISSION_TIMEOUT = 30000;

	private final ServerSocket serverSocket;
	private final int bufferSize;
	private final Set<OncRpcTcpConnectionServerTransport> connections = ConcurrentHashMap.newKeySet();
	private volatile boolean closed;

	/**
	 * Binds the listening socket.
	 * @param port the port to listen on, 0 for an ephemeral one (see getPort()).
	 * @param bufferSize size of the socket and XDR buffers of each connection.
	 */
	public OncRpcTcpServerTransport(final OncRpcDispatchable dispatcher, final InetAddress bindAddr, final int port,
			final OncRpcServerTransportRegistrationInfo[] info, final int bufferSize) throws OncRpcException, IOException {
		super(dispatcher, port, info);
		this.bufferSize = bufferSize;
		this.serverSocket = new ServerSocket(port, 0, bindAddr);
		this.port = serverSocket.getLocalPort();
	}

	@Override
	public void listen() {
		ExecutorsUtils.executeNowOnDaemon(this::acceptConnections);
	}

	private void acceptConnections() {
		while (!closed) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			}
			catch (final IOException e) {
				if (!closed)
					_logger.log(Level.WARNING, "Accepting on port " + port + " failed, stop listening", e);
				return;
			}
			try {
				final OncRpcTcpConnectionServerTransport connection = new OncRpcTcpConnectionServerTransport(dispatcher, socket,
						info, bufferSize, this, TRANSMISSION_TIMEOUT);
				connections.add(connection);
				// close() sets closed before closing the connections it finds, so one added after
				// that is closed here.
				if (closed)
					connection.close();
				else
					connection.listen();
			}
			catch (final IOException | RuntimeException e) {
				_logger.log(Level.WARNING, "Cannot serve connection " + socket, e);
				try {
					socket.close();
				}
				catch (final IOException e2) {
				}
			}
		}
	}

	void removeTransport(final OncRpcTcpConnectionServerTransport connection) {
		connections.remove(connection);
	}

	/**
	 * Stops listening and closes every open connection.
	 */
	@Override
	public void close() {
		closed = true;
		try {
			serverSocket.close();
		}
		catch (final IOException e) {
		}
		for (final OncRpcTcpConnectionServerTransport connection : connections)
			connection.close();
	}
}
