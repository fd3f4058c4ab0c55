/*
 * Rewrites a comparison between a DATE column and a literal so that `<=` and `>` test against the
 * start of the following day. modifyCondition handles one condition at a time. On the first
 * column-versus-value comparison it loads column metadata for the whole statement from the data
 * connection and caches it. It then resolves the column's table, looks up the column's type, and
 * for a DATE column builds a replacement value one day later with the time dropped, changing `<=`
 * to `<` and `>` to `>=`. Every condition, changed or not, is then handed to the base modifier.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Types;
import java.util.Hashtable;

final class DateCriteriaModifier extends SqlModifier
{
    private ExtendedDataConnection dataSource;

    /**
     * Maps a lower-cased table name to its cached columns; it is filled once by describeStatement
     * and reused for every later condition this modifier sees.
     */
    private Hashtable<String, CachedColumns> tableCache;

    public DateCriteriaModifier(ExtendedDataConnection dataSource) throws Exception
    {
        this.dataSource = dataSource;
        // Null means "not loaded yet", so the metadata lookup happens only when a
        // column-versus-value comparison actually occurs.
        this.tableCache = null;
    }

    @Override
    protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception
    {
        if (condition instanceof SqlCriteria)
        {
            final SqlCriteria inputCriteria = (SqlCriteria) condition;
            final SqlExpression left = inputCriteria.getLeft();
            final SqlExpression right = inputCriteria.getRight();
            // Only the column-on-left, literal-on-right form is handled; a reversed comparison
            // such as `value <= column` passes through unchanged.
            if (left instanceof SqlGeneralColumn && right instanceof SqlValueExpression)
            {
                final SqlColumn column = (SqlColumn) left;
                if (this.tableCache == null)
                {
                    this.tableCache = this.dataSource.describeStatement(this.statement);
                }
                // An unqualified column passes a null alias, leaving the statement to resolve its
                // table.
                final SqlTable t = this.statement.getResolvedTable((column.getTable() == null) ? null : column.getTable().getAlias());
                final CachedColumns usCols;
                // The lookup uses the lower-cased table name. A table missing from the cache, or a
                // column not found in it, leaves the condition untouched.
                usCols = this.tableCache.get(t.getName().toLowerCase());
                if (usCols != null && usCols.indexOf(column.getColumnName(), column.getAlias()) != -1)
                {
                    final ColumnInfo info;
                    info = usCols.getColumn(column.getColumnName());
                    // Only comparisons against DATE columns are rewritten.
                    if (info.getDataType() == Types.DATE)
                    {
                        final SqlValueExpression value = (SqlValueExpression) right;
                        final ComparisonType operator = inputCriteria.getOperator();
                        // Only `<=` and `>` are rewritten; `<`, `>=`, `=` and all other operators
                        // keep their original value.
                        if (operator == ComparisonType.SMALLER_EQUAL || operator == ComparisonType.BIGGER)
                        {
                            SqlValueExpression replacement = null;
                            final int parameterDataType = value.getParameterDataType();
                            // A VARCHAR string is parsed and the result is emitted as a
                            // string literal. DATE and TIMESTAMP keep the parameter
                            // name and type.
                            if (parameterDataType == Types.VARCHAR)
                            {
                                // The string is parsed, moved forward one day, then cut to year,
                                // month and day, so a value at 10:00 on day 5 becomes day 6 at
                                // midnight, emitted as a plain string literal.
                                final DateTimeValue date = DateTimeValue.parse(value.getParameterValueAsString());
                                date.addDays(1);
                                final DateTimeValue modified = new DateTimeValue(date.getYear(), date.getMonth(), date.getDay());
                                replacement = new SqlValueExpression(SqlValueType.STRING, modified.toString());
                            }
                            else if (parameterDataType == Types.DATE || parameterDataType == Types.TIMESTAMP)
                            {
                                final DateTimeValue date = (DateTimeValue) value.getParameterValue();
                                // Truncation happens before the day is added, which gives the same
                                // calendar day as the string branch.
                                final DateTimeValue modified = new DateTimeValue(date.getYear(), date.getMonth(), date.getDay());
                                modified.addDays(1);
                                // The original parameter name and data type are kept, so the
                                // result is still a bound DATE or TIMESTAMP parameter.
                                replacement = new SqlValueExpression(value.getParameterName(), new SqlValue(value.getParameterDataType(), modified, SqlValue.DEFAULTDATETIMEFORMATS));
                            }
                            // Stays null for any other parameter type, for example a numeric one,
                            // and then the condition is left as it was.
                            if (replacement != null)
                            {
                                if (operator == ComparisonType.BIGGER)
                                {
                                    condition = new SqlCriteria(left, ComparisonType.BIGGER_EQUAL, replacement);
                                }
                                else if (operator == ComparisonType.SMALLER_EQUAL)
                                {
                                    condition = new SqlCriteria(left, ComparisonType.SMALLER, replacement);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every condition, rewritten or not, still goes through the base modifier.
        return super.modifyCondition(condition);
    }
}
