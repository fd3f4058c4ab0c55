package JalraTor;

import java.util.Collection;
import java.util.List;

/**
 * The rows of a join kept by selector key: rows that share a key are one group, held by the first
 * row put under it, and the aggregates of the group are bound to that row.
 */
interface JoinRowIndex {
	/**
	 * Keeps the row under the key unless a row is already held there; a null key is a key too.
	 */
	void put(NodeSelector key, IndexedRow row);

	/**
	 * The row held under the key, or null when none is.
	 */
	ValueList rowsFor(NodeSelector key);

	/**
	 * The held rows in key order.
	 */
	Collection<IndexedRow> values();

	/**
	 * The held rows in the order they were first put.
	 */
	List<IndexedRow> getRows();

	boolean isEmpty();

	void clear();

	/**
	 * Clears the flag of each record, marking it handled; a null list commits nothing.
	 */
	void commit(List records);
}
