package JalraTor;

/**
 * A value that could not be read or written in the expected format.
 */
public class DataFormatException extends ConnectorException {
	private static final long serialVersionUID = 1L;

	public DataFormatException(String message) {
		super("DataFormat", message);
	}

	public DataFormatException(Exception cause) {
		super("DataFormat", ProtocolException.messageOf(cause), cause);
	}
}
