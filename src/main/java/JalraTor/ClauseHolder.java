package JalraTor;

/**
 * The clause that a column stands in, handed with the column to a filter that may turn the
 * column into an expression or push it down to the source.
 */
interface ClauseHolder {
}
