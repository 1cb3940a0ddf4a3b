package org.ralrorio.oncrpc.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrorio.oncrpc.ConnectionCounter;
import org.ralrorio.oncrpc.ExecutorsUtils;
import org.ralrorio.oncrpc.FragmentTunnel;
import org.ralrorio.oncrpc.OncRpcAuthenticationException;
import org.ralrorio.oncrpc.OncRpcException;
import org.ralrorio.oncrpc.OncRpcTcpSocketHelper;
import org.ralrorio.oncrpc.XdrAble;
import org.ralrorio.oncrpc.XdrTcpDecodingStream;
import org.ralrorio.oncrpc.XdrTcpEncodingStream;
import org.ralrorio.oncrpc.security.SecurityBackend;
import org.ralrorio.oncrpc.security.SecurityCallbackServer;

/**
 * Instances of this class are instantiated by the 
 * {@link org.ralrorio.oncrpc.server.OncRpcTcpServerTransport OncRpcTcpServerTransport}
 * service to handle incoming calls for the specified RPC services when there
 * is a connection on a particular socket.
 *
 */
public class OncRpcTcpConnectionServerTransport extends OncRpcServerTransport {
    private static final Logger _logger = Logger.getLogger(OncRpcTcpConnectionServerTransport.class.getName());

	private final FragmentTunnel tunnel;
	private final AtomicBoolean _closed = new AtomicBoolean();
	private final AtomicBoolean _onDispatchExcLogged = new AtomicBoolean();
    private final RpcServerXdrReader _rpcReader;
	
    /**
     * Socket associated with this {@code OncRpcTcpConnectionServerTransport}.
     */
    private final Socket socket; 

    /**
     * {@code XdrTcpEncodingStream} associated with this {@code
     * OncRpcTcpConnectionServerTransport}.  
     */
    private final XdrTcpEncodingStream sendingXdr;

    /**
     * {@code XdrTcpDecodingStream} associated with this {@code
     * OncRpcTcpConnectionServerTransport}.  
     */
    private final XdrTcpDecodingStream receivingXdr;

    /**
     * Reference to {@code OncRpcTcpServerTransport}. Used to remove this connection.
     */
    private final OncRpcTcpServerTransport parent;
    
    /** Socket timeout in ms used while a received call is being processed */
    protected final int transmissionTimeout;
	
    /**
     * Constructs a {@code OncRpcTcpConnectionServerTransport} object and
     * binds it to the specified dispatcher, socket, program number and
     * version number.
     *
     * @param dispatcher Used to dispatch incoming request to the proper service
     * endpoint.
     * @param socket Socket used as base for this connection.
     * @param program RPC program number of the service this server services.
     * @param version RPC program version number of the service this server
     * services.
     * @param bufferSize Size of input/output buffer.
     * @param parent Reference to TCP server. Provides the character encoding and removes this object on close.
     * 
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException if an I/O error occurs.
     */
    public OncRpcTcpConnectionServerTransport(final OncRpcDispatchable dispatcher,
    						final Socket socket, final int program, final int version, final int bufferSize,
    						final OncRpcTcpServerTransport parent, final int transmissionTimeout) throws OncRpcException, IOException {
        this(dispatcher, socket,  
        				new OncRpcServerTransportRegistrationInfo[] { 
        					new OncRpcServerTransportRegistrationInfo(program, version) 
        				}, bufferSize, parent, transmissionTimeout);
    }

    /**
     * Constructs a {@code OncRpcTcpConnectionServerTransport} object and
     * binds it to the specified dispatcher, socket, program number and
     * version number.
     *
     * @param dispatcher Used to dispatch incoming request to the proper service
     * endpoint.
     * @param socket Socket used as base for this connection.
     * @param info array with program/version numbers
     * @param bufferSize Size of input/output buffer.
     * @param parent Reference to TCP server. Provides the character encoding and removes this object on close.
     * @throws IOException if an I/O error occurs.
     */
    public OncRpcTcpConnectionServerTransport(final OncRpcDispatchable dispatcher, final Socket socket, 
    								final OncRpcServerTransportRegistrationInfo[] info, final int bufferSize, 
    								final OncRpcTcpServerTransport parent, final int transmissionTimeout) throws IOException {
        // Port 0 is passed here, and the local port of the accepted socket is assigned just below.
        super(dispatcher, 0, info);
        this.parent = parent;
        this.transmissionTimeout = transmissionTimeout;
        this.socket = socket;
        this.port = socket.getLocalPort();
        final OncRpcTcpSocketHelper socketHelper = new OncRpcTcpSocketHelper(socket);
        
        socketHelper.setNoTcpDelay(true, true);
        
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("Buffer sizes before changes, send/rcv: " + socketHelper.getSendBufferSize() + "/" + socketHelper.getReceiveBufferSize());
		// Socket buffers are sized before the tunnel and the XDR streams are built on the socket.
		socketHelper.setRequestedSocketBufSizes(true, bufferSize);
		if (_logger.isLoggable(Level.FINE))
			_logger.fine("Socket buffer sizes are; send/rcv: " + socketHelper.getSendBufferSize() + "/" + socketHelper.getReceiveBufferSize());        

		this.tunnel = new FragmentTunnel(socket);
        this.sendingXdr   = new XdrTcpEncodingStream(tunnel, bufferSize);
        this.receivingXdr = new XdrTcpDecodingStream(tunnel, bufferSize);
        
		// Must come after both streams exist, because setCharacterEncoding writes the encoding to
		// each of them.
		this.setCharacterEncoding(parent.getCharacterEncoding());
		
		_rpcReader = new RpcServerXdrReader();
		
		// Wraps the given dispatcher. This throws IllegalStateException unless
		// SecurityCallbackServer.initialise() ran before the connection was created.
		this.dispatcher = new SecurityBackend(dispatcher, SecurityCallbackServer.getSecurityCallbackServer(), tunnel);
    }
    
    public void initTunnel(boolean isEncrypted) throws IOException {
    	tunnel.setEncrypted(isEncrypted);
    }
    
    /**
     * {@inheritDoc}
     * Method implementation closes associated socket and clears {@code XdrTcpEncodingStream} 
     * and {@code XdrTcpDecodingStream} objects.
     */
	@Override
	public void close() {
		// Only the first caller counts the connection closed, closes the socket and streams and
		// removes this transport from the parent. Later calls only log.
		if(_closed.compareAndSet(false, true)) {
			ConnectionCounter.closingRpcConnectionAndThread();
			if(_logger.isLoggable(Level.FINE))
				_logger.fine("Going to close a socket: "  + this.socket);
	        try {
	        	// Closing the socket first makes a read blocked in the reader thread fail, which
	        	// ends its loop. Close errors are ignored so the remaining steps still run.
	        	this.socket.close();
	        }
	        catch (final IOException e) {
	        }
	        try {
	            this.sendingXdr.close();
	        }
	        catch (final IOException e) {
	        }
	        catch (final OncRpcException e) {
	        }
	        try {
	            this.receivingXdr.close();
	        }
	        catch (final IOException e) {
	        }
	        catch (final OncRpcException e) {
	        }
	        parent.removeTransport(this);
		}
		else {
			if(_logger.isLoggable(Level.FINE))
				_logger.fine("Socket already closed: "  + this.socket);
		}
	}
	
	@Override
	protected void finalize() {
		// Releases the socket and detaches from the parent even when close() was never called.
		close();
		if(parent != null) 
			parent.removeTransport(this);
	}

    /** Method for compatibility with {@link OncRpcServerTransport} 
     * Throws {@link Error} when called as it should not be called no more.
     */
	@Override
    public void register() throws OncRpcException {
    	throw new Error("OncRpcTcpServerTransport.register() is abstract and can not be called.");
    }

    /**
     * {@inheritDoc}
     * Method implementation decodes from {@code receivingXdr} and ends decoding.
     */
    @Override
    protected void retrieveCall(final XdrAble paramPrototype) throws OncRpcException, IOException {
        paramPrototype.xdrDecode(this.receivingXdr);
        // Ends the record once the parameters are read, so the next beginDecoding starts at a
        // fresh call.
        receivingXdr.endDecoding();
    }
    
    private void beginEncoding(final OncRpcCallInformation callInfo, final OncRpcServerReplyMessage state)
    							throws OncRpcException, IOException {
    	this.sendingXdr.beginEncoding(
    			callInfo.getPeerAddress(), 
    			callInfo.getPeerPort());
    	state.xdrEncode(this.sendingXdr);
    }
    
    private void endEncoding()
    							throws OncRpcException, IOException {
    	sendingXdr.endEncoding();
    }

    /**
     * {@inheritDoc}
     * Method implementation encodes the reply header and the reply into {@code sendingXdr}. 
     */
    @Override
    protected synchronized void reply(final OncRpcCallInformation callInfo, final OncRpcServerReplyMessage state, 
    								final XdrAble reply)
			throws OncRpcException, IOException {
    	// Header and body are encoded under this object's lock, so replies from concurrent
    	// dispatch threads do not interleave in the single encoding stream.
    	beginEncoding(callInfo, state);
    	if (reply != null) {
            reply.xdrEncode(this.sendingXdr);
        }
        endEncoding();
    }

	@Override
	public void listen() {
		// The reading loop runs on a daemon thread, and listen() returns at once.
		ExecutorsUtils.executeNowOnDaemon(_rpcReader);
	}

	private class RpcServerXdrReader implements Runnable {
		
		/** Thread on which this runnable works */
		private Thread runsOn;
		
		/** Original name of the thread */
		private String origName;

		@Override
		public void run() {
			if(socket == null) {
				_logger.warning("Socket cannot be null");
				return;
			}
			ConnectionCounter.notificationFromNewThreadHandlingNewRpcConnection(socket);
			runsOn = Thread.currentThread();
			origName = runsOn.getName();
			// The thread is named after the peer while it serves this connection. The finally
			// below restores the name even if close() throws.
			runsOn.setName("TCP:" + socket.getRemoteSocketAddress());

			if(_logger.isLoggable(Level.FINE))
				_logger.fine("Previous thread name: " + origName + ", now: " + runsOn.getName() + ", isDaemon? " + runsOn.isDaemon());

			try {
				doWork();
			}
			finally {
				try {
					// Whatever ends doWork, the connection is closed.
					close();
				}
				finally {
					runsOn.setName(origName);
					if(_logger.isLoggable(Level.FINE))
						_logger.fine("Thread " + Thread.currentThread().getName()+ " renamed back to: " + origName);
				}
			}
		}

		private void doWork() {
			// Read once before the loop, because the peer is the same for every call on this
			// connection.
			final InetAddress sender = receivingXdr.getSenderAddress();
			final int senderPort = receivingXdr.getSenderPort();
			while (!_closed.get()) {
				final OncRpcCallInformation callInfo;
				try {
					// No timeout while waiting for the next call, so an idle connection stays
					// open. Once a call has begun, reads are bounded by transmissionTimeout.
					socket.setSoTimeout(0);
					receivingXdr.beginDecoding();
					callInfo = new OncRpcCallInformation(OncRpcTcpConnectionServerTransport.this, sender, senderPort);
					// PendingDecoding tells exceptionOnDispatch that the rest of this record must
					// still be skipped before a reply.
					callInfo.setState(OncRpcCallInformation.CallInfoState.PendingDecoding);
					socket.setSoTimeout(transmissionTimeout);
				}
				catch(final SocketException e) {
					// SocketException is caught before IOException because it is a subclass. It is
					// treated as the connection ending and logged only at FINE.
					if(_logger.isLoggable(Level.FINE))
						_logger.log(Level.FINE, "Exception on socket: "  + socket, e);
					break;
				}
				catch(final IOException e) {
					_logger.log(Level.WARNING, "Exception on socket: "  + socket, e);
					break;
				}
				catch (final OncRpcException e) {
					if(_logger.isLoggable(Level.FINE))
						_logger.log(Level.FINE, "Exception on getting call info from: "  + socket + ", " + "socket status: " +
								"isClosed=" + socket.isClosed() +
								", isInputShutdown=" + socket.isInputShutdown() +
								", isBound=" + socket.isBound() +
								", isConnected=" + socket.isConnected() ,e);
					break;
				}
				
				try {
					callInfo.callMessage.xdrDecode(receivingXdr);
				}
				catch(final IOException e) {
					_logger.log(Level.WARNING, "Exception in socket: "  + socket, e);
					break;
				}
				catch (final OncRpcException e) {
					// A call message that fails to decode is skipped by ending its record, and the
					// loop goes on with the next call. Only an I/O error while ending the record
					// stops the loop.
					try {
						receivingXdr.endDecoding();
					}
					catch (final IOException e2) {
						_logger.log(Level.WARNING, "Exception in socket: "  + socket, e2);
						break;
					}
					catch (final OncRpcException e2) {
						_logger.log(Level.WARNING, "Exception in socket: "  + socket, e2);
					}
					_logger.log(Level.WARNING, "Exception for socket: " + socket + ", continue with next call. ", e);
					continue;
				}
				
				// Dispatch the call to a program dispatch service.
				try {
					// On success the loop goes on to the next call. Any exception that escapes the
					// dispatcher ends the loop and so closes the connection.
					dispatcher.dispatchOncRpcCall(callInfo, callInfo.callMessage.program, callInfo.callMessage.version, callInfo.callMessage.procedure);
					continue;
				}
				catch (final Exception e) {
					_logger.log(Level.WARNING, "Exception, close connection: "  + getPort(), e);
				}
				break;
			}
			if(_logger.isLoggable(Level.FINE))
				_logger.log(Level.FINE, "Exited reading loop on socket" + socket + ", transport was closed? " + _closed.get());
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>For an {@link OncRpcException} the client is told that the call failed, either with an 
	 * authentication error or with a system error; if the call was being encoded, or the stream 
	 * cannot be recovered, the connection is closed. Any other exception closes the connection.</p>
	 */
	@Override
	protected void exceptionOnDispatch(final OncRpcCallInformation callInfo, final Exception e) {
		// Without call information there is nothing to reply to.
		if(callInfo == null)
			return;

		// Once the transport is closed, only the first such exception is logged, so a stream of
		// failures does not flood the log.
		if(_closed.get()) {
			if(_onDispatchExcLogged.compareAndSet(false, true))
				_logger.log(Level.WARNING, "Exception on dispatching, socket now closed: "  + this.socket, e);
			return;
		}
		_logger.log(Level.WARNING, "Exception on dispatching, socket: "  + this.socket, e);

		if(e instanceof OncRpcException) {
			if (_logger.isLoggable(Level.FINE))
				_logger.fine("CallInfo has state: " + callInfo.getState());
			switch(callInfo.getState()) {
			// Part of a reply is already in the encoding stream, which cannot be brought back in
			// step, so the connection has to close.
			case PendingEncoding:
				_logger.log(Level.WARNING,  "Call info in state PendingEncoding, need to close connection on socket: " + this.socket);
				close();
				return;
			// Falls through to the failure reply after skipping the rest of the record. Other
			// states go straight to the failure reply.
			case PendingDecoding:
				try {
					receivingXdr.endDecoding();
				}
				catch (final Exception ie) {
					_logger.log(Level.WARNING, "Closing socket because of exception during ending decoding on socket: " + this.socket, ie);
					close();
					return;
				}
			}

			try {
				// Authentication errors are answered with their auth status, and other RPC errors
				// with a system error. An I/O error while replying closes the connection, while an
				// RPC error is only logged.
				if(e instanceof OncRpcAuthenticationException)
					callInfo.failAuthenticationFailed(((OncRpcAuthenticationException)e).getAuthStatus());
				else
					callInfo.failSystemError();
			} 
			catch (final IOException ie) {
				_logger.log(Level.WARNING, "Second exception: ", ie);
				close();
				return;
			}
			catch (final OncRpcException ie) {
				_logger.log(Level.WARNING, "Second exception: ", ie);
			}
		}
		else {
			//Can't handle IOExceptions gracefully as stream can be in unknown state ... need to close 
			_logger.log(Level.WARNING,  "Non-recoverable exception, closing socket: " + this.socket);
			close();
		}
	}

	@Override
	public void setCharacterEncoding(final String characterEncoding) {
        this.sendingXdr.setCharacterEncoding(characterEncoding);
        this.receivingXdr.setCharacterEncoding(characterEncoding);
	}

	@Override
	public String getCharacterEncoding() {
		return sendingXdr.getCharacterEncoding();
	}

	protected Socket getSocket() {
		return socket;
	}
}
