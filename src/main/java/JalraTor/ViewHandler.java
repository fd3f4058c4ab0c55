package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

/**
 * A source of local views: the views it defines, their columns, the statements that create,
 * alter and drop them, and the rewrite of a table reference that names one of them.
 */
public interface ViewHandler {
    void setSchemaName(String schemaName);

    boolean hasViews();

    String[] getObjectNames(String objectType) throws Exception;

    ColumnInfo[] getViewColumns(String catalog, String schema, String viewName) throws Exception;

    SqlTable apply(SqlTable table, boolean strictMode) throws Exception;

    void createView(String viewName, SqlQueryStatement query) throws Exception;

    void alterView(String viewName, SqlQueryStatement query) throws Exception;

    void dropView(String viewName) throws Exception;
}
