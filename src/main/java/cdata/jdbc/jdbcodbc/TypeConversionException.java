package cdata.jdbc.jdbcodbc;

/**
 * A value that cannot be moved between a Java object and a native buffer of the given C type.
 */
public class TypeConversionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TypeConversionException(String message) {
		super(message);
	}

	public TypeConversionException(String message, Exception cause) {
		super(message, cause);
	}
}
