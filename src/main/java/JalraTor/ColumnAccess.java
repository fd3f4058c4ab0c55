package JalraTor;

/**
 * A result set that can hand a column's value straight to a target, without converting it to an
 * object first.
 */
interface ColumnAccess {
	/**
	 * The receiver of a directly read value.
	 */
	interface Target {
	}

	boolean canReadDirect(int index, int clientType);

	boolean readDirect(int index, ColumnAccess.Target target) throws Exception;
}
