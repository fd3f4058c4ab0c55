/*
 * Collects distinct rows read from result sets. Each row becomes a HashedNodeList of DoubleValue
 * wrappers, and a parallel set of raw value lists decides whether a row was seen before. The keys
 * set and the inherited set must stay in step, which is why clear empties both.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class ResultCache extends HashSet<ValueList> {
	private ExecutionContext context;
	private final HashSet<List<Object>> keys = new HashSet<List<Object>>();

	public ResultCache(ExecutionContext context) {
		this.context = context;
	}

	private HashedNodeList readRow(IResultSet rs, int[] enabled) throws Exception {
		// Read the current row from the result set, skipping disabled columns
		ColumnInfo[] columns = rs.getMetadata();
		HashedNodeList rowValues = new HashedNodeList(columns.length);
		if (enabled == null) {
			rowValues.ensureCapacity(columns.length);
		}

		for (int i = 0; i < columns.length; i++) {
			// A null mask keeps every column. A mask shorter than the row keeps the columns past
			// its end, and a 0 entry drops its column.
			if ((enabled == null) || (i >= enabled.length) || (enabled[i] != 0)) {
				rowValues.addItem(new DoubleValue(rs.getValue(i), columns[i].getDataType(), context.useRsbTime()));
			}
		}

		return rowValues;
	}

	/**
	 * Rows are told apart by the objects that their values hold, as the engine's values compare
	 * only as the same instance.
	 */
	private boolean addIfAbsent(HashedNodeList r) {
		List<Object> key = new ArrayList<Object>(r.size());
		for (Value value : r) {
			key.add(value == null ? null : value.getValue());
		}
		if (!keys.add(key)) {
			return false;
		}
		add(r);
		return true;
	}

	@Override
	public void clear() {
		keys.clear();
		super.clear();
	}

	ValueList fetchRow(IResultSet rs) throws Exception {
		return readRow(rs, null);
	}

	ValueList fetchDistinctRow(IResultSet rs, int[] enabled) throws Exception {
		HashedNodeList r2 = readRow(rs, enabled);
		// With a mask, duplicates are judged on the kept columns only, but the full row is read
		// again and returned. Example: mask {1, 0} over rows (1, a) then (1, b) returns (1, a) and
		// then null.
		return addIfAbsent(r2) ? (enabled != null ? readRow(rs, null) : r2) : null;
	}

	boolean addRecord(ValueList r) {
		// Any other ValueList is copied value by value into a HashedNodeList before the duplicate
		// check.
		HashedNodeList r2 = (r instanceof HashedNodeList) ? (HashedNodeList) r : new HashedNodeList(r.getLength());
		if (r2 != r) {
			for (Iterator<Value> itor = r.iterator(); itor.hasNext(); r2.add(itor.next()))
				;
		}

		return addIfAbsent(r2);
	}
}
