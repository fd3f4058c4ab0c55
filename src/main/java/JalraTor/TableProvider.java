package JalraTor;

/**
 * What provides the rows of a table, as far as the rewriters need to know it: whether its rows
 * must be fetched at once rather than read as they are needed.
 */
public interface TableProvider {
	boolean requiresImmediateFetch();
}
