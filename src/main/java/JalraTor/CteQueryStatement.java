package JalraTor;

/**
 * The query of a common table expression, named as the WITH clause names it.
 */
public interface CteQueryStatement {
	String getName();

	/**
	 * Whether the query refers to its own name.
	 */
	boolean isRecursive();
}
