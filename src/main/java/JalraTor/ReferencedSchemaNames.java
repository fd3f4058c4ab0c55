package JalraTor;

import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.TablePartType;

import java.util.ArrayList;

/**
 * The Class ReferencedSchemaNames.
 */
final class ReferencedSchemaNames{
  
  /** The parser. */
  private SqlParser parser;
  
  /** The schema names. */
  private String[] cachedNames;
  
  /**
   * Instantiates a new referenced schema names.
   *
   * @param parser the parser
   */
  public ReferencedSchemaNames(SqlParser parser) {
    this.parser = parser;
  }
  
  /**
   * Returns a list of schema names that are referenced in the query.
   *
   * @return the list of schema names.
   */
  public String[] getSchemaNames() {
    // The result is computed once per instance and then reused, so later changes to the parser's
    // statement are not seen.
    if (cachedNames != null) {
      return cachedNames;
    }
    cachedNames = collectSchemaNames(parser);
    return cachedNames;
  }
  
  /**
   * Collect schema names.
   *
   * @param parser the parser
   * @return the string[]
   */
  private static String[] collectSchemaNames(SqlParser parser) {
    // No parsed statement means no schema names, returned as an empty array rather than null.
    if (parser.getStatement() == null) {
      return new String[0];
    }
    SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
    try {
      tables = SqlUtilities.getTables(parser.getStatement(), new SchemaQualifiedMatcher());
    } catch (Exception e) {
      // The table collection is only used for getting schema names, so on failure the collection is empty.
      tables = new SqlCollection<SqlTable>();
    }
    if (tables.size() == 0) {
      return new String[0];
    }
    // Build a list of unique schema names referenced by all tables.
    ArrayList<String> schemaNames = new ArrayList<String>();
    for (SqlTable table : tables) {
      // The catalog wins over the schema, so for cat.sch.tbl the name is "cat".
      String name = table.getCatalog() != null ? table.getCatalog() : table.getSchema();
      boolean found = false;
      // Linear duplicate check via isSameName, keeping the first spelling seen; fine for the few
      // tables a query names.
      for (String schemaName : schemaNames) {
        if (StringUtils3.isSameName(schemaName, name)) {
          found = true;
          break;
        }
      }
      if (!found) {
        schemaNames.add(name);
      }
    }
    return schemaNames.toArray(new String[] {});
  }
  
  /**
   * Accepts simple tables that are qualified by a schema or catalog.
   */
  static class SchemaQualifiedMatcher implements ITableMatch{
    
    @Override
    public SqlTable create(SqlTable table, TablePartType type) {
      // Copies catalog, schema, name and alias into a fresh table object.
      return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).build();
    }
  
    @Override
    public boolean accept(SqlTable t, TablePartType tp) {
      boolean keep = false;
      // Only plain table references with a schema or catalog qualifier are collected, so the name
      // on line 230 is never null from both parts.
      if (TablePartType.SimpleTable == tp && (t.getSchema() != null || t.getCatalog() != null)) {
        keep = true;
      }
      return keep;
    }
  
    @Override
    public boolean unwind(SqlTable t, TablePartType tp) {
      // Always descending lets tables in joins and subqueries be found too.
      return true;
    }    
  }
}
