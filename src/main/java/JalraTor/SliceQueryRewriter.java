/*
 * Rewrites a single SELECT with too many columns into narrower slices that are joined back
 * together. createStatement splits the column list into groups of the compound statement's size
 * and turns each group into a copy of the original select limited to those columns. The copies are
 * chained with INNER joins on the primary keys of every flat table, which collectPrimaryKeys
 * gathers. mapColumnsToTable makes each slice select those keys, adding aliased key columns where
 * missing and recording them as the outer statement's extra columns. createStatement returns null
 * when the statement is not a one-select compound or needs no slicing.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IFunctionResolver;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class SliceQueryRewriter extends SqlTableQueryBase {
    private ExpressionContext connectionContext;
    private boolean mergeEnabled = false;
    private static final String PK_ALIAS_PREFIX = "VSPK";
    private static final String SLICE_ALIAS_PREFIX = "VST_";
    public static final String TEST_MERGE_JOINING = "emTestMergeJoining";
    public static final String DISABLE_MERGE_OPTIMIZATION = "DisableMergeOptimization";

    public SliceQueryRewriter(QueryRequest request, IFunctionResolver resolver, ExpressionContext context) {
        super(request, resolver);
        this.connectionContext = context;
    }

    private String sliceAlias(int index) {
        // The alias comes from QueryRewriter.nextAlias for the VST_ prefix, with the index of the
        // slice's first column appended.
        return QueryRewriter.nextAlias(SLICE_ALIAS_PREFIX) + index;
    }

    private void collectPrimaryKeys(SqlTable table, SqlCollection<SqlColumn> columns, ExpressionContext context) throws Exception {
        // Only flat tables contribute keys, and each must have at least one. Join and nested-join
        // tables are then visited recursively, so keys come out in depth-first order.
        if (StringUtils2.isFlatTable(table)) {
            ColumnInfo[] columnInfos = context.getConnection().getColumns(table.getCatalog(), table.getSchema(), table.getName());
            int found = 0;
            for (ColumnInfo info : columnInfos) {
                if (info.getIsKey()) {
                    columns.add(new SqlGeneralColumn(table, info.getColumnName()));
                    found = 1;
                }
            }
            // Slices are rejoined on these key columns, so a flat table without a key stops the
            // rewrite.
            if (found == 0) {
                throw new Exception("Primary key not found in '" + table.getName() + "' in order to calculate a self-join query.");
            }
        }
        if (table.hasJoin()) {
            collectPrimaryKeys(table.getJoin().getTable(), columns, context);
        }
        if (table.isNestedJoinTable()) {
            collectPrimaryKeys(table.getNestedJoin(), columns, context);
        }
    }

    private SqlCollection<SqlColumn> collectPrimaryKeysForTables(SqlCollection<SqlTable> tables, SqlCollection<SqlColumn> columns, ExpressionContext context) throws Exception {
        // Appends into the caller's collection and returns that same collection, visiting the
        // tables in listed order.
        for (SqlTable table : tables) {
            collectPrimaryKeys(table, columns, context);
        }
        return columns;
    }

    private SqlCollection<SqlColumn> mapColumnsToTable(SqlCollection<SqlColumn> columns, String alias, SqlCollection<SqlColumn> targetColumns, SqlCollection<SqlColumn> addedColumns) {
        // Maps each distinct source table to a table named by the slice alias, so every key is
        // re-addressed through that slice.
        Hashtable hashtable = new Hashtable();
        SqlCollection result = new SqlCollection();
        for (SqlColumn column : columns) {
            SqlTable table = column.getTable();
            SqlTable aliasTable = (SqlTable) hashtable.get(table);
            if (aliasTable == null) {
                aliasTable = SqlTable.createBuilder(alias).build();
                hashtable.put(table, aliasTable);
            }
            SqlColumn match = null;
            for (SqlColumn candidate : targetColumns) {
                // A target matches when its name equals the key's name (compared through
                // StringUtils2.equalsIgnoreCase) and either both tables have equal aliases or both
                // tables are null. A table on only one side never matches.
                if (!(candidate instanceof SqlGeneralColumn) || !StringUtils2.equalsIgnoreCase(candidate.getColumnName(), column.getColumnName())) {
                    continue;
                }
                SqlTable candidateTable = candidate.getTable();
                SqlTable columnTable = column.getTable();
                if (candidateTable != null && columnTable != null && StringUtils2.equalsIgnoreCase(candidateTable.getAlias(), columnTable.getAlias())) {
                    match = candidate;
                    break;
                }
                if (candidateTable == null && columnTable == null) {
                    match = candidate;
                    break;
                }
            }
            // When nothing matches, a new column for the key with a fresh VSPK alias is appended
            // to the slice's columns and to addedColumns, so the slice selects it under a name the
            // join can reference.
            if (match == null) {
                match = new SqlGeneralColumn(table, column.getColumnName(), QueryRewriter.nextAlias(PK_ALIAS_PREFIX));
                targetColumns.add(match);
                addedColumns.add(match);
            }
            // The result holds one column per input key in the same order, which lets
            // createStatement pair the keys of adjacent slices by position.
            result.add(new SqlGeneralColumn(aliasTable, match.getAlias()));
        }
        return result;
    }

    @Override
    protected SqlQueryStatement createStatement(QueryRequest request) throws Exception {
        SqlStatement statement = request.getQuery().getQuery().getStatement();
        // Only a compound statement wrapping exactly one SELECT is sliced; anything else yields
        // null.
        if (!(statement instanceof CompoundStatement)) {
            return null;
        }
        List list = ((CompoundStatement) statement).getStatements();
        if (list == null || list.size() != 1 || !(list.get(0) instanceof SqlSelectStatement)) {
            return null;
        }
        SqlSelectStatement statement1 = (SqlSelectStatement) list.get(0);
        SqlCollection columns = statement1.getColumns();
        // The number of columns per slice.
        int size = ((CompoundStatement) statement).getSize();
        boolean pooling = connectionContext.getContext().isPoolingEnabled();
        // With pooling enabled, no condition is taken and each slice's limit is cleared later.
        SqlExpression condition = pooling ? null : request.getCondition(statement1.getTable());
        SqlExpression limitExpr = statement1.getLimitExpr();
        Hashtable hashtable = new Hashtable();
        List groups = new ArrayList();
        List aliases = new ArrayList();
        SqlCollection group = new SqlCollection();
        groups.add(group);
        String alias = sliceAlias(0);
        aliases.add(alias);
        int i = 0;
        // Trace with 5 columns and size 2: c0 and c1 fill group 0, group 1 opens at i=2 with
        // suffix 2, and group 2 opens at i=4 with suffix 4. That gives [c0,c1],[c2,c3],[c4]. A new
        // group opens only while columns remain, so no group is left empty.
        while (i < columns.size()) {
            SqlColumn column = (SqlColumn) columns.get(i);
            String currentAlias = alias;
            Object placeholder = null;
            SqlTable table = column.getTable();
            // A column without a table is taken to belong to the statement's main table.
            if (table == null) {
                table = statement1.getTable();
            }
            String tableAlias = table.getAlias();
            hashtable.put(currentAlias + tableAlias, tableAlias);
            group.add(column);
            if (i + 1 != columns.size()) {
                if (group.size() == size) {
                    group = new SqlCollection();
                    groups.add(group);
                    alias = sliceAlias(i + 1);
                    aliases.add(alias);
                }
                i++;
                continue;
            }
            // Reached on the last column, where a single group means every column fits in one
            // slice. A size of zero or less never equals a filled group's size, so it also ends up
            // here.
            if (groups.size() == 1) {
                Logging.tracerFor(request).traceMessageLevel("Slicing is not required", TraceLevel.WARNING);
                return null;
            }
            break;
        }
        // Keys of every table in the statement, in collection order; each slice must select them
        // so the slices can be joined.
        SqlCollection targetColumns = collectPrimaryKeysForTables(statement1.getTables(), new SqlCollection(), connectionContext);
        SqlTable table = null;
        SqlCollection previousKeys = null;
        SqlSelectStatement wrapper = new SqlSelectStatement(statement1.getDialectProcessor());
        SqlCollection wildcards = new SqlCollection();
        wildcards.add(new SqlWildcardColumn());
        wrapper.setColumns(wildcards);
        // The outer statement is SELECT * over the chained slices, and its extra columns collect
        // the key columns added to slices.
        AliasedSelectStatement outer = new AliasedSelectStatement(wrapper, false, AliasedSelectStatement.FetchMode.None);
        // Slices are processed from last to first. The last slice becomes the base nested-query
        // table, and each earlier slice becomes a new table INNER-joined to the accumulated one,
        // so the finished chain starts at slice 0.
        for (int groupIndex = groups.size() - 1; groupIndex >= 0; groupIndex--) {
            SqlCollection groupColumns = (SqlCollection) groups.get(groupIndex);
            String groupAlias = (String) aliases.get(groupIndex);
            // Each slice starts from a clone of the original select and keeps only its group's
            // columns.
            SqlSelectStatement clone = (SqlSelectStatement) statement1.clone();
            if (pooling) {
                clone.setLimitExpr(null);
            }
            SqlSelectStatement inner = new AliasedSelectStatement(clone, false, AliasedSelectStatement.FetchMode.None);
            inner.setColumns(groupColumns);
            if (condition != null) {
                // With a condition, the slice is wrapped as a NESTED_QUERY subquery that carries
                // it.
                inner = QueryRewriter.wrapAsSubQuery(inner, "NESTED_QUERY", condition);
            }
            if (groupIndex != groups.size() - 1) {
                SqlCollection keys = mapColumnsToTable(targetColumns, groupAlias, groupColumns, outer.getExtraColumns());
                SqlConditionNode node = null;
                // Pairs this slice's keys with the keys of the slice to its right, by position;
                // both lists come from the same targetColumns in the same order, so their counts
                // match. A single key gives one equality, and further keys are chained with And,
                // newest criterion first.
                for (int keyIndex = 0; keyIndex < previousKeys.size(); keyIndex++) {
                    SqlColumn column = (SqlColumn) previousKeys.get(keyIndex);
                    SqlColumn keyColumn = (SqlColumn) keys.get(keyIndex);
                    SqlCriteria criteria = new SqlCriteria(keyColumn, ComparisonType.EQUAL, column);
                    if (keyIndex == 0) {
                        node = criteria;
                        if (previousKeys.size() == 1) {
                            break;
                        }
                    } else {
                        node = new SqlCondition(criteria, SqlLogicalOperator.And, node);
                    }
                }
                // table still holds the accumulated chain built in earlier iterations, which
                // becomes this join's target.
                SqlJoin join = new SqlJoin(JoinType.INNER, table, node);
                table = SqlTable.createBuilder(null, null, "NESTED_QUERY").setAlias(groupAlias).setJoin(join).setNestedJoin(null).setQuery(inner).setTableValueFunction(null).setCrossApply(null).setPivot(null).build();
                previousKeys = keys;
                continue;
            }
            // The first iteration handles the last slice: there is nothing to join yet, so only
            // its key references are kept for the next slice.
            previousKeys = mapColumnsToTable(targetColumns, groupAlias, groupColumns, outer.getExtraColumns());
            table = SqlTable.createNestedQueryBuilder(inner).setAlias(groupAlias).build();
        }
        outer.setTable(table);
        if (condition != null) {
            outer.setLimitExpr((SqlExpression) condition.clone());
        } else if (limitExpr != null) {
            outer.setLimitExpr((SqlExpression) limitExpr.clone());
        }
        return outer;
    }

    @Override
    protected MockQueryExecutor executeQuery(QueryContext context, QueryRequest request, boolean flag) throws Exception {
        // The caller's flag is replaced by mergeEnabled, which this class sets only at its
        // declaration, so false is always passed.
        return super.executeQuery(context, request, mergeEnabled);
    }

    @Override
    protected void onStatementCreated(QueryRequest request, LimitSettings limits) {
        // Join aliases are registered only when the DisableMergeOptimization connection property
        // is not true, the limits allow merging and a parsed query exists.
        if (!((ExtendedDataConnection) request.getConnection()).getBooleanProperty(DISABLE_MERGE_OPTIMIZATION, false) && !limits.isMergeDisabled() && request.getQuery() != null && request.getQuery().getQuery() != null) {
            SqlQueryStatement select = request.getQuery().getQuery().getSelect();
            if (select instanceof AliasedSelectStatement) {
                for (SqlJoin join : select.getJoins()) {
                    ((AliasedSelectStatement) select).addAlias(join.getTable());
                }
            }
        }
    }
}
