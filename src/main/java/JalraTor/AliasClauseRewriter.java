/*
 * Rewrites one clause of a select statement, chosen at construction as GROUP BY, ORDER BY or
 * HAVING. Any expression in that clause whose generated SQL text equals that of an aliased formula
 * column in the select list becomes a plain reference to that alias. visit splits unions into
 * their two sides, runs a NestedQueryVisitor over the statement, and then loads the statement's
 * aliased columns into the inner matcher. ExpressionRewriter walks each clause expression and
 * calls the matcher's matches and combine to decide on and build each replacement. The one matcher
 * is reused, so its alias lists describe only the statement being rewritten at that moment.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.ArrayList;
import java.util.List;

final class AliasClauseRewriter extends MetadataVisitor {
  /**
   * Only the clause named here is rewritten; the other two clauses of the statement are left as
   * they are.
   */
  private final CLAUSE_TYPE clauseType;
  
  /**
   * Shared across every statement this visitor handles; initAliases replaces its alias data before
   * each rewrite.
   */
  private final AliasExpressionMatcher replacer = new AliasExpressionMatcher();
  
  public AliasClauseRewriter(MetadataVisitor parent, List<Exception> exceptions, CLAUSE_TYPE clause) {
    super(parent, exceptions);
    this.clauseType = clause;
  }
  
  @Override
  public void visit(SqlStatement stmt, IDataMetadata metadata) throws Exception {
    if (!(stmt instanceof SqlQueryStatement))
      return;
    // Each side of a union is handled as a separate select, so an alias only matches within the
    // side that declares it.
    if (stmt instanceof SqlSelectUnionStatement) {
      visit(((SqlSelectUnionStatement)stmt).getLeft(), metadata);
      visit(((SqlSelectUnionStatement)stmt).getRight(), metadata);
      return;
    } 
    SqlSelectStatement stmtQuery = (SqlSelectStatement)stmt;
    // A select without a table is skipped entirely, including its nested queries.
    if (stmtQuery.getTable() == null)
      return;
    // Nested queries are visited before the empty-clause checks below, so subqueries are still
    // processed when the outer clause is empty.
    stmt.accept(new NestedQueryVisitor(this, this.errors, metadata));
    if (this.clauseType == CLAUSE_TYPE.GROUPBY && stmtQuery.getGroupBy().size() == 0)
      return; 
    if (this.clauseType == CLAUSE_TYPE.ORDERBY && stmtQuery.getOrderBy().size() == 0)
      return; 
    if (this.clauseType == CLAUSE_TYPE.HAVING && stmtQuery.getHavingClause() == null)
      return; 
    // Only columns that carry an alias are collected, and the matcher keeps its text list at the
    // same indexes as this collection.
    SqlCollection<SqlColumn> aliases = new SqlCollection<>();
    for (SqlColumn col : stmtQuery.getColumns()) {
      if (col.hasAlias())
        aliases.add(col); 
    } 
    this.replacer.initAliases(aliases);
    if (this.clauseType == CLAUSE_TYPE.GROUPBY) {
      SqlCollection parts = stmtQuery.getGroupBy();
      for (int g = 0; g < parts.size(); g++) {
        SqlExpression expr = (SqlExpression)parts.get(g);
        // The rewritten expression is stored back only when the rewriter returned a different
        // object.
        expr = ExpressionRewriter.rewriteExpression(expr, null, this.replacer);
        if (expr != parts.get(g))
          parts.set(g, expr); 
      } 
      // The group-by list is written back together with the statement's existing each-group-by
      // setting, which is kept unchanged.
      stmtQuery.setGroupByClause(parts, stmtQuery.getEachGroupBy());
    } 
    if (this.clauseType == CLAUSE_TYPE.ORDERBY) {
      SqlCollection<SqlOrderSpec> items = (SqlCollection)stmtQuery.getOrderBy();
      for (int g = 0; g < items.size(); g++) {
        SqlOrderSpec spec = items.get(g);
        SqlExpression expr = spec.getExpr();
        expr = ExpressionRewriter.rewriteExpression(expr, null, this.replacer);
        if (expr != spec.getExpr())
          items.set(g, new SqlOrderSpec(expr, spec.getOrder(), spec.isNullsFirst(), spec.hasNulls())); 
      } 
      stmtQuery.setOrderBy(items);
    } 
    if (this.clauseType == CLAUSE_TYPE.HAVING)
      stmtQuery.setHavingClause((SqlConditionNode)ExpressionRewriter.rewriteExpression(stmtQuery.getHavingClause(), null, this.replacer)); 
  }
  
  class AliasExpressionMatcher implements SqlExpressionOperations {
    private SqlBuilder builder;
    
    private ArrayList<String> aliasTexts;
    
    private SqlCollection<SqlColumn> aliasColumns;
    
    /**
     * If creating the builder fails, the builder stays null; then matches always returns false and
     * combine returns its input unchanged, so no rewriting happens.
     */
    public AliasExpressionMatcher() {
      try {
        this.builder = SqlBuilder.createBuilder();
      } catch (Exception exceptions) {}
    }
    
    /**
     * For each aliased column, the list gets the column's built SQL text or null, keeping indexes
     * parallel to the columns. A non-formula column or one whose build throws gets null, which can
     * never match.
     */
    public void initAliases(SqlCollection<SqlColumn> columns) {
      this.aliasColumns = columns;
      this.aliasTexts = new ArrayList<>();
      for (SqlColumn column : columns) {
        boolean added = false;
        try {
          if (this.builder != null && column instanceof SqlFormulaColumn) {
            this.aliasTexts.add(this.builder.buildExpr(column));
            added = true;
          } 
        } catch (Exception exceptions) {}
        if (!added)
          this.aliasTexts.add(null); 
      } 
    }
    
    @Override
    public boolean matches(SqlExpression expr, SqlExpression parentCondition) {
      // Only formula expressions are compared; plain column references and other kinds never
      // match.
      if (this.builder == null || !(expr instanceof SqlFormulaColumn))
        return false; 
      String text;
      try {
        text = this.builder.buildExpr(expr);
      } catch (Exception ex) {
        return false;
      } 
      // Loops over the alias columns but compares against the cached texts at the same index; null
      // or empty texts are skipped.
      for (int index = 0; index < AliasClauseRewriter.AliasExpressionMatcher.this.aliasColumns.size(); index++) {
        String alias = this.aliasTexts.get(index);
        if (!StringUtils3.isNullOrEmpty(alias) && text.equals(alias))
          return true; 
      } 
      return false;
    }
    
    @Override
    public SqlExpression combine(SqlExpression expr, SqlExpression parentCondition) {
      // For example, if the select list holds a formula aliased s and an ORDER BY item builds to
      // the same text, the item is replaced by a general column named s. When several aliases
      // match, the first one in select order wins.
      if (this.builder == null || !(expr instanceof SqlFormulaColumn))
        return expr; 
      String text;
      try {
        text = this.builder.buildExpr(expr);
      } catch (Exception ex) {
        return expr;
      } 
      for (int index = 0; index < AliasClauseRewriter.AliasExpressionMatcher.this.aliasColumns.size(); index++) {
        SqlColumn column = AliasClauseRewriter.AliasExpressionMatcher.this.aliasColumns.get(index);
        String alias = this.aliasTexts.get(index);
        if (!StringUtils3.isNullOrEmpty(alias) && text.equals(alias))
          return (SqlExpression)new SqlGeneralColumn(column.getAlias()); 
      } 
      return expr;
    }
  }
}
