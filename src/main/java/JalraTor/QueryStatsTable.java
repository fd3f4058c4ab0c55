package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * System table sys_querystats, one row per ConnectionInfo returned by ConnectionRegistry.
 */
class QueryStatsTable extends AbstractMetaTable
{
  /**
   * These indices are both array positions in columns and value positions in each row, so they
   * must stay 0 to 4 and in step.
   */
  public static final int ID = 0;
  public static final int SQL = 1;
  public static final int START_TIME = 2;
  public static final int IS_RUNNING = 3;
  public static final int AFFECTED_ROWS = 4;

  public QueryStatsTable()
  {
    super("sys_querystats");
  }

  @Override
  public void initialize() throws Exception
  {
    columns = new ColumnInfo[5];
    columns[ID] = createVarcharColumn(ID, "Id", 255);
    columns[SQL] = createVarcharColumn(SQL, "Sql", 255);
    columns[START_TIME] = createTimestampColumn(START_TIME, "StartTime");
    columns[IS_RUNNING] = createBooleanColumn(IS_RUNNING, "IsRunning");
    columns[AFFECTED_ROWS] = createBigIntColumn(AFFECTED_ROWS, "AffectedRows");
    super.initialize();
  }

  @Override
  public List<ResultRow> queryRows(IDataAccess connection, SqlQueryStatement statement, QueryParameterCollection parameters) throws Exception
  {
    // Filters on Id and ConnectionId are pulled from the query and passed to the registry lookup.
    String propertyId = getFilterValue(statement, "Id", parameters);
    String connId = getFilterValue(statement, "ConnectionId", parameters);
    return listRows(connId, propertyId);
  }

  private List<ResultRow> listRows(String connectionId, String queryId) throws Exception
  {
    List results = new ArrayList();
    ConnectionInfo[] entries = ConnectionRegistry.listEntries(connectionId, queryId);
    for (ConnectionInfo info : entries)
    {
      results.add(toRow(info));
    }
    return results;
  }

  private ResultRow toRow(ConnectionInfo info) throws Exception
  {
    ColumnInfo[] columnsArray = appendColumns(columns, null);
    HashMap columnLookup = indexColumnsByName(columnsArray);

    Vector values = new Vector(columnsArray.length);
    // setSize fills the Vector with nulls so set() can be called by index.
    values.setSize(columnsArray.length);

    values.set(ID, info.id);
    values.set(SQL, info.sql);
    // A missing start time stays null instead of being formatted.
    values.set(START_TIME, info.startTime == null ? null : info.startTime.format("yyyy-MM-dd HH:mm:ss"));
    values.set(IS_RUNNING, info.isEnabled() ? "true" : "false");
    values.set(AFFECTED_ROWS, info.affectedRows + "");

    AttributeMap emptyAttrMap = new AttributeMap(false, columnLookup, values, null);
    RowKey emptyNode = new RowKey("", emptyAttrMap);
    return new ItemAdapter(emptyNode, true);
  }
}
