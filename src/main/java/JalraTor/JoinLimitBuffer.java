package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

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

	/**
	 * A condition for the owner table's query that keeps only the rows that can join the buffered
	 * rows: each column of another table that the binding compares for equality with a column of
	 * this one is kept IN the values that the buffered rows hold. Null when no column joins so, or
	 * when more than limit rows are buffered.
	 */
	public String buildFilter(int limit, TraceListener logger) throws Exception {
		if (binding == null || rows.isEmpty() || rows.size() > limit) {
			return null;
		}
		SqlBuilder builder = SqlBuilder.createBuilder();
		StringBuilder sql = new StringBuilder();
		for (ColumnConditions conditions : binding.values()) {
			ColumnRef own = conditions.getKey().getNode();
			for (SortableResultList alternative : conditions) {
				for (ComparisonCondition condition : alternative) {
					ColumnRef other = condition.getExpressionNode().getNode();
					if (condition.getComparisonType() != ComparisonType.EQUAL || !condition.getExpressionNode().isDependent()
							|| other.getOrderClause() == null) {
						continue;
					}
					StringBuilder values = new StringBuilder();
					for (ValueList row : rows) {
						Value value = own.evaluateRow(row);
						if (value == null || value.getValue() == null) {
							continue;
						}
						values.append(values.length() > 0 ? ", " : "");
						values.append(builder.buildExpr(new SqlValueExpression(new SqlValue(own.getDataType(), value.getValue(), null))));
					}
					if (values.length() == 0) {
						continue;
					}
					sql.append(sql.length() > 0 ? " AND " : "");
					sql.append(builder.buildExpr(other.getOrderClause())).append(" IN (").append(values).append(")");
				}
			}
		}
		logger.traceMessageLevel("Join filter from " + rows.size() + " buffered rows" + (sql.length() == 0 ? ": no column joins by equality" : ""), TraceLevel.ACTION);
		return sql.length() == 0 ? null : sql.toString();
	}

	public void clear() {
		rows.clear();
		position = 0;
	}
}
