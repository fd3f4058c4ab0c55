package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

/**
 * Hands on at most limit rows of the wrapped result set; a limit of zero gives no rows.
 */
class LimitResultSet extends ResultSetBase {
	private final int limit;
	private int position = 0;

	public LimitResultSet(IResultSet resultSet, int limit) {
		super(resultSet);
		this.limit = limit;
	}

	@Override
	public boolean next() throws Exception {
		if (position >= limit || !super.next()) {
			return false;
		}
		position++;
		return true;
	}

	@Override
	public boolean previous() throws Exception {
		if (position > 0 && super.previous()) {
			position--;
			return true;
		}
		return false;
	}

	@Override
	public boolean absolute(int row) throws Exception {
		if (row > limit) {
			return false;
		}
		boolean moved = super.absolute(row);
		if (moved || row == 0) {
			position = row;
		}
		return moved;
	}
}
