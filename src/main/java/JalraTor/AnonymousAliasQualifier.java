/*
 * Assigns aliases to unaliased derived tables in a query statement by replacing them with aliased
 * copies built through SqlTable's builder. A union is split and each side is visited recursively.
 * Any other query statement first passes through a NestedQueryVisitor. Its main table and each
 * table along that table's join chain then go through qualifyTable. Non-query statements are left
 * unchanged. aliasCount lives on the instance, so every alias this instance creates gets a number
 * it has not used before.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;

/**
 * Gives every subquery or nested-join table that has no alias one, ANONYMOUSALIAS__ before a
 * number that counts them, including tables in join chains; an alias that the query gives is
 * kept, so the columns that it qualifies still find their table.
 */
final class AnonymousAliasQualifier extends MetadataVisitor
{
  private static final String ALIAS_PREFIX = "ANONYMOUSALIAS__";
  /**
   * Incremented once per alias created and never reset, so a second statement visited by the same
   * instance continues the sequence, e.g. ANONYMOUSALIAS__0 and then ANONYMOUSALIAS__1.
   */
  private int aliasCount = 0;

  public AnonymousAliasQualifier(MetadataVisitor parent, List<Exception> errors)
  {
    super(parent, errors);
  }

  @Override
  public void visit(SqlStatement statement, IDataMetadata metadata)
    throws Exception
  {
    if (!(statement instanceof SqlQueryStatement))
      return;
    if ((statement instanceof SqlSelectUnionStatement))
    {
      visit(((SqlSelectUnionStatement)statement).getLeft(), metadata);
      visit(((SqlSelectUnionStatement)statement).getRight(), metadata);
      return;
    }
    // Nested queries are handled before the cast below, which assumes every non-union query
    // statement is a SqlSelectStatement.
    statement.accept(new NestedQueryVisitor(this, this.errors, metadata));
    SqlSelectStatement selectStatement = (SqlSelectStatement)statement;
    if (selectStatement.getTable() == null)
      return;
    SqlTable table = selectStatement.getTable();
    table = qualifyTable(table);
    SqlTable joinedTable;
    // The loop advances from joinedTable, the possibly rebuilt table, whose join the builder
    // copied from the original, so the chain is walked to its end either way.
    for (SqlJoin join = table.getJoin(); join != null; join = joinedTable.getJoin())
    {
      SqlTable originalTable = join.getTable();
      joinedTable = qualifyTable(originalTable);
      // An identity check: qualifyTable returns the same object when no alias was added, so the
      // join is rebuilt only in that case, keeping its type, condition and flags.
      if (originalTable != joinedTable)
        table = ExpressionRewriter.replaceJoin(table, join, new SqlJoin(join.getJoinType(), joinedTable, join.getCondition(), join.isEach(), join.hasOuter()));
    }
    // Stored back because table may now refer to a different object than the statement holds.
    selectStatement.setTable(table);
  }

  private SqlTable qualifyTable(SqlTable table)
  {
    // The rebuilt table keeps its name, join chain and subquery but drops catalog, schema, nested
    // join, table-valued function, cross apply and pivot.
    if ((table.isNestedQueryTable()) && (ExpressionUtil.isBlank(table.getAlias())))
      table = SqlTable.createBuilder(null, null, table.getName()).setAlias(ALIAS_PREFIX + this.aliasCount++).setJoin(table.getJoin()).setNestedJoin(null).setQuery(table.getQuery()).setTableValueFunction(null).setCrossApply(null).setPivot(null).build();
    // Tested on the possibly rebuilt table, which by then already has an alias, so a call adds at
    // most one alias; this copy keeps the nested join but clears the subquery.
    if ((table.isNestedJoinTable()) && (ExpressionUtil.isBlank(table.getAlias())))
      table = SqlTable.createBuilder(null, null, table.getName()).setAlias(ALIAS_PREFIX + this.aliasCount++).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(null).setTableValueFunction(null).setCrossApply(null).setPivot(null).build();
    return table;
  }
}
