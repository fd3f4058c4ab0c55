package JalraTor;

/**
 * Exception carrying an error code and a message.
 * @see ProtocolException
 */
class ProtocolFailure extends ProtocolException
{
	/**
	 * Creates the exception from an error code and a message.
	 */
	ProtocolFailure(int code, String message)
	{
		super(code, message);
	}

	/**
	 * Same as above, also keeping the causing throwable.
	 */
	ProtocolFailure(Throwable t, int code, String message)
	{
		super(t, code, message);
	}

}
