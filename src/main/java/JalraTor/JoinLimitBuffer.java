package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of right-side rows of a join, read from the source once and then served again for each
 * left row, up to a limit of rows.
 */
class JoinLimitBuffer {
	private final ColumnBinding binding;
	private final ColumnInfo[] ownColumns;
	private final ColumnInfo[] inputColumns;
	private final List<ValueList> rows = new ArrayList<ValueList>();
	private int limit = Integer.MAX_VALUE;
	private int position = 0;

	public JoinLimitBuffer(ColumnBinding binding, ColumnInfo[] ownColumns, ColumnInfo[] inputColumns) {
		this.binding = binding;
		this.ownColumns = ownColumns;
		this.inputColumns = inputColumns;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int size() {
		return rows.size();
	}

	/**
	 * Keeps the row while the limit allows; false for a null row or once the limit is reached.
	 */
	public boolean accept(ValueList row) {
		if (row == null || rows.size() >= limit) {
			return false;
		}
		rows.add(row);
		return true;
	}

	/**
	 * Starts the buffered rows over for the next left row.
	 */
	public void push(ValueList leftRow) {
		position = 0;
	}

	/**
	 * The next buffered row, or null once every row was served for the current left row.
	 */
	public ValueList next() {
		return position < rows.size() ? rows.get(position++) : null;
	}

	public void clear() {
		rows.clear();
		position = 0;
	}
}
