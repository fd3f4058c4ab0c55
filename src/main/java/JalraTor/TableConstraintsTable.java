/*
 * Builds the rows of the TABLE_CONSTRAINTS metadata table: one PRIMARY KEY constraint named
 * PRIMARY for each table that has at least one key column. When tableAlias is set, only that
 * catalog entry is scanned; when schemaName is set, only the table of that name is checked.
 * Otherwise every entry and every table it lists are scanned.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.TableInfo;

import java.util.ArrayList;

final class TableConstraintsTable extends ColumnMetaDataBase
{
    public final static String TABLE_NAME = "TABLE_CONSTRAINTS";

    public TableConstraintsTable(CatalogList catalogs, ColumnInfo[] cols) throws Exception
    {
        super(catalogs, cols);
    }

    @Override
    public IResultSet getResultSet() throws Exception
    {
        ArrayList<ResultRow> rowData = new ArrayList<ResultRow>();
        boolean singleDb = true;
        if (StringUtils3.isEmpty(tableAlias))
        {
            singleDb = false;
        }
        CatalogList dbList = new CatalogList();
        if (singleDb)
        {
            // An alias that is not found leaves the list empty, so no rows are returned.
            CatalogEntry db = connectionParams.get(tableAlias);
            if (db != null)
            {
                dbList.entries.add(db);
            }
        }
        else
        {
            dbList = connectionParams;
        }
        boolean singleTable = true;
        if (StringUtils3.isEmpty(schemaName))
        {
            singleTable = false;
        }
        ArrayList<String> tables = new ArrayList<String>();
        for (CatalogEntry db : dbList.entries)
        {
            tables.clear();
            if (singleTable)
            {
                tables.add(schemaName);
            }
            else
            {
                TableInfo[] tableInfo = new TableInfo[0];
                try
                {
                    // A failed table listing is logged and treated as empty, so one failing entry
                    // does not stop the others; column failures below are handled the same way.
                    tableInfo = db.value.getTables(null, null, null);
                }
                catch (Exception e)
                {
                    if (this.rowHandler != null)
                    {
                        this.rowHandler.log(0, queryText, StringUtils3.errorMessage(e));
                    }
                }
                for (TableInfo table : tableInfo)
                {
                    tables.add(table.getTableName());
                }
            }
            for (String table : tables)
            {
                ColumnInfo[] columnInfo = new ColumnInfo[0];
                try
                {
                    columnInfo = db.value.getColumns(null, null, table);
                }
                catch (Exception e)
                {
                    if (this.rowHandler != null)
                    {
                        this.rowHandler.log(0, queryText, StringUtils3.errorMessage(e));
                    }
                }
                // Only the presence of a key matters, so a table with a two-column key still
                // yields one row.
                boolean hasKey = false;
                for (ColumnInfo column : columnInfo)
                {
                    if (column.getIsKey())
                    {
                        hasKey = true;
                        break;
                    }
                }
                if (hasKey)
                {
                    // Example: entry "sales" with table "orders" keyed on id gives
                    // CONSTRAINT_SCHEMA and TABLE_SCHEMA "sales", CONSTRAINT_NAME "PRIMARY",
                    // CONSTRAINT_TYPE "PRIMARY KEY" and TABLE_NAME "orders".
                    ResultRow row = RowBufferFactory.create();
                    row.setAttribute("CONSTRAINT_SCHEMA", db.name);
                    row.setAttribute("CONSTRAINT_NAME", "PRIMARY");
                    row.setAttribute("CONSTRAINT_TYPE", "PRIMARY KEY");
                    row.setAttribute("TABLE_SCHEMA", db.name);
                    row.setAttribute("TABLE_NAME", table);
                    rowData.add(row);
                }
            }
        }
        // Rows come in entry order, and within each entry in table order.
        return new ListResultSet2(nullValue, rowData, columns);
    }
}
