package JalraTor;

/**
 * Row numbers that a result set's absolute accepts besides a row of its own.
 */
public final class CursorPosition {
	/**
	 * Puts the cursor back before the first row, so that the next read starts again.
	 */
	public static final int BEFORE_FIRST = -1;

	private CursorPosition() {
	}
}
