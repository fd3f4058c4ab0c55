package JalraTor;

/**
 * Carries a checked error out of a method that may not declare it, keeping the wrapped error's
 * message and code.
 */
public class ChannelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ChannelException(Throwable cause) {
		super(ProtocolException.messageOf(cause), cause);
	}

	public int getCode() {
		return getCause() instanceof ProtocolException ? ((ProtocolException) getCause()).getCode() : 0;
	}
}
