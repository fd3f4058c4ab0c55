package JalraTor;

/**
 * Thrown by a result set when the column asked for holds no value in the current row.
 */
public class NoValueException extends ConnectorException {
    public NoValueException(String code, String message) {
        super(code, message);
    }
}
