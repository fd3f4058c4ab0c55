/*
 * Walks select statements, and when a statement's table starts with a FULL join, replaces its
 * source with a nested query. That query unions two copies of the statement, one with every join
 * made LEFT and one with every join made RIGHT. Union statements are handled by visiting each
 * side, and a NestedQueryVisitor runs over each select before its own join is checked.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlJoin;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.UnionType;

import java.util.List;

// Rewrites a FULL join into a UNION of the same query with LEFT joins and with RIGHT joins.
final class FullJoinRewriter extends MetadataVisitor {
    /**
     * Numbers the aliases of generated nested queries (q0, q1 and so on), so several rewrites by
     * one instance get distinct names.
     */
    private int aliasCounter = 0;

    public FullJoinRewriter(MetadataVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(SqlStatement statement, IDataMetadata metadata) throws Exception {
        if (statement instanceof SqlSelectUnionStatement) {
            visit(((SqlSelectUnionStatement) statement).getLeft(), metadata);
            visit(((SqlSelectUnionStatement) statement).getRight(), metadata);
            return;
        }
        SqlSelectStatement selectStmt = (SqlSelectStatement) statement;
        // A select without a table has no join to rewrite.
        if (selectStmt.getTable() == null) {
            return;
        }
        selectStmt.accept(new NestedQueryVisitor(this, this.errors, metadata));
        // Only the join attached directly to the first table is tested, yet once it is FULL, every
        // join in the list is rebuilt with the new type.
        if (!selectStmt.getTable().hasJoin() || selectStmt.getTable().getJoin().getJoinType() != JoinType.FULL) {
            return;
        }
        SqlCollection<SqlJoin> joins = selectStmt.getJoins();
        SqlTable leftTable = this.copyTableWithJoins(selectStmt.getTable(), joins, JoinType.LEFT);
        SqlTable rightTable = this.copyTableWithJoins(selectStmt.getTable(), joins, JoinType.RIGHT);
        SqlSelectUnionStatement unionStatement = new SqlSelectUnionStatement(this.copySelectWithTable(leftTable, selectStmt), statement.getDialectProcessor());
        // UNION rather than UNION ALL removes the duplicate rows that both branches return for
        // matched pairs.
        unionStatement.setUnionType(UnionType.UNION);
        unionStatement.setRight(this.copySelectWithTable(rightTable, selectStmt));
        SqlTable unionTable = SqlTable.createNestedQueryBuilder(unionStatement).setAlias("q" + this.aliasCounter++).build();
        String alias = unionTable.getAlias();
        // The outer select becomes SELECT q<n>.* over the nested union, so its columns follow
        // whatever the branches project.
        SqlWildcardColumn wildcardColumn = new SqlWildcardColumn(SqlTable.createBuilder(alias).build());
        SqlCollection columnCollection = new SqlCollection<>();
        columnCollection.add(wildcardColumn);
        selectStmt.setColumns(columnCollection);
        selectStmt.setTable(unionTable);
        // The outer select drops filtering, grouping and ordering because both branches
        // already carry them; left here, they would refer to tables now hidden inside the nested
        // query. Paging stays on the outer select so it applies to the combined rows.
        selectStmt.setHavingClause(null);
        selectStmt.setGroupByClause(new SqlCollection<>(), false);
        selectStmt.setCriteria(null);
        selectStmt.setOrderBy(new SqlCollection<>());
    }

    /**
     * Rebuilds the base table with no join chain, then re-attaches each join through
     * ExpressionRewriter.addJoin with the forced type, keeping the join's outer and each flags and
     * its condition.
     */
    private SqlTable copyTableWithJoins(SqlTable table, SqlCollection<SqlJoin> joins, JoinType joinType) {
        SqlTable result = SqlTable.createBuilder(table.getName())
                        .setParts(table.getParts())
                        .setAlias(table.getAlias())
                        .setJoin(null)
                        .setNestedJoin(table.getNestedJoin())
                        .setQuery(table.getQuery())
                        .setTableValueFunction(table.getTableValueFunction())
                        .setCrossApply(table.getCrossApply())
                        .setPivot(table.getPivot())
                        .build();

        for (SqlJoin join : joins) {
            result = ExpressionRewriter.addJoin(result, join.getTable(), joinType, join.hasOuter(), join.isEach(), join.getCondition());
        }

        return result;
    }

    /**
     * Each branch keeps the source's columns, criteria, grouping, having and ordering but clears
     * limit and offset, since paging is applied once on the outer select.
     */
    private SqlSelectStatement copySelectWithTable(SqlTable table, SqlSelectStatement source) {
        SqlSelectStatement result = new SqlSelectStatement(null);
        result.setColumns(source.getColumns());
        result.setTable(table);
        result.setHavingClause(source.getHavingClause());
        result.setGroupByClause(source.getGroupBy(), source.getEachGroupBy());
        result.setCriteria(source.getCriteria());
        result.setLimitExpr(null);
        result.setOffsetExpr(null);
        result.setOrderBy(source.getOrderBy());
        return result;
    }
}
