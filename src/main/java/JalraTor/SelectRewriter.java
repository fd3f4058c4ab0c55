/*
 * Requalifies table-qualified column references in a select so that they point at the SqlTable
 * objects collected from that statement, matched by alias. visit skips non-query statements,
 * splits unions into their two sides, visits nested queries first and then runs rewriteSelect.
 * rewriteSelect passes the select list, join conditions, WHERE, HAVING, GROUP BY and ORDER BY
 * through ExpressionRewriter with one TableQualifierVisitor. Select-list subqueries and EXISTS
 * subqueries are rewritten in place with that same visitor, so they resolve against the outer
 * statement's tables.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.IDataMetadata;
import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.util.List;

final class SelectRewriter extends MetadataVisitor {
  /**
   * This matcher is shared by all instances and is used only to choose which tables of a statement
   * are collected as alias targets.
   */
  private final static ITableMatch tableMatcher = new TableMatchFilter(true);

  public SelectRewriter(MetadataVisitor sql, List<Exception> errors) {
    super(sql, errors);
  }

  @Override
  public void visit(SqlStatement statement, IDataMetadata metadata) throws Exception {
    if (!(statement instanceof SqlQueryStatement)) {
      return;
    }

    if (statement instanceof SqlSelectUnionStatement) { // if statement is a union query
      visit(((SqlSelectUnionStatement) statement).getLeft(), metadata);
      visit(((SqlSelectUnionStatement) statement).getRight(), metadata);
      return;
    }

    SqlSelectStatement rightstatement = (SqlSelectStatement) statement;

    // visit the nested queries of this statement first
    NestedQueryVisitor subquery = new NestedQueryVisitor(this, errors, metadata);
    rightstatement.accept(subquery);

    if (rightstatement.getTable() == null) { // Nothing to do for a statement without a table.
      return;
    }

    // The collected tables become the alias targets for combine, and the visitor keeps the select
    // columns for the clause checks in matches.
    SqlCollection<SqlTable> maintables = SqlUtilities.getTables(rightstatement, tableMatcher);
    TableQualifierVisitor tablevisitor = new TableQualifierVisitor(maintables,
        rightstatement.getColumns(), this, metadata);

    rewriteSelect(rightstatement, tablevisitor, metadata);
  }

  private void rewriteSelect(SqlSelectStatement statement, TableQualifierVisitor tablevisitor,
      IDataMetadata metadata) {
    SqlCollection<SqlColumn> columns = statement.getColumns();
    SqlCollection<SqlColumn> newcolumns = new SqlCollection<SqlColumn>();

    // columns
    for (int i = 0; i < columns.size(); i++) {
      SqlColumn column = columns.get(i);

      // A subquery column is kept as the same object while its query is rewritten in place. The
      // query is rewritten only when it has a table, because rewriteSelect dereferences that table
      // to walk its joins.
      if (column instanceof SqlSubQueryColumn) {
        SqlQueryStatement sub = ((SqlSubQueryExpression) column.getExpr()).getQuery();

        if (sub.getTable() != null) {
          rewriteSelect((SqlSelectStatement) sub, tablevisitor, metadata);
        }

        newcolumns.add(column);
      } else {
        newcolumns.add((SqlColumn) ExpressionRewriter.rewriteExpression(column, null, tablevisitor));
      }
    }
    statement.setColumns(newcolumns);

    // tables
    SqlTable table = statement.getTable();
    SqlTable nested;

    // The next join is read from nested, which may be the rebuilt table. The rebuilt table copies
    // the original's join, so the walk continues along the same chain.
    for (SqlJoin join = table.getJoin(); join != null; join = nested.getJoin()) {
      SqlConditionNode condition = join.getCondition();

      nested = join.getTable();
      if (nested.isNestedJoinTable()) {
        // A nested join is wrapped in a throwaway select with an empty column list so that visit
        // can rewrite it like any other statement. A failure is recorded in errors, and the walk
        // goes on.
        SqlSelectStatement joinstatement = new SqlSelectStatement(null);

        joinstatement.setColumns(new SqlCollection<SqlColumn>());
        joinstatement.setTable(nested.getNestedJoin());

        try {
          visit(joinstatement, metadata);
        } catch (Exception ex) {
          errors.add(ex);
        }

        // This is a reference comparison, so the table is rebuilt only when the recursive visit
        // replaced the wrapped table. The rebuild keeps the name, alias and following join, and
        // clears query, function, cross apply and pivot.
        if (nested.getNestedJoin() != joinstatement.getTable()) {
          // rebuild nested join table
          nested = SqlTable.createBuilder(null, null, nested.getName())
              .setAlias(nested.getAlias())
              .setJoin(nested.getJoin())
              .setNestedJoin(joinstatement.getTable())
              .setQuery(null)
              .setTableValueFunction(null)
              .setCrossApply(null)
              .setPivot(null)
              .build();
        }
      }

      // replace rewritten tables
      if (nested != join.getTable()) {
        // replace the join with one that refers to the rebuilt table
        SqlJoin joinclone = new SqlJoin(join.getJoinType(), nested, join.getCondition(),
            join.isEach(), join.hasOuter());

        // replaceJoin returns the possibly new root table, so table must be reassigned. join is
        // then pointed at the clone so that the condition replacement below finds it in the chain.
        table = ExpressionRewriter.replaceJoin(table, join, joinclone);
        join = joinclone;
      }

      // condition was read before any replacement, so it is the original node. The identity check
      // below rebuilds the join only when the rewriter returned a different object.
      SqlConditionNode newCondition = (SqlConditionNode) ExpressionRewriter.rewriteExpression(condition,
          null, tablevisitor);

      if (condition != newCondition) {
        table = ExpressionRewriter.replaceJoin(table, join, new SqlJoin(join.getJoinType(),
            join.getTable(), newCondition, join.isEach(), join.hasOuter()));
      }
    }
    statement.setTable(table);

    // where clause
    if (statement.getCriteria() != null) {
      statement.setCriteria((SqlConditionNode) ExpressionRewriter.rewriteExpression(
          statement.getCriteria(), null, tablevisitor));
    }

    // having clause
    if (statement.getHavingClause() != null) {
      // withClause changes this visitor's clause and returns the same object. HAVING therefore
      // stays in effect for later rewrites until GROUP BY and then ORDER BY replace it, and EXISTS
      // subqueries reached from these clauses are rewritten under the same clause.
      statement.setHavingClause((SqlConditionNode) ExpressionRewriter.rewriteExpression(
          statement.getHavingClause(), null, tablevisitor.withClause(CLAUSE_TYPE.HAVING)));
    }

    // group by
    SqlCollection<SqlExpression> groupBy = statement.getGroupBy();
    for (int i = 0; i < groupBy.size(); i++) {
      SqlExpression oldvalue = groupBy.get(i);
      SqlExpression expr = ExpressionRewriter.rewriteExpression(oldvalue, null,
          tablevisitor.withClause(CLAUSE_TYPE.GROUPBY));

      if (expr != oldvalue) {
        groupBy.set(i, expr);
      }
    }

    // group by is set again even if not changed
    statement.setGroupByClause(groupBy, statement.getEachGroupBy());

    // order by
    SqlCollection<SqlOrderSpec> orderby = statement.getOrderBy();
    for (int i = 0; i < orderby.size(); i++) {
      SqlOrderSpec ospec = orderby.get(i);
      SqlExpression expr = ExpressionRewriter.rewriteExpression(ospec.getExpr(), null,
          tablevisitor.withClause(CLAUSE_TYPE.ORDERBY));

      // The order spec is rebuilt around the new expression, keeping its direction and
      // null-ordering flags.
      if (expr != ospec.getExpr()) {
        orderby.set(i, new SqlOrderSpec(expr, ospec.getOrder(),
            ospec.isNullsFirst(), ospec.hasNulls()));
      }
    }

    statement.setOrderBy(orderby);
  }

  /**
   * Supplies matches and combine to ExpressionRewriter. tables holds the alias targets, columns
   * holds the select list of the statement the visitor was built for, and clause holds the mutable
   * context set by withClause.
   */
  class TableQualifierVisitor implements SqlExpressionOperations {
    private final SqlCollection<SqlTable> tables;
    private final SqlCollection<SqlColumn> columns;
    private CLAUSE_TYPE clause;

    SelectRewriter sql;
    IDataMetadata metadata;

    public TableQualifierVisitor(SqlCollection<SqlTable> tables, SqlCollection<SqlColumn> columns,
        SelectRewriter sql, IDataMetadata metadata) {
      this.clause = CLAUSE_TYPE.NONE;
      this.tables = tables;
      this.columns = columns;
      this.sql = sql;
      this.metadata = metadata;
    }

    public TableQualifierVisitor withClause(CLAUSE_TYPE clause) {
      this.clause = clause;
      return this;
    }

    @Override
    public boolean matches(SqlExpression oldvalue, SqlExpression parentCondition) {
      // EXISTS conditions always match, so that combine can recurse into their subquery.
      if (oldvalue instanceof SqlConditionExists) {
        return true;
      }

      // only columns qualified with a table are handled
      if (!(oldvalue instanceof SqlGeneralColumn && ((SqlGeneralColumn) oldvalue).getTable() != null)) {
        return false;
      }

      SqlTable table = ((SqlGeneralColumn) oldvalue).getTable();

      // leave columns of schema- or catalog-qualified tables alone
      if (table.getSchema() != null || table.getCatalog() != null) {
        return false;
      }

      if (clause == CLAUSE_TYPE.ORDERBY || clause == CLAUSE_TYPE.GROUPBY
          || clause == CLAUSE_TYPE.HAVING) {
        // in these clauses a select-list alias with the same name is preferred
        boolean matched = false;
        SqlGeneralColumn column3 = (SqlGeneralColumn) oldvalue;

        for (SqlColumn column2 : columns) {
          if (column2.hasAlias()
              && StringUtils3.isEqual(column2.getAlias(), column3.getColumnName())
              && column3.getTable() == null) {
            matched = true;
            break;
          }
        }

        if (matched) {
          return false;
        }

        return true;
      } else {
        return true;
      }
    }

    @Override
    public SqlExpression combine(SqlExpression oldvalue, SqlExpression parentCondition) {
      // The EXISTS node itself is returned unchanged. Its select subquery is rewritten in place
      // with this same visitor, so outer aliases resolve against the outer tables, and a subquery
      // without a table is skipped.
      if (oldvalue instanceof SqlConditionExists) {
        if (((SqlConditionExists) oldvalue).getSubQuery() instanceof SqlSelectStatement) {
          SqlSelectStatement sub = (SqlSelectStatement) ((SqlConditionExists) oldvalue).getSubQuery();

          if (sub.getTable() != null) {
            sql.rewriteSelect(sub, this, metadata);
          }
        }

        return oldvalue;
      }

      SqlGeneralColumn column = (SqlGeneralColumn) oldvalue;
      SqlTable newtable = null;

      // The first collected table whose alias equals the column's table alias wins. For a column
      // qualified as o, the table collected with alias o becomes its new table.
      for (SqlTable table : tables) {
        if (StringUtils3.isEqual(column.getTable().getAlias(), table.getAlias())) {
          newtable = table;
          break;
        }
      }

      // A qualifier that names no collected table leaves the column as it was.
      if (newtable == null) {
        return column;
      }

      if (column.hasAlias()) {
        return new ColumnBuilder().withExpression(column).withTable(newtable)
            .withAlias(column.getAlias()).build();
      } else {
        return new ColumnBuilder().withExpression(column).withTable(newtable).build();
      }
    }
  }
}
