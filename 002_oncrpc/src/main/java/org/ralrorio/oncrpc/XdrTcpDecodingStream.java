package org.ralrorio.oncrpc;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Decodes XDR values (RFC 4506) from records received through a {@link FragmentTunnel}. A record
 * runs from beginDecoding to endDecoding, which skips whatever of it was not read.
 */
public class XdrTcpDecodingStream {
	private final FragmentTunnel tunnel;
	private final byte[] buffer;
	private int position;
	private int limit;
	/** Bytes of the current fragment still in the tunnel. */
	private int fragmentLeft;
	private boolean lastFragment;
	private boolean inRecord;
	private String characterEncoding;

	public XdrTcpDecodingStream(final FragmentTunnel tunnel, final int bufferSize) {
		this.tunnel = tunnel;
		this.buffer = new byte[bufferSize];
	}

	public InetAddress getSenderAddress() {
		return tunnel.getRemoteAddress();
	}

	public int getSenderPort() {
		return tunnel.getRemotePort();
	}

	/**
	 * Waits for the next record, first skipping the rest of a record still being read.
	 */
	public void beginDecoding() throws OncRpcException, IOException {
		if (inRecord)
			endDecoding();
		nextFragment();
		inRecord = true;
	}

	public void endDecoding() throws OncRpcException, IOException {
		position = limit = 0;
		while (inRecord) {
			if (fragmentLeft > 0) {
				final int n = Math.min(fragmentLeft, buffer.length);
				tunnel.readFully(buffer, 0, n);
				fragmentLeft -= n;
			}
			else if (lastFragment)
				inRecord = false;
			else
				nextFragment();
		}
	}

	private void nextFragment() throws IOException {
		final int header = tunnel.readFragmentHeader();
		lastFragment = header < 0;
		fragmentLeft = header & 0x7fffffff;
	}

	/**
	 * Refills the buffer from the record; reading past the record's end is a decoding error.
	 */
	private void fill() throws OncRpcException, IOException {
		while (fragmentLeft == 0) {
			if (!inRecord || lastFragment)
				throw new OncRpcException(OncRpcException.RPC_CANTDECODE);
			nextFragment();
		}
		final int n = Math.min(fragmentLeft, buffer.length);
		tunnel.readFully(buffer, 0, n);
		fragmentLeft -= n;
		position = 0;
		limit = n;
	}

	private void read(final byte[] b, int off, int len) throws OncRpcException, IOException {
		while (len > 0) {
			if (position == limit)
				fill();
			final int n = Math.min(len, limit - position);
			System.arraycopy(buffer, position, b, off, n);
			position += n;
			off += n;
			len -= n;
		}
	}

	public int xdrDecodeInt() throws OncRpcException, IOException {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			if (position == limit)
				fill();
			v = (v << 8) | (buffer[position++] & 0xff);
		}
		return v;
	}

	public long xdrDecodeLong() throws OncRpcException, IOException {
		final long high = xdrDecodeInt();
		return (high << 32) | (xdrDecodeInt() & 0xffffffffL);
	}

	public boolean xdrDecodeBoolean() throws OncRpcException, IOException {
		return xdrDecodeInt() == 1;
	}

	public String xdrDecodeString() throws OncRpcException, IOException {
		return new String(xdrDecodeDynamicOpaque(), XdrTcpEncodingStream.charset(characterEncoding));
	}

	/**
	 * Decodes the length, the bytes and skips the padding.
	 */
	public byte[] xdrDecodeDynamicOpaque() throws OncRpcException, IOException {
		final int len = xdrDecodeInt();
		if (len < 0)
			throw new OncRpcException(OncRpcException.RPC_CANTDECODE);
		final byte[] b = new byte[len];
		read(b, 0, len);
		final int padding = (4 - (len & 3)) & 3;
		if (padding > 0)
			read(new byte[padding], 0, padding);
		return b;
	}

	public void setCharacterEncoding(final String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public void close() throws OncRpcException, IOException {
		tunnel.close();
	}
}
