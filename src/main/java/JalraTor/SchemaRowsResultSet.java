/*
 * Builds one schema row per catalog entry, filling fixed catalog, character set and collation
 * values and a null SQL_PATH. It then wraps the rows with the constructor's column definitions in
 * a ListResultSet2.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;

import java.util.ArrayList;
import java.util.List;

final class SchemaRowsResultSet extends ColumnMetaDataBase
{
    public SchemaRowsResultSet(CatalogList connection, ColumnInfo[] columns) throws Exception 
    {
        super(connection, columns);
    }

    @Override
    public IResultSet getResultSet() throws Exception 
    {
        List rows = new ArrayList<>();

        // No entries give an empty result, and rows follow the order of the entries list.
        for(CatalogEntry entry : getCatalogList().entries)
        {
            ResultRow row = RowBufferFactory.create();

            row.putAttribute("CATALOG_NAME", "def");
            row.putAttribute("SCHEMA_NAME", entry.name);
            row.putAttribute("DEFAULT_CHARACTER_SET_NAME", "utf8");
            row.putAttribute("DEFAULT_COLLATION_NAME", "utf8_general_ci");
            row.putAttribute("SQL_PATH", null);
        
            rows.add(row);
        }

        return new ListResultSet2(nullValue, rows, columns);
    }
}
