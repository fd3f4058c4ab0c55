package JalraTor;

/**
 * How a column of the query is read: PLAIN from the source's rows, FLAGGED as a pseudo-column,
 * which the source takes in a condition but does not return.
 */
public enum ExpressionKind {
    PLAIN,
    FLAGGED
}
