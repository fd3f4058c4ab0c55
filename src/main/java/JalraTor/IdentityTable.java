/*
 * Builds the sys_identity meta table, one row per record touched by the last operation on a
 * connection: key value, batch id, operation kind and error message. queryRows takes the last
 * result from the connection context. When that result carries rows, each becomes an output row.
 * Otherwise it queries a LastResultInfo table through the bulk rows manager and converts its
 * records the same way. findKeyColumn finds the first key column of the affected table, whose
 * value fills the Id column.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Table containing information about the last result.
 */
class IdentityTable extends AbstractMetaTable
{
  /**
   * These constants are both the column positions set in initialize and the slots in each row's
   * value vector.
   */
  public static final int COLUMN_ID = 0;
  public static final int COLUMN_BATCH = 1;
  public static final int COLUMN_OPERATION = 2;
  public static final int COLUMN_MESSAGE = 3;

  public IdentityTable()
  {
    super("sys_identity");
  }

  @Override
  public void initialize() throws Exception
  {
    columns = new ColumnInfo[4];
    columns[0] = createVarcharColumn(COLUMN_ID, "Id", 255);
    columns[1] = createVarcharColumn(COLUMN_BATCH, "Batch", 255);
    columns[2] = createVarcharColumn(COLUMN_OPERATION, "Operation", 255);
    columns[3] = createVarcharColumn(COLUMN_MESSAGE, "Message", 255);

    super.initialize();
  }

  @Override
  public List<ResultRow> queryRows(IDataAccess sender, SqlQueryStatement statement, 
    QueryParameterCollection parameterCollection) throws Exception
  {
    // The sender must be a ConnectionWrapper over a ConnectionContext. Any other type fails with a
    // ClassCastException.
    ConnectionContext context = (ConnectionContext)((ConnectionWrapper)sender).getConnection();
    OperationResult result = context.getLastResult();

    List<ResultRow> resultRows = new ArrayList<ResultRow>();
    ColumnInfo[] outputColumns = appendColumns(columns, null);
    HashMap columnIndexMap = indexColumnsByName(outputColumns);

    // With no last result, the table is empty.
    if (result != null)
    {
      String keyName = findKeyColumn(result.getTable(), context);
      List rows = result.getRows();
      String batch = result.getBatchId();
      SqlParser parser = result.getParser();

      // A missing parser or any statement type other than these four is reported as UNKNOWN.
      String operation = "UNKNOWN";
      if (parser != null)
      {
        if (parser.getStatementType() == StatementType.INSERT)
          operation = "INSERTED";
        else if (parser.getStatementType() == StatementType.UPDATE)
          operation = "UPDATED";
        else if (parser.getStatementType() == StatementType.DELETE)
          operation = "DELETED";
        else if (parser.getStatementType() == StatementType.UPSERT)
          operation = "UPSERTED";
      }

      if (rows != null)
      {
        for (Object o : rows)
        {
          ResultRow row = (ResultRow)o;
          // setSize fills the vector with nulls, so columns not set below, such as Message for a
          // successful row, stay null.
          Vector printValues = new Vector(outputColumns.length);
          printValues.setSize(outputColumns.length);

          // When the table has no key column, the row's Id attribute is used instead.
          printValues.set(COLUMN_ID, row.getAttribute(StringUtils3.isBlank(keyName) ? "Id" : keyName));
          printValues.set(COLUMN_BATCH, batch);
          printValues.set(COLUMN_OPERATION, operation);

          // With a default of false, a row lacking a Success value is handled as failed.
          boolean success = StringUtils3.asBoolean(row.getAttribute("Success"), false);
          if (!success)
          {
            String errorMessage = row.getAttribute("ErrorMessage");
            String errorCode = row.getAttribute("ErrorStatusCode");
            // Message is set only when an error message exists. Code "404" with message "Not
            // found" gives "404:Not found", and a blank code gives just "FAILED".
            if (!StringUtils3.isBlank(errorMessage))
              printValues.set(COLUMN_MESSAGE, StringUtils3.isBlank(errorCode) ? "FAILED" : (errorCode + ":" + errorMessage));
          }

          RowKey element = new RowKey("", new AttributeMap(false, columnIndexMap, printValues, null));
          resultRows.add(new ItemAdapter(element, true));
        }
      }
      else
      {
        // Query the LastResultInfo table directly.
        UpdateCache dataTable = context.getBulkRowsManager();
        IDataStatement queryParams = null;
        IResultSet dataSet = null;
        CachedColumns infoList;

        try
        {
          // Any failure while building or running this query ends the call: opened resources are
          // closed and the empty list is returned.
          SqlTable table = SqlTable.createBuilder("LastResultInfo").build();
          queryParams = dataTable.createSelectStatement(table);
          dataSet = dataTable.getDataAccess(table).executeQuery(queryParams, null, 0);
          infoList = new CachedColumns(dataSet.getMetadata());
        }
        catch (Exception notSupported)
        {
          if (dataSet != null)
            dataSet.close();
          if (queryParams != null)
            queryParams.close();
          return resultRows;
        }

        try
        {
          int indexSuccess = infoList.indexOf("Success", null);
          int indexStatusCode = infoList.indexOf("ErrorStatusCode", null);
          int indexMessage = infoList.indexOf("ErrorMessage", null);
          // An index of -1 means no key column, which leaves Id null for every row.
          int indexKey = StringUtils3.isBlank(keyName) ? -1 : infoList.indexOf(keyName, null);

          while (dataSet.next())
          {
            Vector printValues = new Vector(outputColumns.length);
            printValues.setSize(outputColumns.length);

            if (indexKey > -1)
              printValues.set(COLUMN_ID, (String)dataSet.getValue(indexKey, java.sql.Types.VARCHAR));
            printValues.set(COLUMN_BATCH, batch);
            printValues.set(COLUMN_OPERATION, operation);

            // Failure handling matches the row branch above, but the values are read by column
            // index from the result set.
            boolean success = (Boolean)dataSet.getValue(indexSuccess, java.sql.Types.BOOLEAN);
            if (!success)
            {
              String errorMessage = (String)dataSet.getValue(indexMessage, java.sql.Types.VARCHAR);
              String errorCode = (String)dataSet.getValue(indexStatusCode, java.sql.Types.VARCHAR);
              if (!StringUtils3.isBlank(errorMessage))
                printValues.set(COLUMN_MESSAGE, StringUtils3.isBlank(errorCode) ? "FAILED" : (errorCode + ":" + errorMessage));
            }

            RowKey element = new RowKey("", new AttributeMap(false, columnIndexMap, printValues, null));
            resultRows.add(new ItemAdapter(element, true));
          }
        }
        finally
        {
          try
          {
            // Errors while closing are swallowed so the collected rows are still returned.
            dataSet.close();
          }
          catch (Exception ex)
          {
          }
        }
      }
    }

    return resultRows;
  }

  /**
   * Returns the first column flagged as a key, or "" when the table is null, has no key, or the
   * column lookup throws.
   */
  public static String findKeyColumn(SqlTable table, IDataConnection connection)
  {
    String keyName = "";
    try
    {
      if (table != null)
      {
        for (ColumnInfo info : connection.getColumns(table.getCatalog(), table.getSchema(), table.getName()))
        {
          if (info.getIsKey())
          {
            keyName = info.getColumnName();
            break;
          }
        }
      }
    }
    catch (Exception ex)
    {
    }
    return keyName;
  }
}
