/*
 * ProtocolException subtype that carries an error code and message, with an optional cause.
 */
package JalraTor;

class ProviderException extends ProtocolException {

	ProviderException(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);		
	}

	ProviderException(Throwable cause, int errorCode, String errorMessage) {
		super(cause, errorCode, errorMessage);
	}

}
