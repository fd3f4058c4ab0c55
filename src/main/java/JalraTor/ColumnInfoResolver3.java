/*
 * Works out the ColumnInfo for each kind of column in a parsed SQL statement. Constant columns are
 * evaluated to learn their type. Operation and formula columns are built into formulas, and their
 * result type is computed against an alias-aware evaluation context. Any other column is looked up
 * in a per-table column cache keyed by lower-case table name. The same cache map is handed to that
 * evaluation context, and allowUnresolved decides whether a column missing from a cached table
 * gets a VARCHAR placeholder instead of the cache's answer.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.InfoUtilities;
import cdata.sql.ResultDataType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.UnsignedDataTypes;

import java.sql.Types;
import java.util.Hashtable;

class ColumnInfoResolver3 extends ColumnInfoProvider
{
    private SqlStatement statement;
    private SqlTable table;
    /**
     * Column caches per table, keyed by the lower-cased valid table name; the same map is also
     * given to the evaluation context built in the constructor.
     */
    private Hashtable<String, CachedColumns> tableInfos;
    private SqlFormulaBuilder builder;
    /**
     * Resolves column references inside formulas by alias, using the statement's main table and
     * the shared column caches.
     */
    private FormulaEvaluationContext evaluationContext;
    private boolean allowUnresolved;

    public ColumnInfoResolver3(ExtendedDataConnection properties, SqlStatement statement,
        Hashtable<String, CachedColumns> tableInfos, boolean allowUnresolved)
    {
        this.statement = statement;
        this.tableInfos = tableInfos;
        this.builder = new SqlFormulaBuilder();
        this.table = statement.getTable();
        this.evaluationContext = new AliasColumnInfoResolver(properties, statement, this.table, tableInfos);
        this.allowUnresolved = allowUnresolved;
    }

    /**
     * Dispatch is by the column's runtime class, tested in this order; anything that is none of
     * the three special kinds is treated as a plain table column.
     */
    @Override
    public ColumnInfo getColumnInfo(SqlTable table, SqlColumn column) throws Exception
    {
        if (column instanceof SqlFormulaColumn)
        {
            return formulaColumnInfo((SqlFormulaColumn)column);
        }
        else if (column instanceof SqlConstantColumn)
        {
            return constantColumnInfo((SqlConstantColumn)column);
        }
        else if (column instanceof SqlOperationColumn)
        {
            return operationColumnInfo((SqlOperationColumn)column);
        }
        else
        {
            return tableColumnInfo(table, column);
        }
    }

    /**
     * The constant is evaluated only to learn its data type, from which the default column size,
     * buffer size and decimal digits are all derived.
     */
    private ColumnInfo constantColumnInfo(SqlConstantColumn column) throws Exception
    {
        SqlValue value = column.evaluate();
        int columnSize = JdbcTypes.getDefaultColumnSize(value.getDataType());
        int size = JdbcTypes.getSizeFor(value.getDataType(), columnSize);
        int decimalDigits = JdbcTypes.getDefaultDecimalDigits(value.getDataType());

        return new ColumnInfo(-1, "", "", null, null, column.getColumnName(), column
            .getAlias(), value.getDataType(), 0, columnSize, size, decimalDigits, false, false, false, true, true,
            false, false, null, null, null);
    }

    /**
     * The cast requires the builder to return a BinaryFormula for operation columns. The result
     * type is computed through the evaluation context, and an unsigned result type is reported as
     * its signed counterpart.
     */
    private ColumnInfo operationColumnInfo(SqlOperationColumn column) throws Exception
    {
        BinaryFormula binaryExpression = (BinaryFormula)builder.build(column);
        ResultDataType resultDataType = binaryExpression.getResultDataType(evaluationContext);

        return new ColumnInfo(-1, "", "", null, null, column.getColumnName(), column
            .getAlias(), UnsignedDataTypes.convertToSignedDataType(resultDataType.DataType), 0,
            resultDataType.ColumnSize, resultDataType.Precision, resultDataType.Scale, false, false, false, true,
            true, false, false, null, null, null);
    }

    /**
     * Works like operationColumnInfo, except that the built formula must be a FunctionFormula.
     */
    private ColumnInfo formulaColumnInfo(SqlFormulaColumn column) throws Exception
    {
        FunctionFormula formula = (FunctionFormula)builder.build(column);
        ResultDataType resultDataType = formula.getResultDataType(evaluationContext);

        return new ColumnInfo(-1, "", "", null, null, column.getColumnName(), column
            .getAlias(), UnsignedDataTypes.convertToSignedDataType(resultDataType.DataType), 0,
            resultDataType.ColumnSize, resultDataType.Precision, resultDataType.Scale, false, false, false, true,
            true, false, false, null, null, null);
    }

    /**
     * Returns null when the table is not cached. A column that the table does not have is refused
     * unless unresolved columns are allowed.
     */
    private ColumnInfo tableColumnInfo(SqlTable table, SqlColumn column) throws Exception
    {
        String validTableName;
        SqlTable resolvedTable;
        // Picks the table by precedence: first the column's own table alias, then the alias of the
        // table passed in, and otherwise the statement's main table.
        if (column.getTable() != null)
        {
            resolvedTable = statement.getResolvedTable(column.getTable().getAlias());
        }
        else if (table != null)
        {
            resolvedTable = statement.getResolvedTable(table.getAlias());
        }
        else
        {
            resolvedTable = this.table;
        }

        validTableName = resolvedTable.getValidName();

        // Lower-casing the name makes the lookup case-insensitive, provided the cache keys are
        // stored in lower case.
        String tableKey = validTableName.toLowerCase();
        if (this.tableInfos.containsKey(tableKey))
        {
            CachedColumns columnsCache = this.tableInfos.get(tableKey);
            String columnName = column.getColumnName();
            // The cache answers when it knows the column, or whenever unresolved columns are not
            // allowed; with allowUnresolved false, an unknown column is still fetched from the
            // cache rather than given a placeholder.
            if (columnsCache != null && (columnsCache.hasColumn(columnName) || !this.allowUnresolved))
            {
                ColumnInfo result = columnsCache.getColumn(columnName);
                // For join queries a new ColumnInfo is built from the cached values, with its own
                // flag settings and cloned extra info, instead of returning the cached object
                // itself.
                if (this.statement != null && this.statement.isJoinQuery())
                {
                    return new ColumnInfo(-1, result.getCatalogName(), result.getSchemaName(),
                    		result.getTableName(), result.getColumnName(), result.getDataType(), 0,
                        result.getColumnSize(), result.getPrecision(), result.getScale(), false, false, false, true,
                        false, false, false, result.getDescription(), result.getReference(), InfoUtilities
                            .cloneExtraInfo(result));
                }

                return result;
            }
            else if (this.allowUnresolved)
                return new ColumnInfo(-1, "", "", validTableName, columnName,
                    Types.VARCHAR, 0, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
        }

        // Reached when the table has no cache entry, or when its entry is null and unresolved
        // columns are not allowed; under allowUnresolved, a column missing from a known table
        // instead gets a VARCHAR placeholder of size 2000 naming that table.
        return null;
    }
}
