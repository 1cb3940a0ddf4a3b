package org.ralrorio.oncrpc;

import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets the TCP options of a connected socket.
 */
public class OncRpcTcpSocketHelper {
	private static final Logger _logger = Logger.getLogger(OncRpcTcpSocketHelper.class.getName());

	private final Socket socket;

	public OncRpcTcpSocketHelper(final Socket socket) {
		this.socket = socket;
	}

	/**
	 * @param noDelay value for TCP_NODELAY.
	 * @param ignoreFailure when true a platform refusing the option is only logged.
	 */
	public void setNoTcpDelay(final boolean noDelay, final boolean ignoreFailure) throws SocketException {
		try {
			socket.setTcpNoDelay(noDelay);
		}
		catch (final SocketException e) {
			if (!ignoreFailure)
				throw e;
			_logger.log(Level.FINE, "TCP_NODELAY not set on " + socket, e);
		}
	}

	public int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}

	public int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}

	/**
	 * Asks for send and receive buffers of the given size; the platform may round it.
	 * @param onlyIncrease when true a buffer already at least that large is left as it is.
	 */
	public void setRequestedSocketBufSizes(final boolean onlyIncrease, final int size) throws SocketException {
		if (!onlyIncrease || socket.getSendBufferSize() < size)
			socket.setSendBufferSize(size);
		if (!onlyIncrease || socket.getReceiveBufferSize() < size)
			socket.setReceiveBufferSize(size);
	}
}
