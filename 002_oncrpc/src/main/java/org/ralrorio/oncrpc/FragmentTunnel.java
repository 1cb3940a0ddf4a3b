package org.ralrorio.oncrpc;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Carries XDR records over a TCP socket with the record marking of RFC 5531 (section 11): each
 * fragment is preceded by a four byte header holding its length, whose top bit marks the last
 * fragment of a record.
 */
public class FragmentTunnel {
	private static final int LAST_FRAGMENT = 0x80000000;

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	public FragmentTunnel(final Socket socket) throws IOException {
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = new BufferedOutputStream(socket.getOutputStream());
	}

	/** No encryption is defined, so the data is never changed. */
	public void setEncrypted(final boolean encrypted) {
	}

	/**
	 * Writes one fragment; the last fragment of a record is flushed to the socket.
	 */
	public void writeFragment(final byte[] data, final int off, final int len, final boolean last) throws IOException {
		final int header = last ? (len | LAST_FRAGMENT) : len;
		out.write(header >>> 24);
		out.write(header >>> 16);
		out.write(header >>> 8);
		out.write(header);
		out.write(data, off, len);
		if (last)
			out.flush();
	}

	/**
	 * Reads the next fragment header. When the peer ends the connection between records this
	 * fails with a SocketException, which connection readers take as the connection ending.
	 * @return the raw header: the length, with the top bit set on the last fragment.
	 */
	public int readFragmentHeader() throws IOException {
		try {
			return in.readInt();
		}
		catch (final EOFException e) {
			throw new SocketException("Connection closed by peer");
		}
	}

	public void readFully(final byte[] b, final int off, final int len) throws IOException {
		in.readFully(b, off, len);
	}

	public InetAddress getRemoteAddress() {
		return socket.getInetAddress();
	}

	public int getRemotePort() {
		return socket.getPort();
	}

	public void close() throws IOException {
		socket.close();
	}
}
