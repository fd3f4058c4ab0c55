/*
 * Rewrites the FROM list of SELECT statements so that parenthesized (nested) joins become one flat
 * chain of joins hanging off a single base table. visit recurses through both sides of a UNION and
 * runs a NestedQueryVisitor over the select's subqueries. It then replaces each table that is a
 * nested join or carries one in its join chain, and throws when a chain cannot be flattened.
 * normalizeNestedJoin does the rewrite: it descends into nested groups, rebuilds tables without
 * their join links and re-attaches the joins through ExpressionRewriter.addJoin.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;

class NestedJoinNormalizer extends MetadataVisitor
{
  public NestedJoinNormalizer(MetadataVisitor parent, List<Exception> errors)
  {
    super(parent, errors);
  }

  @Override
  public void visit(SqlStatement statement, IDataMetadata innerMetadata) throws Exception
  {
    // Statements that are not SqlQueryStatement pass through unchanged.
    if( !( statement instanceof SqlQueryStatement ))
    {
      return;
    }

    if( statement instanceof SqlSelectUnionStatement)
    {
      // Each side of a union is visited recursively, so nested unions are reached at any depth.
      visit(((SqlSelectUnionStatement)statement).getLeft(), innerMetadata);
      visit(((SqlSelectUnionStatement)statement).getRight(), innerMetadata);
      return;
    }

    SqlSelectStatement selectStatement = (SqlSelectStatement)statement;
    // Subqueries are handled by their own visitor before this select's table list is rewritten.
    selectStatement.accept(new NestedQueryVisitor(this, errors, innerMetadata));

    SqlCollection<SqlTable> tables = selectStatement.getTables();

    boolean changed = false;

    for( int i = 0 ; i < tables.size() ; i++ )
    {
      SqlTable table = tables.get(i);

      if( table.isNestedJoinTable())
      {
        table = normalizeNestedJoin(table);
        tables.set(i, table);
        changed = true;
      }

      // This check also runs on a table that was just rewritten above, so a nested join left in
      // its chain is caught. A chain that fails isJoinChainValid rejects the whole statement with
      // an exception that quotes it.
      if (SqlQueryChecks.hasNestedJoin(table))
      {
        if (!SqlQueryChecks.isJoinChainValid(table)) {
          throw ErrorFactory4.createException("Normalization No Support Exception",
              "Normalization is not supported for the SQL statement '{0}'.", new Object[] {selectStatement.toString()});
        }

        table = normalizeNestedJoin(table);
        tables.set(i, table);
        changed = true;
      }
    }

    // setTables is called only when at least one entry was replaced.
    if (changed) {
      selectStatement.setTables(tables);
    }
  }

  /**
   * Builds the flattened table in two steps. First it finds the base table by recursing through
   * nested groups and rebuilds it with no join or nested join. Then it appends the joins from the
   * original table's chain one by one through ExpressionRewriter.addJoin.
   */
  private static SqlTable normalizeNestedJoin(SqlTable table) throws Exception
  {
    SqlTable newTable = table;

    if (table.isNestedJoinTable()) {
      newTable = normalizeNestedJoin(table.getNestedJoin());

      // An alias on the parenthesized group is moved onto the table found inside it, and all other
      // properties come from that inner table.
      if (table.hasAlias()) {
        newTable = SqlTable.createBuilder(newTable.getCatalog(),newTable.getSchema(),newTable.getName())
            .setAlias(table.getAlias())
            .setJoin(newTable.getJoin())
            .setNestedJoin(newTable.getNestedJoin())
            .setQuery(newTable.getQuery())
            .setTableValueFunction(newTable.getTableValueFunction())
            .setCrossApply(newTable.getCrossApply())
            .setPivot(newTable.getPivot()).build();
      }
    } else {
      newTable = SqlTable.createBuilder(table.getCatalog(),table.getSchema(),table.getName())
          .setAlias(table.getAlias())
          .setJoin(null)
          .setNestedJoin(null)
          .setQuery(table.getQuery())
          .setTableValueFunction(table.getTableValueFunction())
          .setCrossApply(table.getCrossApply())
          .setPivot(table.getPivot()).build();
    }

    // For a valid chain, every join collected along the chain is appended in order, with each
    // joined table reduced to its innermost nested table and stripped of its links. Otherwise only
    // the table's first join is appended, with its table normalized recursively.
    if (SqlQueryChecks.isJoinChainValid(table)) {
      SqlCollection<SqlJoin> joins = new SqlCollection<>();

      if(table.hasJoin()) {
        joins.add(table.getJoin());
        SqlParser.collectJoins(joins, table.getJoin().getTable());
      }

      for (int i = 0; i < joins.size(); i++) {
        SqlJoin join = joins.get(i);
        SqlTable joinTable = join.getTable();

        // Each joined table is rebuilt from its innermost nested table, including that table's own
        // alias.
        while (joinTable.isNestedJoinTable())
          joinTable = joinTable.getNestedJoin();

        joinTable = SqlTable.createBuilder(joinTable.getCatalog(),joinTable.getSchema(),joinTable.getName())
            .setAlias(joinTable.getAlias())
            .setJoin(null)
            .setNestedJoin(null)
            .setQuery(joinTable.getQuery())
            .setTableValueFunction(joinTable.getTableValueFunction())
            .setCrossApply(joinTable.getCrossApply())
            .setPivot(joinTable.getPivot()).build();

        newTable = ExpressionRewriter.addJoin(
            newTable,
            joinTable,
            join.getJoinType(),
            join.hasOuter(),
            join.isEach(),
            join.getCondition());
      }
    }else {
      SqlJoin join = table.getJoin();
      SqlTable joinTable = join.getTable();

      // A null joined table is passed to addJoin as it is.
      if (joinTable != null && joinTable.isNestedJoinTable()) {
          joinTable = normalizeNestedJoin(joinTable);
      }

      newTable = ExpressionRewriter.addJoin(
          newTable,
          joinTable,
          join.getJoinType(),
          join.hasOuter(),
          join.isEach(),
          join.getCondition());
    }

    return newTable;
  }
}
