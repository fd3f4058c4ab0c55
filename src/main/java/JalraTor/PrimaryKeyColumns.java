/*
 * Lists the key columns of a statement's table as plain SQL columns. It reads the column metadata
 * for the table's catalog, schema and name and keeps only entries flagged as keys, in metadata
 * order. Each name is wrapped as a SqlGeneralColumn that gets the name for both arguments; a table
 * without keys yields an empty collection.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

public class PrimaryKeyColumns implements ColumnLister {

   @Override
   public SqlCollection<SqlColumn> listColumns(IDataMetadata p_dmd, SqlStatement p_fromClaus)
      throws Exception
   {
      SqlCollection<SqlColumn> v_dmd = new SqlCollection<SqlColumn>();
      SqlTable v_fromClaus = p_fromClaus.getTable();
      for (ColumnInfo field : p_dmd.getColumnMetadata(v_fromClaus.getCatalog(), v_fromClaus.getSchema(), v_fromClaus.getName()))
      {
         String v_plannerStatementSession = field.getColumnName();
         if (!field.getIsKey())
         {
            continue;
         }

         SqlColumn v_refAndObj = new SqlGeneralColumn(v_plannerStatementSession, v_plannerStatementSession);
         v_dmd.add(v_refAndObj);
      }

      return v_dmd;
   }
}
