package JalraTor;

/**
 * An expression that cannot be parsed or evaluated, with the 1-based position in its text where
 * that was found, or 0 when no position is known.
 */
public class EvaluationException extends Exception {
    private final int position;

    public EvaluationException(String message, int position) {
        super(message);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
