package JalraTor;

/**
 * A value that could not be read or written in the expected format.
 */
public class DataFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataFormatException(String message) {
		super(message);
	}

	public DataFormatException(Throwable cause) {
		super(ProtocolException.messageOf(cause), cause);
	}
}
