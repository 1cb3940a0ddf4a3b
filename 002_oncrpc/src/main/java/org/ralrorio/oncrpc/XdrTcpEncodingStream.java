package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Encodes XDR values (RFC 4506) into records sent through a {@link FragmentTunnel}. A record
 * runs from beginEncoding to endEncoding; whenever the buffer fills, it goes out as a fragment.
 */
public class XdrTcpEncodingStream {
	private final FragmentTunnel tunnel;
	private final byte[] buffer;
	private int position;
	private String characterEncoding;

	public XdrTcpEncodingStream(final FragmentTunnel tunnel, final int bufferSize) {
		this.tunnel = tunnel;
		this.buffer = new byte[bufferSize];
	}

	/**
	 * Starts a record. The peer is the socket's, so the address and port are not needed on TCP.
	 */
	public void beginEncoding(final InetAddress receiverAddress, final int receiverPort) {
		position = 0;
	}

	/**
	 * Sends what is buffered as the last fragment of the record.
	 */
	public void endEncoding() throws OncRpcException, IOException {
		tunnel.writeFragment(buffer, 0, position, true);
		position = 0;
	}

	public void xdrEncodeInt(final int value) throws OncRpcException, IOException {
		if (buffer.length - position < 4)
			flushFragment();
		buffer[position++] = (byte) (value >>> 24);
		buffer[position++] = (byte) (value >>> 16);
		buffer[position++] = (byte) (value >>> 8);
		buffer[position++] = (byte) value;
	}

	public void xdrEncodeLong(final long value) throws OncRpcException, IOException {
		xdrEncodeInt((int) (value >>> 32));
		xdrEncodeInt((int) value);
	}

	public void xdrEncodeBoolean(final boolean value) throws OncRpcException, IOException {
		xdrEncodeInt(value ? 1 : 0);
	}

	public void xdrEncodeString(final String value) throws OncRpcException, IOException {
		xdrEncodeDynamicOpaque(value.getBytes(charset(characterEncoding)));
	}

	public void xdrEncodeDynamicOpaque(final byte[] value) throws OncRpcException, IOException {
		xdrEncodeDynamicOpaque(value, 0, value.length);
	}

	/**
	 * Encodes the length, the bytes and the zero padding up to a multiple of four.
	 */
	public void xdrEncodeDynamicOpaque(final byte[] value, int off, int len) throws OncRpcException, IOException {
		xdrEncodeInt(len);
		final int padding = (4 - (len & 3)) & 3;
		while (len > 0) {
			if (position == buffer.length)
				flushFragment();
			final int n = Math.min(len, buffer.length - position);
			System.arraycopy(value, off, buffer, position, n);
			position += n;
			off += n;
			len -= n;
		}
		for (int i = 0; i < padding; i++) {
			if (position == buffer.length)
				flushFragment();
			buffer[position++] = 0;
		}
	}

	private void flushFragment() throws IOException {
		tunnel.writeFragment(buffer, 0, position, false);
		position = 0;
	}

	public void setCharacterEncoding(final String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void close() throws OncRpcException, IOException {
		tunnel.close();
	}

	/** The named character set, or the platform's when none is named. */
	static Charset charset(final String characterEncoding) {
		return characterEncoding == null ? Charset.defaultCharset() : Charset.forName(characterEncoding);
	}
}
