/*
 * Walks a query statement and recurses into both sides of a union. For each plain select, it first
 * visits the nested queries with a NestedQueryVisitor. It then passes the WHERE criteria and
 * HAVING clause through a BooleanConditionRewriter and stores the results back on the select.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Walks query statements, visiting nested queries and rewriting the WHERE and HAVING conditions.
 */
class StatementRewriter extends MetadataVisitor {

  public StatementRewriter(final MetadataVisitor parent, final List<Exception> errors) {
    super(parent, errors);
  }
  
  @Override
  public void visit(final SqlStatement statement, final IDataMetadata table) throws Exception {
      // Statements that are not queries are left untouched.
      if (!(statement instanceof SqlQueryStatement)) {
          return;
      }
      
      // Each side of a union is visited with the same metadata, so nested unions are handled
      // recursively.
      if (statement instanceof SqlSelectUnionStatement) {
          // visit left nested statement
          visit(((SqlSelectUnionStatement) statement).getLeft(), table);
          // visit right nested statement
          visit(((SqlSelectUnionStatement) statement).getRight(), table);
      } else {
          // to the meat
          final SqlSelectStatement select = (SqlSelectStatement)statement;

          // first visit nested queries
          select.accept(new NestedQueryVisitor(this, errors, table));

          // then rewrite the condition trees
          final BooleanConditionRewriter secondary = new BooleanConditionRewriter();

          // This runs after the nested queries have been visited. One rewriter serves both
          // clauses, and its result is read right after each rewrite, before the next rewrite
          // call. An absent clause is skipped.
          final SqlConditionNode criteria = select.getCriteria();
          if (criteria != null) {
              secondary.rewrite(criteria);
              select.setCriteria((SqlConditionNode) secondary.getResult());
          }

          final SqlConditionNode havingClause = select.getHavingClause();
          if (havingClause != null) {
              secondary.rewrite(havingClause);
              select.setHavingClause((SqlConditionNode) secondary.getResult());
          }
      }
  }

}
