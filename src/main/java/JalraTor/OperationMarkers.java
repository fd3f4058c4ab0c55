package JalraTor;

/**
 * Stand for a whole clause among the elements of a query that an evaluation reports as not
 * supported: the WHERE or GROUP BY clause, or only a part of it.
 */
public enum OperationMarkers {
	WHERE,
	WHERE_PARTIAL,
	GROUP_BY,
	GROUP_BY_PARTIAL
}
