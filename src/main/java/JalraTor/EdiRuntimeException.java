package JalraTor;

/**
 * A ChannelException that carries a DriverException2 out of a method that may not declare it.
 */
public class EdiRuntimeException extends ChannelException {
	private static final long serialVersionUID = 1L;

	public EdiRuntimeException(DriverException2 cause) {
		super(cause);
	}
}
