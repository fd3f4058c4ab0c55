package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlExpression;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub query that returns a fixed number of columns.
 */
class ColumnCountSubQuery extends InSubQueryCursor
{
	/**
	 * The number of columns in the sub query.
	 */
	private int columnCount;

	/**
	 * Constructor
	 *
	 * @param subQuery The sub query that contains the in clause.
	 * @param tableAlias The table alias for for the query.
	 * @param values The list of values.
	 * @param distinctValues True if only distings values are used.
	 * @param next The next data access reference in the chain.
	 * @param queryContext The query context.
	 * @param columnCount The number of columns in the query.
	 */
	ColumnCountSubQuery(
		final SqlSubQueryExpression subQuery,
		final String tableAlias,
		final ExprNode values,
		final boolean distinctValues,
		final QueryContext next,
		final ExecutionContext queryContext,
		final int columnCount)
	{
		super(subQuery, tableAlias, values, distinctValues, next, queryContext);
		this.columnCount = columnCount;
	}

	/**
	 * This method creates a copy of the sql column node.
	 *
	 * @param subQuery The sub query that contains the in clause.
	 * @param tableAlias The table alias for for the query.
	 * @param values The list of values.
	 * @param distinctValues True if only distings values are used.
	 * @param next The next data access reference in the chain.
	 * @param queryContext The query context.
	 *
	 * @return The copy of the column nodes.
	 */
	@Override
	protected SqlColumnNode createRowSource(
		final SqlSubQueryExpression subQuery,
		final String tableAlias,
		final ExprNode values,
		final boolean distinctValues,
		final QueryContext next,
		final ExecutionContext queryContext)
	{
		return new ColumnCountSubQuery(
			subQuery,
			tableAlias,
			values,
			distinctValues,
			next,
			queryContext,
			columnCount);
	}

	/**
	 * This method checks if the number of column in the subquery is correct.
	 *
	 * @param results A result set with the query results.
	 *
	 * @return True if the result contents are correct.
	 *
	  * @throws Exception
	 */
	@Override
	protected boolean isValidResult(final IResultSet results)
	throws Exception
	{
		// A result with any other number of columns is reported as invalid.
		return results.getColumnCount() == columnCount;
	}

	/**
	 * This method reads the rows from the result set, skipping rows whose
	 * values are all null.
	 *
	 * @param results The results to read.
	 *
	 * @return The set of values returned by the sub query.
	 *
	  * @throws Exception
	 */
	@Override
	protected Value parseResult(final IResultSet results)
	throws Exception
	{
		KeyedLookup       hashSet;
		NodeSelector rowValues;
		ColumnInfo[]      columns;
		Object            value;
		int               count;
		boolean           hasRow;
		boolean           allNull;

		if (results == null)
			return null;

		hashSet = new KeyedLookup(getContext());
		columns = results.getMetadata();
		count = 0;

		hasRow = checkResult(results);
		// The limit counts only stored rows, because all-null rows are skipped before the count is
		// incremented.
		while (hasRow && withinLimit(count))
		{
			allNull = true;
			rowValues = new OrGroup();
			for (int i = 0; i < columns.length; i++)
			{
				value = results.getValue(i);
				allNull = allNull && value == null;
				rowValues.add(new DoubleValue(value, columns[i].getDataType(), getContext().useRsbTime()));
			}

			// The cursor is advanced before the null check, so a skipped row still moves the
			// result forward.
			hasRow = results.next();
			if (allNull)
				continue;

			hashSet.addIfAbsent(rowValues);
			count++;
		}

		// Records whether more rows remained, for example when the limit stopped the read early.
		setCache(hasRow, results);

		return hashSet;
	}

	/**
	 * Building an in clause is not supported for this sub query.
	 *
	 * @param anyMatch True if all possible values match; false if only one
	 * match is acceptable.
	 * @return Never returns normally.
	 *
	  * @throws Exception Always.
	 */
	@Override
	protected String buildInClause(final boolean anyMatch)
	throws Exception
	{

		// This sub query yields multi-column rows, so a flat IN list cannot express it.
		throw new MergeNotSupportedException("Method not supported");
	}

	/**
	 * This method builds the list of row values.
	 *
	 * @param anyMatch True if all possible values match; false if only one
	 * match is acceptable.
	 *
	 * @return The list of values
	 *
	  * @throws Exception
	 */
	@Override
	protected List<List<SqlExpression>> buildValueList(
		final boolean anyMatch)
	throws Exception
	{
		KeyedLookup   rows;
		List<SqlExpression>     subList;
		List<List<SqlExpression>>           valueList;
		Value         rowValue;
		String        value;

		rows = (KeyedLookup) getResult(anyMatch);
		// No values gives null rather than an empty list.
		if (rows == null || rows.size() == 0)
			return null;

		valueList = new ArrayList<List<SqlExpression>>();
		for (final Value rowElement : rows.keySet())
		{
			rowValue = rowElement;
			subList = new ArrayList<SqlExpression>();

			for (final Value element : (ValueList) rowValue)
			{
				// Null columns become a literal NULL; every other value is converted to a string
				// literal, whatever its column type.
				if (element.isNull())
					subList.add(new SqlValueExpression(new SqlValue(SqlValueType.NULL, "NULL")));
				else
				{
					value = getContext().getTypeConverter(false).convertToString(element.getValue());
					subList.add(new SqlValueExpression(new SqlValue(SqlValueType.STRING, value)));
				}
			}

			valueList.add(subList);
		}

		return valueList;
	}

}
