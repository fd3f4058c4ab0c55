/*
 * Builds the rows of a SQL VALUES derived table in memory at construction and serves them
 * forward-only through IResultSet. Column metadata comes from the first row alone: each column's
 * type is the evaluated type of that row's expression, and its name is the declared column name or
 * ColumnN. Every row's values are converted to those first-row types, and a value that fails
 * conversion stays null.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple IResultSet implementation for VALUES derived table.
 */
public class ValuesResultSet implements IResultSet {
	public static final String DERIVED_TABLE_NAME = "VALUES_DERIVED_TABLE";

	private List<Object[]> rows;
	private final SqlCollection<SqlExpression> columns;
	private int rowIndex = -1;
	private ColumnInfo[] columnInfos;
	private final ObjectConverter converter = new ObjectConverter();

	private ValuesResultSet(SqlCollection<SqlExpression> columns, SqlCollection<SqlExpression> values) {
		// A null column list becomes empty, so every column then gets a default name.
		this.columns = columns != null ? columns : new SqlCollection<>();
		loadRows(values);
	}

	private void loadRows(SqlCollection<SqlExpression> values) {
		int rowsCount = values.size();
		rows = new ArrayList<>(rowsCount);
		for (int i = 0; i < rowsCount; i++) {
			SqlExpression expression = values.get(i);

			Object[] row = null;
			// A list such as (1, 'a') becomes one row with a cell per expression. Any other
			// non-null expression gives a one-column row, and a null expression adds a null row.
			if (expression instanceof SqlExpressionList) {
				SqlExpression[] expressions = ((SqlExpressionList) expression).getExprList();
				row = new Object[expressions.length];
				if (i == 0) {
					// Initialize column infos
					columnInfos = new ColumnInfo[expressions.length];
				}
				for (int j = 0; j < expressions.length; j++) {
					if (i == 0) {
						int dataType = expressions[j].evaluate().getDataType();
						String columnName = "Column" + j;
						// Example: declared columns (id) with a first row (1, 'a') give the names
						// id and Column1.
						if (j < columns.size())
							columnName = ((SqlGeneralColumn) columns.get(j)).getColumnName();

						columnInfos[j] = MetaInfo.createFrom(j, null, null, columnName,
								columnName, new ColumnInfo(columnName, dataType, j));
					}
					// Later rows reuse the first row's types and scales, even if their own
					// expressions evaluate to other types.
					Object value = expressions[j].evaluate().getOriginalValue();
					try {
						row[j] = converter.getValueAsObject(value, columnInfos[j].getDataType(),
								columnInfos[j].getScale(), "");
					} catch (Exception ignored) {
						// Leave the value null when it cannot be converted.
					}
				}
			} else if (expression != null) {
				if (i == 0) {
					// Initialize column infos
					String columnName = "Column0";
					if (columns.size() > 0)
						columnName = ((SqlGeneralColumn) columns.get(0)).getColumnName();
					columnInfos = new ColumnInfo[]{ MetaInfo.createFrom(0,
							null, null, columnName, columnName,
							new ColumnInfo(columnName, expression.evaluate().getDataType(), 0)) };
				}
				row = new Object[1];
				Object value = expression.evaluate().getOriginalValue();
				try {
					row[0] = converter.getValueAsObject(value, columnInfos[0].getDataType(),
							columnInfos[0].getScale(), "");
				} catch (Exception ignored) {
					// Leave the value null when it cannot be converted.
				}
			}

			rows.add(row);
		}
	}

	public static boolean isValuesTable(SqlTable table) {
		return table.isFunctionValueTable() && StringUtils3.equalsIgnoreCase(table.getName(), DERIVED_TABLE_NAME);
	}

	public static IResultSet create(SqlTableValues tableValues) {
		return new ValuesResultSet(tableValues.getColumns(), tableValues.getValues());
	}

	@Override
	public boolean previous() throws Exception {
		return false;
	}

	@Override
	public boolean next() throws Exception {
		// rowIndex starts at -1, so the first next moves to row 0. Past the end it keeps growing,
		// and next keeps returning false.
		rowIndex++;
		return rowIndex < rows.size();
	}

	@Override
	public boolean absolute(int rowNo) throws Exception {
		if (rowNo == -1) {
			rowIndex = -1;
			return true;
		}
		return false;
	}

	@Override
	public void close() throws Exception {
		// No resources to release.
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception {
		return columnInfos;
	}

	@Override
	public Object getValue(int columnIndex) throws Exception {
		// Column indexes are zero-based, and an out-of-range index returns null rather than
		// throwing. The sqlType overload ignores the requested type.
		if (columnIndex < 0 || columnIndex >= getColumnCount())
			return null;
		return rows.get(rowIndex)[columnIndex];
	}

	@Override
	public Object getValue(int columnIndex, int sqlType) throws Exception {
		if (columnIndex < 0 || columnIndex >= getColumnCount())
			return null;
		return rows.get(rowIndex)[columnIndex];
	}

	@Override
	public int getColumnCount() {
		return columnInfos.length;
	}

	@Override
	public int getRowsAffected() throws Exception {
		return -1;
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher pageWatcher) {
		// No paging for VALUES rows.
	}
}
