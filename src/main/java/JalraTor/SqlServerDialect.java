/*
 * Supplies SQL Server specifics to the driver loader: column type names, bracket quoting, value
 * conversion and SQL text generation. Boolean types map to integers, and DATE or TIMESTAMP values
 * are checked against the static datetime bounds. buildSql normalizes a SELECT with PredictTrue
 * and runs CriteriaRewriter over it. The rewriter swaps charindex arguments, turns boolean
 * literals into 1 or 0 and rewrites search() criteria into CONTAINS. buildSelect then emits the
 * text, switching to a ROW_NUMBER() subquery when both a limit and an offset are set.
 * buildMergeStatement builds an upsert from key column positions.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.TypeConversionException;
import cdata.sql.Dialect;
import cdata.sql.NormalizationOptionBuilder;
import cdata.sql.NormalizationOptions;
import cdata.sql.RebuildOptions;
import cdata.sql.SortOrder;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

class SqlServerDialect extends DriverLoader {

    /**
     * One Dialect shared by every instance; getDialect returns it and buildSql hands it to
     * buildSelect.
     */
    private static final Dialect dialect = new SqlServerDialect2();
    /**
     * Upper bound used by convertValue for DATE and TIMESTAMP values, set once by the static block
     * below.
     */
    public static Timestamp maxDateTime;
    /**
     * Lower bound for the same check, set by the static block to 1753-01-01 at midnight.
     */
    public static Timestamp minDateTime;
    public static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    static {
        try {
            // The pattern carries no zone, so both bounds are read in the JVM default time zone;
            // if parsing throws, the exception is swallowed and the fields stay null.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            maxDateTime = new Timestamp(simpleDateFormat.parse("9999/12/31 23:59:59").getTime());
            minDateTime = new Timestamp(simpleDateFormat.parse("1753/1/1 00:00:00").getTime());
        } catch (Exception ex) {
        }
    }

    public SqlServerDialect() {
    }

    @Override
    public Dialect getDialect() {
        return dialect;
    }

    public String getDateType() {
        return "date";
    }

    public String getDateTimeType() {
        return "datetime";
    }

    public String getFloatType() {
        return "float";
    }

    public String getBigIntType() {
        return "bigint";
    }

    protected int getMaxDecimalPrecision() {
        return 38;
    }

    public String getTimeType() {
        return "time";
    }

    public String getIntType() {
        return "int";
    }

    public String getTinyIntType() {
        return "tinyint";
    }

    public String getBitType() {
        return "bit";
    }

    public String getMaxStringType() {
        return "nvarchar(max)";
    }

    /**
     * Returns nvarchar(n) when isMax is set or the length is at most 4000, otherwise
     * nvarchar(max): 200 gives nvarchar(200), 5000 with isMax false gives nvarchar(max), and 5000
     * with isMax true gives nvarchar(5000).
     */
    public String getStringType(boolean isMax, int maxLength) {
        return (isMax || maxLength <= 4000) ? "nvarchar(" + maxLength + ")" : "nvarchar(max)";
    }

    /**
     * The leading and trailing spaces let callers append this straight after a column name.
     */
    public String getIdentityColumnDefinition() {
        return " INT IDENTITY(1,1) Primary Key ";
    }

    @Override
    public String getDriverClassName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    public boolean supportsLimitClause() {
        return false;
    }

    @Override
    public boolean supportsMerge() {
        return true;
    }

    public boolean supportsBooleanType() {
        return false;
    }

    /**
     * The pattern that quoteIdentifier passes to String.format, wrapping a name in square
     * brackets.
     */
    @Override
    public String getNameFormat() {
        return "[%s]";
    }

    @Override
    protected DriverLoader createInstance() {
        return new SqlServerDialect();
    }

    /**
     * java.sql.Types.BOOLEAN (16) maps to INTEGER (4), in line with supportsBooleanType returning
     * false; every other type code passes through unchanged.
     */
    @Override
    public int mapSqlType(int dataType) {
        switch (dataType) {
            case 16:
                return 4;
            default:
                return dataType;
        }
    }

    @Override
    public Object convertValue(Object value, int dataType) throws SQLException {
        switch (dataType) {
            case 16:
                if (value instanceof Boolean) {
                    value = ((Boolean) value).booleanValue() ? 1 : 0;
                    break;
                }
                break;
            case 91:
            case 93:
                if (value instanceof Timestamp) {
                    // Both bounds are inclusive because after and before are strict: 9999-12-31
                    // 23:59:59 passes, while one second later is rejected.
                    Timestamp timestamp = (Timestamp) value;
                    // Out-of-range timestamps give null or an exception, depending on
                    // ignoreOutOfRangeValues.
                    if (timestamp.after(maxDateTime) || timestamp.before(minDateTime)) {
                        if (ignoreOutOfRangeValues()) {
                            return null;
                        }
                        throw new TypeConversionException(ErrorFactory4.format("Value [{0}] does not fall within the expected range,", new Object[]{value.toString()}));
                    }
                }
                break;
        }
        return value;
    }

    /**
     * Names are inserted verbatim with no quoting or escaping, so callers must pass them ready to
     * use: ("a", "b") yields sp_rename a,b.
     */
    public String getRenameStatement(String origName, String newName) {
        StringBuilder q = new StringBuilder();
        q.append("sp_rename ");
        q.append(origName);
        q.append(",");
        q.append(newName);
        return q.toString();
    }

    @Override
    public String buildSql(SqlParser parser) throws Exception {
        if (parser.getStatement() != null && parser.getStatement() instanceof SqlSelectStatement) {
            NormalizationOptionBuilder builder = new NormalizationOptionBuilder();
            builder.config(NormalizationOptions.PredictTrue, true);
            parser.normalize(builder.build(), null);
            new CriteriaRewriter(this).modify(parser);
        }
        return buildSelect(parser, getRebuildOptions(), getDialect());
    }

    /**
     * Paging is rewritten only when there is a query with both a positive limit and a positive
     * offset. Otherwise, including for limit-only queries, the builder renders the statement as it
     * is.
     */
    static String buildSelect(SqlParser parser, RebuildOptions rebuildOptions, Dialect dialect) throws Exception {
        String str;
        SqlQueryStatement statement = parser.getSelect();
        SqlBuilder builder = SqlBuilder.createBuilder(dialect);
        builder.setBuildOptions(rebuildOptions);
        if (statement == null || statement.getLimit() <= 0 || statement.getOffset() <= 0) {
            return builder.build(parser.getStatement());
        }
        // ROW_NUMBER() needs an ordering, so an offset query without ORDER BY fails with error
        // 403.
        if (statement.getOrderBy().size() <= 0) {
            throw SqlErrorFactory.createException(403);
        }
        int offset = statement.getOffset();
        int limit = statement.getLimit();
        statement.setLimitExpr(new SqlValueExpression(SqlValueType.NUMBER, statement.getLimit() + offset + ""));
        statement.setLimitExpr(new SqlValueExpression(SqlValueType.NUMBER, limit + ""));
        String where = "";
        // The criteria are rendered once to test for emptiness and again for the clause, so no
        // WHERE is emitted when there is nothing to filter.
        if (!StringUtils3.isNullOrEmpty(builder.buildCriteria(statement.getCriteria()))) {
            where = " WHERE " + builder.buildCriteria(statement.getCriteria());
        }
        // paging through ROW_NUMBER() since offset needs an ordering
        str = "SELECT * FROM (";
        // With offset 20 and limit 10 the outer filter is RowNum >= 21 AND RowNum < 31, which
        // keeps rows 21 through 30 of the inner ordering; the outer SELECT * also returns the
        // RowNum column.
        str = ((((str + "SELECT ROW_NUMBER() OVER (" + buildOrderBy(statement, rebuildOptions) + ") AS RowNum, ") + builder.buildColumns(statement.getColumns()) + " ") + "FROM " + statement.getTable().getFullName() + where + ") AS RowConstrainedResult ") + "WHERE RowNum >= " + (offset + 1) + " AND RowNum < " + ((limit + offset) + 1) + " ") + "ORDER BY RowNum";
        return str;
    }

    /**
     * Joins the ORDER BY items with commas, quoting each resolved column name through the rebuild
     * options; any order other than Asc becomes DESC. Items a ascending and b descending give
     * ORDER BY a ASC ,b DESC, with each name quoted and a trailing space.
     */
    private static String buildOrderBy(SqlQueryStatement rs, RebuildOptions buildOptions) {
        String orderBy = "ORDER BY ";
        for (int i = 0; i < rs.getOrderBy().size(); i++) {
            String delimeter = ",";
            SqlOrderSpec spec = rs.getOrderBy().get(i);
            String column = buildOptions.quoteIdentifier(spec.getResolvedColumnName());
            boolean ascending = spec.getOrder() == SortOrder.Asc;
            if (i == 0) {
                delimeter = "";
            }
            orderBy = (orderBy + delimeter + column) + (ascending ? " ASC " : " DESC ");
        }
        return orderBy;
    }

    @Override
    public String buildMergeStatement(String tableName, String dataSource, List<String> columnNames, int[] keyIdx) throws Exception {
        StringBuilder updates = new StringBuilder();
        StringBuilder updateColumns = new StringBuilder();
        StringBuilder insertColumns = new StringBuilder();
        StringBuilder originalValues = new StringBuilder();
        for (int j = 0; j < columnNames.size(); j++) {
            String columnName = columnNames.get(j);
            if (insertColumns.length() > 0) {
                insertColumns.append(",");
            }
            insertColumns.append(quoteColumnName(columnName));
            boolean foundKey = false;
            for (int i = 0; i < keyIdx.length; i++) {
                if (keyIdx[i] == j) {
                    foundKey = true;
                    if (updates.length() > 0) {
                        updates.append(" AND ");
                    }
                    updates.append("A.").append(quoteColumnName(columnName)).append("=B.").append(quoteColumnName(columnName));
                }
            }
            if (!foundKey) {
                if (updateColumns.length() > 0) {
                    updateColumns.append(",");
                }
                updateColumns.append("A.").append(quoteColumnName(columnName)).append("=B.").append(quoteColumnName(columnName));
            }
            if (originalValues.length() > 0) {
                originalValues.append(",");
            }
            originalValues.append("B.").append(quoteColumnName(columnName));
        }
        // When every column is a key, updateColumns stays empty and the WHEN MATCHED clause is
        // left out, so matching rows are not changed.
        return "MERGE " + tableName + " AS A USING " + dataSource + " AS B ON (" + updates.toString() + ")" + (updateColumns.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateColumns.toString() : "") + " WHEN NOT MATCHED THEN INSERT (" + insertColumns.toString() + ") VALUES (" + originalValues.toString() + ");";
    }

    @Override
    public String getVersion() throws Exception {
        // Returns a fixed string; no server is queried.
        return "10.0.0";
    }

    @Override
    public String quoteIdentifier(String name) {
        // 93 is ']'
        if (!StringUtils3.isNullOrEmpty(name) && name.indexOf(93) != -1) {
            name = StringUtils3.replace(name, "]", "]]");
        }
        return String.format(getNameFormat(), new Object[]{name});
    }

    /**
     * Tree modifier run by buildSql; it keeps the dialect so that literal rewriting can reuse
     * mapSqlType and convertValue.
     */
    class CriteriaRewriter extends SqlModifier {
        private DriverLoader dialect;

        public CriteriaRewriter(DriverLoader dialect) {
            this.dialect = dialect;
        }

        @Override
        protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
            if (column instanceof SqlFormulaColumn) {
                SqlFormulaColumn fc = (SqlFormulaColumn) column;
                if (StringUtils3.equalsIgnoreCase(fc.getColumnName(), "charindex")) {
                    SqlCollection parameters = fc.getParameters();
                    SqlExpression firstExp = (SqlExpression) parameters.get(0);
                    parameters.set(0, (SqlExpression) parameters.get(1));
                    parameters.set(1, firstExp);
                    return new SqlFormulaColumn(fc.getColumnName(), fc.getAlias(), parameters);
                }
            }
            return column;
        }

        @Override
        protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
            SqlConditionNode sqlConditionNode = null;
            if (condition instanceof SqlCriteria) {
                sqlConditionNode = rewriteCriteria((SqlCriteria) condition);
            }
            if (sqlConditionNode == null || sqlConditionNode == condition) {
                return super.modifyCondition(condition);
            }
            return sqlConditionNode;
        }

        @Override
        protected SqlExpression modifyExpression(SqlExpression expr) throws Exception {
            if (expr instanceof SqlValueExpression) {
                SqlValueExpression valueExpression = (SqlValueExpression) expr;
                if (valueExpression.isEvaluatable() && !valueExpression.isParameter()) {
                    Object newValue = null;
                    SqlValue value = valueExpression.evaluate();
                    int type = this.dialect.mapSqlType(value.getDataType());
                    if (type == 4 && value.getDataType() == 16) {
                        newValue = value.getValueAsBool(false);
                        newValue = this.dialect.convertValue(newValue, value.getDataType());
                        return new SqlValueExpression(new SqlValue(type, newValue, null));
                    }
                }
            }
            return super.modifyExpression(expr);
        }

        /**
         * Renames search() to CONTAINS, keeping the alias and OVER clause and regrouping the
         * arguments; any other function yields null, which rewriteCriteria reads as meaning no
         * search was found.
         */
        private SqlFormulaColumn rewriteSearch(SqlFormulaColumn fc) {
            if (StringUtils3.equalsIgnoreCase(fc.getColumnName(), "search")) {
                return fc.hasAlias() ? new SqlFormulaColumn("CONTAINS", fc.getAlias(), wrapSearchArgs(fc.getParameters()), fc.getOverClause()) : new SqlFormulaColumn("CONTAINS", wrapSearchArgs(fc.getParameters()), fc.getOverClause());
            } else {
                return null;
            }
        }

        // groups all but the last argument into one expression list
        private SqlCollection<SqlExpression> wrapSearchArgs(SqlCollection<SqlExpression> args) {
            // Null or at most two arguments pass through unchanged.
            if (args == null || args.size() <= 2) {
                return args;
            }
            // For search(a, b, 'x') the result holds two arguments: a list of a and b, then 'x'.
            int size = args.size();
            SqlExpression[] newArgs = new SqlExpression[(size - 1)];
            for (int i = 0; i < size - 1; i++) {
                newArgs[i] = args.get(i);
            }
            SqlCollection<SqlExpression> output = new SqlCollection();
            output.add(new SqlExpressionList(newArgs));
            output.add(args.get(size - 1));
            return output;
        }

        /**
         * A search() on either side becomes CONTAINS. When the other side is a boolean literal,
         * the custom operator becomes PREDICT TRUE, and a false literal sets reverseMatch so the
         * result is wrapped in NOT. search(c, 'x') = FALSE thus becomes NOT over CONTAINS(c, 'x')
         * = FALSE.
         */
        private SqlConditionNode rewriteCriteria(SqlCriteria criteria) throws Exception {
            boolean leftSearch = false;
            boolean rightSearch = false;
            SqlConditionNode whereCondition = null;
            SqlCriteria sqlCriteria = criteria;
            SqlExpression right = sqlCriteria.getRight();
            SqlExpression left = sqlCriteria.getLeft();
            boolean reverseMatch = false;
            String mode = sqlCriteria.getCustomOp();
            if (right instanceof SqlFormulaColumn) {
                SqlFormulaColumn searchColumn = rewriteSearch((SqlFormulaColumn) right);
                rightSearch = searchColumn != null;
                if (rightSearch && (left instanceof SqlValueExpression)) {
                    SqlValue boolValue = left.evaluate();
                    if (boolValue.getValueType() == SqlValueType.BOOLEAN) {
                        reverseMatch = !boolValue.getValueAsBool(false);
                        mode = "PREDICT TRUE";
                    }
                }
                // right becomes null when the formula is not search, which is why the branches
                // below fall back to the original sides.
                right = searchColumn;
            }
            if (left instanceof SqlFormulaColumn) {
                SqlFormulaColumn searchColumn = rewriteSearch((SqlFormulaColumn) left);
                leftSearch = searchColumn != null;
                if (leftSearch && (right instanceof SqlValueExpression)) {
                    SqlValue boolValue = right.evaluate();
                    if (boolValue.getValueType() == SqlValueType.BOOLEAN) {
                        reverseMatch = !boolValue.getValueAsBool(false);
                        mode = "PREDICT TRUE";
                    }
                }
                left = searchColumn;
            }
            if (rightSearch && leftSearch) {
                whereCondition = new SqlCriteria(left, sqlCriteria.getOperator(), mode, right, sqlCriteria.getEscape());
            } else if (rightSearch) {
                // The original left is used because left may have been set to null when it held a
                // non-search formula.
                whereCondition = new SqlCriteria(sqlCriteria.getLeft(), sqlCriteria.getOperator(), mode, right, sqlCriteria.getEscape());
            } else if (leftSearch) {
                // The original right is used for the same reason, since right may be null after a
                // non-search formula.
                whereCondition = new SqlCriteria(left, sqlCriteria.getOperator(), mode, sqlCriteria.getRight(), sqlCriteria.getEscape());
            }
            if (reverseMatch && whereCondition != null) {
                return new SqlConditionNot(whereCondition);
            }
            if (reverseMatch) {
                return new SqlConditionNot(criteria);
            }
            if (whereCondition != null) {
                return whereCondition;
            }
            // Returning the same instance tells modifyCondition that nothing changed.
            return criteria;
        }
    }
}
