/*
 * An SQL statement about one table. The constructor skips the current token, parses a table
 * reference and rebuilds it from its catalog, schema and name alone, then records the name.
 * Visitors are shown only that table, and clone copies state through copyFrom.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.Dialect;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;

final class TableStatement extends SqlStatement 
{
  public TableStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
  {
    super(dialect);
    // Moves past the current token, so the tokenizer must sit on the token just before the table
    // reference.
    tokenizer.NextToken();
    SqlTable table = SqlParser.parseTable(tokenizer, null);
    // A fresh table is built from only the parsed catalog, schema and name.
    this.table = 
      SqlTable.createBuilder(
        table.getCatalog(), 
        table.getSchema(), 
        table.getName())
          .build();
    tableName = this.table.getName();
  }

  private TableStatement()
  {
    super(null);
  }

  @Override
  public void accept(ISqlQueryVisitor v) throws Exception
  {
    v.visit(table);
  }

  @Override
  public Object clone() 
  { 
    // The private constructor exists for cloning, and copyFrom then brings over the base statement
    // state.
    TableStatement copy = new TableStatement(); 
    copy.copyFrom(this);
    return copy; 
  }

  @Override
  protected void copyFrom(SqlStatement statement) 
  { 
    super.copyFrom(statement); 
  }
}
