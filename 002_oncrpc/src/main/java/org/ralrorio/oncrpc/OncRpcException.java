package org.ralrorio.oncrpc;

/**
 * An ONC RPC call or message failed. The reason tells why; the constants below are this
 * library's own numbering.
 */
public class OncRpcException extends Exception {
	private static final long serialVersionUID = 1L;

	/** A failure described only by the message. */
	public static final int RPC_ERROR = 1;
	/** The server does not offer the program. */
	public static final int RPC_PROGUNAVAIL = 2;
	/** The server does not offer the program version. */
	public static final int RPC_PROGVERSMISMATCH = 3;
	/** The program does not offer the procedure. */
	public static final int RPC_PROCUNAVAIL = 4;
	/** The server could not decode the parameters. */
	public static final int RPC_GARBAGEARGS = 5;
	/** The server failed while running the call. */
	public static final int RPC_SYSTEMERROR = 6;
	/** The peer speaks another RPC protocol version. */
	public static final int RPC_VERSMISMATCH = 7;
	/** The server refused the credentials. */
	public static final int RPC_AUTHERROR = 8;
	/** A message or record on the wire could not be decoded. */
	public static final int RPC_CANTDECODE = 9;
	/** The call could not be sent. */
	public static final int RPC_CANTSEND = 10;
	/** No reply came within the call timeout. */
	public static final int RPC_TIMEDOUT = 11;
	/** The call failed because the client was stopped or closed. */
	public static final int RPC_STOPPED = 16;

	private final int reason;

	public OncRpcException(final int reason) {
		super(reasonText(reason));
		this.reason = reason;
	}

	public OncRpcException(final String message) {
		super(message);
		this.reason = RPC_ERROR;
	}

	public int getReason() {
		return reason;
	}

	private static String reasonText(final int reason) {
		switch (reason) {
		case RPC_PROGUNAVAIL: return "Program unavailable";
		case RPC_PROGVERSMISMATCH: return "Program version mismatch";
		case RPC_PROCUNAVAIL: return "Procedure unavailable";
		case RPC_GARBAGEARGS: return "Server could not decode the arguments";
		case RPC_SYSTEMERROR: return "Remote system error";
		case RPC_VERSMISMATCH: return "RPC version mismatch";
		case RPC_AUTHERROR: return "Authentication error";
		case RPC_CANTDECODE: return "Cannot decode message";
		case RPC_CANTSEND: return "Cannot send call";
		case RPC_TIMEDOUT: return "Timed out";
		case RPC_STOPPED: return "Client stopped";
		default: return "ONC RPC error " + reason;
		}
	}
}
