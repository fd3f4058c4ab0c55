package JalraTor;

/**
 * An expression, such as a calculated format, that could not be parsed; the message may point at
 * the failing character.
 */
public class ExpressionSyntaxException extends ConnectorException {
	private static final long serialVersionUID = 1L;

	public ExpressionSyntaxException(String message) {
		super("ExpressionSyntax", message);
	}
}
