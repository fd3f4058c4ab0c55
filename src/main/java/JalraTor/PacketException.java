package JalraTor;

/**
 * A packet of the MySQL protocol, or a value to be sent in one, that the server can't read or
 * build; the session answers it with an error packet instead of dropping the connection.
 */
public class PacketException extends ExceptionText {
	private static final long serialVersionUID = 1L;

	public PacketException(int code, String message) {
		super(code, message);
	}
}
