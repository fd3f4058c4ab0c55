/*
 * Runs a schema query. In schema-only mode, when the connection cannot answer schema-only queries
 * itself, it returns a cached result set built from a select of the table's key columns instead of
 * running the query. Otherwise it executes the parsed query through the data access layer. prepare
 * binds parameters before it evaluates expressions.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Hashtable;

class SchemaQuery extends SelectQueryBase {
  @Override
  protected void prepare() throws Exception {
    bindParameters();
    evaluateExpressions();
  }

  @Override
  protected IResultSet executeQuery3() throws Exception {
    // The cached path is used only in schema-only mode and when the connection does not support
    // schema-only queries itself.
    boolean bUseCache = QueryKind.isSchemaOnly(this.executionMode);
    if (bUseCache == true) {
      bUseCache = !this.connection.getBooleanOption(DbOptions.SupportSchemaOnlyQuery, false);
    }

    if (bUseCache == false) {
      return this.executeUncached();
    }

    // Starts with the query's own parser, which is replaced only when the table has key columns.
    SqlParser parser = this.parser;
    SqlTable table = this.getTable2();

    //Select only the key columns of the table, when it has any.

    Hashtable columnInfoLists = new Hashtable();

    if (table != null && table.getName() != null) {
      // Column metadata is fetched fresh, without hidden or computed columns and without type
      // resolution.
      ColumnInfoOptions options = new ColumnInfoOptions();
      options.useCache = false;
      options.includeHidden = false;
      options.includeComputed = false;
      options.resolveTypes = false;

      ColumnInfo[] columns = connection.getColumns(table.getCatalog(),
                                          table.getSchema(),
                                          table.getName(),
                                          options);

      //Build the query.
      SqlCollection columnsCollection = new SqlCollection();
      for (int i = 0; i < columns.length; i++) {
        if (columns[i].getIsKey()) {
          columnsCollection.add(new SqlGeneralColumn(columns[i].getColumnName()));
        }
      }

      // With no key columns, nothing is registered, and the result set is built from the original
      // statement with an empty column map.
      if (columnsCollection.size() > 0) {
        SqlSelectStatement columnsStatement = new SqlSelectStatement(null);
        columnsStatement.setColumns(columnsCollection);
        columnsStatement.setTable(table);
        parser = new SqlParser(columnsStatement);

        // The key is the lowercased table name, so Orders is stored as orders.
        columnInfoLists.put(table.getName().toLowerCase(), new CachedColumns(columns));
      }
    }

    CachedResultSet2 rs = new CachedResultSet2(this.connection, parser.getStatement(), new ArrayList());
    rs.setSchemaColumns(columnInfoLists);
    return rs;
  }

  @Override
  public void normalizeQuery(SqlParser parser) throws Exception {
  }

  @Override
  protected IResultSet executeUncached() throws Exception {
    IDataAccess da = this.getDataAccess();
    SQLQuery sql = new SQLQuery(this.parser, this.getResultSetType(), null, null);
    int execmode = this.getExecutionMode();
    // The created statement is kept in the statement field, and it is executed with the bound
    // parameters and the current execution mode.
    this.statement = da.createStatement(sql);
    return da.executeQuery(this.statement, this.parameters, execmode);
  }

}
