package JalraTor;

class UnsupportedFeatureException extends ProtocolException {

	/**
	 * Initializes a new instance of the UnsupportedFeatureException class,
	 * the specific error message.
	 *
	 * @param message	The error message.
	 */
	public UnsupportedFeatureException(String message)
	{
		// All instances carry error code 310.
		super(310, message);
	}
}
