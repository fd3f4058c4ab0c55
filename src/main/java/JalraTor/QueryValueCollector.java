/*
 * Builds a table of column names to string values from a parsed SQL insert, upsert, update or
 * delete and its parameter collection. collectValues resets the per-call state and picks a course
 * of action from the statement type. collectStatement then takes values from the statement's
 * column list and its WHERE criteria. collectColumnValue resolves each value from a parameter, a
 * value list or a literal, normalizing numbers and dates by column metadata, and putValue decides
 * the final key and merges repeated assignments. The private methods read the parser field, so
 * collectValues must run before any of them.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

public class QueryValueCollector {

    // The connection
    private ConnectionContext connection;

    // The parsed query
    private SqlParser parser;

    /**
     * Suffix for keys generated under UseMappedInput; reset to 1 by each collectValues and
     * advanced once per stored value.
     */
    private int mappedCounter;

    /**
     * Result table of the current call; collectValues replaces it with a fresh instance and
     * returns that instance to the caller.
     */
    private Hashtable values = new Hashtable();
    /**
     * Column metadata keyed by table name. getTableCache loads it on first use and it is kept for
     * the life of this collector; collectValues does not reset it.
     */
    private Hashtable<String, CachedColumns> tableCache;

    /**
     * When true, a column whose metadata has no non-empty "info:value" extra info contributes
     * nothing.
     */
    private boolean skipEmpty = false;

    //Constructors
    public QueryValueCollector(ConnectionContext con) {
        connection = con;
    }

    public void setSkipEmpty(boolean b) {
        skipEmpty = b;
    }

    //Public interface

    public Hashtable collectValues(SQLQuery query, QueryParameterCollection parms) throws Exception {
        parser = query.getQuery();
        // The parser is kept in a field because collectColumnValue and getTableCache read the
        // statement from it.
        mappedCounter = 1;
        values = new Hashtable();

        // 1 = insert/upsert, 2 = update, 3 = delete, 4 = get deleted
        int courseOfAction = 0;

        // command type 4 is a stored procedure call
        if (query.getCommandType() == 4 || parser.IsStoredProcedure()) {
            // Stored procedure calls, whether flagged by command type 4 or by the parser, yield an
            // empty table.
            return values;
        } else {
            // An unparsed statement is rejected unless the connection is in pass-through mode and
            // ParseSql is false (it defaults to true). Only in that case does processing continue,
            // with course of action 0.
            if (parser.getStatementType() == StatementType.UNPARSED &&
                    (!connection.isPassThrough() || DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.ParseSql, true))) {
                throw ErrorFactory4.createException("ConnectionException",
                        "Invalid statement for the command type specified.", new Object[0]);
            }

            // Other statement types keep course of action 0, which skips the column list but still
            // collects criteria values.
            if (parser.getStatementType() == StatementType.UPDATE) {
                courseOfAction = 2;
            } else if (parser.getStatementType() == StatementType.INSERT || parser.getStatementType() == StatementType.UPSERT) {
                courseOfAction = 1;
            } else if (parser.getStatementType() == StatementType.DELETE) {
                courseOfAction = 3;
            } else if (parser.getStatementType() == StatementType.GETDELETED) {
                courseOfAction = 4;
            }

            if (parser.getStatement() != null) {
                collectStatement(values, parser.getStatement(), parms, courseOfAction);
            }
        }
        return values;
    }


    //Private Interface
    private void collectStatement(Hashtable values, SqlStatement stmt, QueryParameterCollection parms, int courseOfAction) throws Exception {
        // Any INSERT, UPDATE or DELETE that carries a sub-select contributes no values at all,
        // neither columns nor criteria.
        boolean hasSubSelect = (stmt instanceof SqlInsertStatement) && (((SqlInsertStatement) stmt).getSelect() != null);

        hasSubSelect = hasSubSelect || ((stmt instanceof SqlUpdateStatement) && (((SqlUpdateStatement) stmt).getSelect() != null));
        hasSubSelect = hasSubSelect || ((stmt instanceof SqlDeleteStatement) && (((SqlDeleteStatement) stmt).getSelect() != null));

        if (!hasSubSelect) {
            if (stmt.getColumns() != null) {
                CachedColumns info = null;
                if (courseOfAction != 0) {
                    for (SqlColumn column : stmt.getColumns()) {
                        // Only updates are checked, and only with FlexibleSchema off. Each
                        // assigned column must exist and be writable, or an exception aborts
                        // collection.
                        if (courseOfAction == 2 && !DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.FlexibleSchema, false)) {
                            // Metadata is fetched once, on the first column, and reused for the
                            // rest.
                            if (info == null) {
                                SqlTable table = stmt.getTable();
                                info = connection.getColumnInfoList(table.getCatalog(), table.getSchema(), table.getName(), false, true);
                            }

                            validateColumnWritable(connection, column, info);
                        }

                        if (column instanceof SqlGeneralColumn) {
                            // Column assignments pass override true, so a repeated literal
                            // assignment to the same key is merged into a List by putValue.
                            collectColumnValue(values, (SqlGeneralColumn) column, null, parms, true);
                        }
                    }
                }
            }

            if (stmt.getCriteria() != null) {
                // Loose evaluation collects every column comparison under any operator and through
                // AND, OR or NOT. The default walk keeps only equalities joined by AND.
                boolean looseEval = connection.getBooleanOption("EnableLooseCriteriaEvaluation", false);

                if (looseEval) {
                    collectExpression(values, stmt.getCriteria(), parms);
                } else {
                    collectAndCriteria(values, stmt.getCriteria(), parms);
                }
            }
        }
    }

    /**
     * Recurses through NOT and binary conditions. A NOT is descended into as is, so NOT a = 1
     * still yields a = 1. Criteria whose left side is not a plain column are ignored.
     */
    private void collectExpression(Hashtable values, SqlExpression exp, QueryParameterCollection parms) throws Exception {
        if (exp instanceof SqlConditionNot) {
            collectExpression(values, ((SqlConditionNot) exp).getCondition(), parms);
        } else if (exp instanceof SqlCriteria) {
            if (((SqlCriteria) exp).getLeft() instanceof SqlGeneralColumn) {
                // Override false: putValue replaces an existing key rather than merging into it.
                collectColumnValue(values, (SqlGeneralColumn) ((SqlCriteria) exp).getLeft(), ((SqlCriteria) exp).getRight(), parms, false);
            }
        } else if (exp instanceof SqlCondition) {
            collectExpression(values, ((SqlCondition) exp).getLeft(), parms);
            collectExpression(values, ((SqlCondition) exp).getRight(), parms);
        }
    }

    // Collects equality criteria joined by AND; any other logical operator discards all collected values.
    private boolean collectAndCriteria(Hashtable values, SqlExpression exp, QueryParameterCollection parms) throws Exception {
        // Non-equality comparisons are skipped without ending the walk.
        if (exp instanceof SqlCriteria) {
            SqlCriteria criteria = (SqlCriteria) exp;
            if (criteria.getOperator() == ComparisonType.EQUAL) {
                if (criteria.getLeft() instanceof SqlGeneralColumn) {
                    collectColumnValue(values, (SqlGeneralColumn) ((SqlCriteria) exp).getLeft(), ((SqlCriteria) exp).getRight(), parms, false);
                }
            }
        } else if (exp instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) exp;
            // Example: a = 1 AND (b = 2 OR c = 3) collects a, then meets the OR. It clears the
            // whole table, including values already taken from the column list, and returns false
            // so the walk stops; the caller ignores the result.
            if (cond.getLogicOp() != SqlLogicalOperator.And) {
                values.clear();
                return false;
            }
            if (!collectAndCriteria(values, cond.getLeft(), parms)) {
                return false;
            }
            if (!collectAndCriteria(values, cond.getRight(), parms)) {
                return false;
            }
        }
        return true;
    }

    private void collectColumnValue(
            Hashtable values, SqlGeneralColumn column,
            SqlExpression valueExp, QueryParameterCollection parms, boolean override) throws Exception {

        // The statement's table name, lower-cased, is the fallback key for metadata and the table
        // used for the internal-name lookup.
        String tableName = parser.getStatement().getTableName().toLowerCase();
        String name = column.getColumnName();

        String value = null;

        if (valueExp == null) {
            valueExp = column.getValueExpr();
        }

        // With UseInternalName, a column whose hash-stripped name is in the metadata, with a
        // non-empty internalcolumnname extra info, is stored under that internal name instead.
        if (DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.UseInternalName)) {
            CachedColumns info = connection.getColumnInfoList(null, null, tableName, false, true);
            String placeholderName = stripHashSuffix(name);
            if (info.hasColumn(placeholderName)) {
                String internalName = info.getExtraInfo(placeholderName, "internalcolumnname");
                if (internalName != null && internalName.length() > 0) {
                    name = internalName;
                }
            }
        }

        DataTypeConverter stringConverter = null;
        DataTypeConverter objectConverter = null;
        stringConverter = connection.getStringConverter();
        objectConverter = connection.getObjectConverter();
        Object converted = null;

        CachedColumns list = null;
        // A column qualified with a table uses that table's metadata; otherwise the statement's
        // table is used.
        if (column.getTable() != null) {
            list = getTableCache().get(column.getTable().getValidName());
        } else {
            list = getTableCache().get(tableName);
        }

        // Columns without metadata are treated as VARCHAR of length 2000, which bypasses the
        // number and date conversions below.
        ColumnInfo columnInfo = new ColumnInfo(column.getColumnName(), Types.VARCHAR, 2000);
        if (list != null && list.hasColumn(column.getColumnName())) {
            columnInfo = list.getColumn(column.getColumnName());
        }

        if (skipEmpty && StringUtils3.isNullOrEmpty(columnInfo.getExtraInfo("info:value"))) {
            return;
        }

        // A parameter value is taken only when the parameter exists, is non-null and nothing is
        // yet stored under the column's plain name; otherwise nothing is stored.
        if (SqlParser.isParameter(valueExp)) {
            QueryParameter p = findParameter(parms, ((SqlValueExpression) valueExp).getParameterName());
            if (p != null && p.getOriginalValue() != null && !values.containsKey(column.getColumnName())) {
                if (p.getOriginalValue() instanceof String) {
                    // String values for numeric and date columns are normalized through the converters
                    if (Types.DECIMAL == columnInfo.getDataType() || Types.DOUBLE == columnInfo.getDataType() || Types.FLOAT == columnInfo.getDataType() ||
                            Types.TIMESTAMP == columnInfo.getDataType() || Types.DATE == columnInfo.getDataType()) {
                        converted = objectConverter.convertToObject((String) p.getOriginalValue(), columnInfo.getDataType(), columnInfo.getScale());
                        value = stringConverter.convertToString(converted);
                    } else {
                        value = (String) p.getOriginalValue();
                    }
                } else {
                    // Non-string parameter values go straight through the connection's string
                    // converter, whatever the column type.
                    value = stringConverter.convertToString(p.getOriginalValue());
                }
            }
            if (value != null) {
                putValue(values, name, value, override);
            }
        } else if (valueExp instanceof SqlExpressionList) {
            // Value lists, as in IN (...), are joined with commas inside parentheses. String and
            // datetime items are wrapped in single quotes, so the literals 'a' and 'b' give
            // "('a','b')".
            StringBuilder buffer = new StringBuilder();

            for (SqlExpression sval : ((SqlExpressionList) valueExp).getExprList()) {
                if (buffer.length() > 0) {
                    buffer.append(",");
                }

                SqlValueType currentType = SqlValueType.UNKNOWN;
                String t = "";
                if (SqlParser.isParameter(sval)) {
                    QueryParameter p = findParameter(parms, ((SqlValueExpression) sval).getParameterName());
                    if (p != null && p.getOriginalValue() != null && !values.containsKey(column.getColumnName())) {
                        currentType = SqlValue.valueTypeOf(columnInfo.getDataType());
                        if (p.getOriginalValue() instanceof String) {
                            // String values for numeric and date columns are normalized through the converters
                            if (Types.DECIMAL == columnInfo.getDataType() || Types.DOUBLE == columnInfo.getDataType() || Types.FLOAT == columnInfo.getDataType() ||
                                    Types.TIMESTAMP == columnInfo.getDataType() || Types.DATE == columnInfo.getDataType()) {
                                converted = objectConverter.convertToObject((String) p.getOriginalValue(), columnInfo.getDataType(), columnInfo.getScale());
                                t = stringConverter.convertToString(converted);
                            } else {
                                t = (String) p.getOriginalValue();
                            }
                        } else {
                            t = stringConverter.convertToString(p.getOriginalValue());
                        }
                    }
                } else {
                    SqlValue val = sval.evaluate();
                    currentType = val.getValueType();
                    t = val.getValueAsString("");
                    // Numeric literals are first converted to the column's type and scale with the
                    // default converter, then formatted by the connection's string converter.
                    if (SqlValueType.NUMBER == currentType) {
                        converted = DataTypeConverter.defaultInstance.convertToObject(t, columnInfo.getDataType(), columnInfo.getScale());
                        t = stringConverter.convertToString(converted);
                    }
                }
                if (currentType == SqlValueType.STRING || currentType == SqlValueType.DATETIME) {
                    buffer.append("'").append(t).append("'");
                } else {
                    buffer.append(t);
                }
            }

            value = ("(" + buffer.toString() + ")");
            putValue(values, name, value, override);
        } else if (valueExp instanceof SqlValueExpression) {
            SqlValue val = (valueExp == null) ? null : valueExp.evaluate();
            // A NULL literal stores nothing, leaving any earlier value for the key in place.
            if (val == null || val.getValueType() == SqlValueType.NULL) {
                return;
            } else {
                // For numeric columns, NUMBER literals use the default converter and other
                // literals, such as quoted text, use the connection's converter. In both cases the
                // result is formatted by the connection's string converter.
                if (Types.DECIMAL == columnInfo.getDataType() || Types.DOUBLE == columnInfo.getDataType() || Types.FLOAT == columnInfo.getDataType()) {
                    if (val.getValueType() == SqlValueType.NUMBER) {
                        converted = DataTypeConverter.defaultInstance.convertToObject(val.getValueAsString(null), columnInfo.getDataType(), columnInfo.getScale());
                    } else {
                        converted = objectConverter.convertToObject(val.getValueAsString(null), columnInfo.getDataType(), columnInfo.getScale());
                    }

                    value = stringConverter.convertToString(converted);
                } else {
                    // Date and timestamp literals are parsed into objects and reformatted, so the
                    // stored text follows the connection's string converter.
                    if (Types.TIMESTAMP == columnInfo.getDataType() || Types.DATE == columnInfo.getDataType()) {
                        String raw = val.getValueAsString(null);
                        try {
                            converted = objectConverter.convertToObject(raw, columnInfo.getDataType(), columnInfo.getScale());
                        } catch (ConnectorException ce) {
                            // Unparsable date values are kept as text when date literals are supported
                            if (!connection.getBooleanOption(DbOptions.SupportsDateLiterals, false)) {
                                throw ce;
                            } else {
                                converted = raw;
                            }
                        }
                        value = stringConverter.convertToString(converted);
                    } else {
                        // All other column types keep the literal's own text.
                        value = val.getValueAsString(null);
                    }
                }
            }
            if (value != null) {
                putValue(values, name, value, override);
            }
        }
    }

    private Hashtable<String, CachedColumns> getTableCache() {
        // If loading fails, the empty table is kept, so every lookup misses and columns fall back
        // to the default VARCHAR info.
        if (tableCache == null) {
            tableCache = new Hashtable<String, CachedColumns>();
            if (parser.getStatement() != null) {
                try {
                    tableCache = connection.getCachedColumns(parser.getStatement());
                } catch (Exception ignore) {
                }
            }
        }

        return tableCache;
    }

    private static void validateColumnWritable(ConnectionContext connection, SqlColumn column, CachedColumns columnInfoList) throws Exception {
        // Column names are checked as written in the statement, before any internal-name or
        // hash-suffix mapping.
        if (!columnInfoList.hasColumn(column.getColumnName())) {
            throw ErrorFactory4.createException("ColumnDoesNotExistException",
                    "The column [{0}] does not exist", new Object[]{column.getColumnName()});
        }

        // Read-only columns are allowed only when the connection option
        // allowreadonlycolumnsinupdate is true.
        if (!connection.getBooleanOption("allowreadonlycolumnsinupdate", false) &&
                columnInfoList.isReadonly(column.getColumnName())) {
            throw ErrorFactory4.createException("ReadOnlyException",
                    "Column [{0}] could not be updated. This column is read-only.", new Object[]{column.getColumnName()});
        }
    }

    private static QueryParameter findParameter(QueryParameterCollection parms, String paramName) {
        return CriteriaUtil.findParameter(parms, paramName);
    }

    /**
     * Keeps the text before the first '#': "amount#2" gives "amount" and "a#b#c" gives "a". When
     * the name starts with '#', the '#' is replaced with '_' instead, so "#id" gives "_id". Names
     * without '#' are returned unchanged.
     */
    private static String stripHashSuffix(String value) {
        if (value.contains("#")) {
            String prefix = value.substring(0, value.indexOf('#'));
            if (StringUtils3.isNullOrEmpty(prefix)) {
                prefix = StringUtils3.replace(value, "#", "_");
            }
            return prefix;
        }

        return value;
    }

    private void putValue(Hashtable values, String name, String value, boolean override) {
        // FlexibleSchema keeps the full name. Otherwise the hash suffix is dropped, so "qty#1" and
        // "qty#2" share the key "qty".
        String mappedName = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.FlexibleSchema) ? name : stripHashSuffix(name);
        // With UseMappedInput each stored value gets its own key. The first becomes "mappedname1",
        // with "map:mappedname1" holding the real name, and the next becomes "mappedname2", so
        // repeated names do not merge.
        if (DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.UseMappedInput)) {
            values.put("map:mappedname" + mappedCounter, mappedName);
            mappedName = "mappedname" + mappedCounter++;
        }
        // With override, an existing key turns into a List: storing "x" then "y" gives [x, y], and
        // a third value is appended. Without override, the new value replaces the old one.
        if (values.containsKey(mappedName) && override) {
            Object currVal = values.get(mappedName);
            if (currVal instanceof java.util.List) {
                ((java.util.List) currVal).add(value);
            } else {
                String tString = (String) currVal;
                values.remove(mappedName);
                java.util.List vals = new ArrayList();
                vals.add(tString);
                vals.add(value);
                values.put(mappedName, vals);
            }
        } else {
            values.put(mappedName, value);
        }
    }
}
