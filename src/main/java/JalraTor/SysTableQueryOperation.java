/*
 * Runs a SELECT * against a system table named by the schema and table inputs and writes the
 * result into the operation context. execute builds the select statement and runs it through the
 * data access taken from the context's connection value, then hands the result set to fillResult.
 * fillResult first commits one schema record per result column, then one structured record per
 * data row. Every row shares one map from lower-cased column name to ordinal.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;

import java.util.HashMap;
import java.util.Vector;

/**
 * <b>Note</b>. Transformer that executes a query against a <i>system table</i>.
 *
 */
final class SysTableQueryOperation implements Transformer {

    public static final String schemaParam = "schema";
    public static final String tableParam = "table";

    @Override
    public String getDescription() {
        return
            "<rsb:info title=\"DaemonSysOperation\" desc=\"Execute a system table query.\">\r\n" +
            "  <input name=\"schema\"       desc=\"The schema name of system table.\" required=\"True\"/>\r\n" +
            "  <input name=\"table\"       desc=\"The name of system table.\" required=\"True\"/>\r\n" +
            "  <output name=\"*\"      \r\n" +
            "</rsb:info>";
    }

    @Override
    public void execute(OperationContext session) throws ConnectorException {

        String schema = session.getStringValue(schemaParam);
        String table = session.getStringValue(tableParam);

        // The "connection" value must be a DataAccessFactory. Any other type fails here with a
        // ClassCastException, before the try block, so it is not wrapped as a ConnectorException.
        IDataAccess dataAccess = ((DataAccessFactory)session.readValue("connection")).getDataAccess();

        SqlSelectStatement selectStatement = new SqlSelectStatement(null);

        SqlCollection columns = new SqlCollection();
        // A single wildcard column selects every column of the system table.
        columns.add(new SqlWildcardColumn());

        selectStatement.setColumns(columns);
        // The schema and table names are used as given, with a null catalog.
        selectStatement.setTable(
            SqlTable.createBuilder((String)null, schema, table).build());

        // The outer try turns any failure, including one from closing, into a ConnectorException
        // with the message from ExceptionText, keeping the original exception as its cause.
        try {
            IDataStatement dataStatement = null;
            IResultSet result = null;
            try {
                dataStatement = dataAccess.createStatement(
                    new SQLQuery(
                        new SqlParser(selectStatement.toString(), selectStatement, StatementType.SELECT),
                        1));     

                result = dataAccess.executeQuery(dataStatement, null, 0);

                fillResult(session, result);
            } finally {
                // The result set is closed before the statement that produced it. Each close is
                // skipped when creation failed and left the reference null.
                if (result != null) {
                    result.close();
                }
                if (dataStatement != null) {
                    dataStatement.close();
                }
            }   
        } catch (Exception e) {
            throw new ConnectorException(null, ExceptionText.getMessage(e), e);
        }
    }

    public static void fillResult(OperationContext session, IResultSet result) throws Exception {

        HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        ColumnInfo[] meta = result.getMetadata(); 
            
        // Each column becomes one schema record, committed separately. The display name is the
        // alias when that is non-empty, otherwise the column name.
        for (int i=0; i < meta.length; i++) {

            ColumnInfo c = meta[i];
            final String name = !StringUtils3.isNullOrEmpty(c.getColumnAlias()) ? c.getColumnAlias() : c.getColumnName();

            session.putString("Ordinal", ""+i);
            session.putString("@isschema", "true");
            session.putString("IsKey", c.getIsKey() ? "true" : "false");
            session.putString("NumericScale", c.getScale() + "");
            session.storeValue("NumericPrecision", c.getPrecision() + "");
            session.putString("ColumnSize", c.getColumnSize() + "");
            session.putString("SystemDataType", TypeNames.getTypeName(c.getDataType()));
            session.putString("Description", c.getDescription());
            session.putString("IsAutoIncrement", c.getIsAutoIncrement() ? "true" : "false");
            session.putString("BaseCatalogName", c.getCatalogName());
            session.putString("BaseSchemaName", c.getSchemaName());
            session.putString("BaseTableName", c.getTableName());
            session.putString("TableName", c.getTableAlias());
            session.putString("BaseColumnName", c.getColumnName());
            session.putString("ColumnName", name);
            session.commit();

            // Keys are lower-cased names. If two columns share a name ignoring case, the later
            // ordinal replaces the earlier one.
            fieldMap.put(name.toLowerCase(), i);
        }

        ResultRow resultRow = session.getSchema();
        resultRow.setStructured(true);
        while (result.next()) {
            Vector<String> row = new Vector<String>();
            for (int j=0; j < meta.length; j++) {
                // Every value is requested as a string, so each row holds one string per metadata
                // column in ordinal order, matching the indexes in fieldMap.
                row.add((String)result.getValue(j, 12 /* String type */));
            }
            // Each row reattaches the same name map with its own value list before being
            // committed.
            resultRow.setAttributeMap(fieldMap);
            resultRow.setAttributeList(row);
            session.commit();
        }
    }
}
