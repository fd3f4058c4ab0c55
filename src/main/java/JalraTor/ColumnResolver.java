/*
 * Resolves a parsed SQL column to one of a fixed array of ColumnInfo entries, and builds column
 * metadata and SELECT statements from column lists. The first getColumnInfo call groups the array
 * into tableIndex by lower-cased table alias, then each lookup picks a table key from the column
 * or the passed table and searches that group by column alias or column name. setUseAliases
 * changes which of the two searches general columns get. The static helpers build ColumnInfo
 * arrays from result rows through ScriptDataAccess, and build a SELECT, or a parser over one, that
 * lists every column or only the key columns.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;

/**
 * This class provides a column resolution service.
 */
class ColumnResolver extends ColumnInfoProvider
{
  /**
   * Index key for columns without a table alias and for lookups with no table alias or name, so
   * unqualified columns on both sides meet in one group.
   */
  private static final String NO_TABLE_REF_KEY = "__no_table_ref_#cdata";

  /**
   * Built on the first getColumnInfo call and kept after that; keys are lower-cased table aliases,
   * NO_TABLE_REF_KEY and lower-cased internal table names, and two keys can point at the same
   * list.
   */
  private Hashtable<String,CachedColumns> tableIndex;
  private ColumnInfo[] columns;
  /**
   * False from the constructor; when true, a SqlGeneralColumn is also looked up by its alias
   * instead of its name.
   */
  private boolean useAliases;

  public ColumnResolver(ColumnInfo[] columns)
  {
    this.columns = columns;
    useAliases = false;
  }

  public void setUseAliases(boolean use)
  {
    useAliases = use;
  }

  @Override
  public ColumnInfo getColumnInfo(SqlTable table, SqlColumn column)
    throws Exception
  {
    ColumnInfo info = null;

    // The index is built only here, so the columns array is grouped once, on the first lookup.
    if (tableIndex == null)
    {
      tableIndex = buildTableIndex(columns);
    }
    String tableRef = null;
    SqlTable tableRef2 = column.getTable();

    // Use the column's own table when it has an alias, otherwise the table
    // passed in; take its alias, or its name when it has no alias.
    if (tableRef2 == null || StringUtils3.isNullOrEmpty(tableRef2.getAlias()))
    {
      tableRef2 = table;
    }
    // tableRef stays null only when the column has no table and none was passed, which then falls
    // through to NO_TABLE_REF_KEY.
    if (tableRef2 != null)
    {
      tableRef = tableRef2.getAlias();
      if (StringUtils3.isNullOrEmpty(tableRef))
      {
        tableRef = tableRef2.getName();
      }
    }
    if (StringUtils3.isNullOrEmpty(tableRef))
    {
      // no table alias or name
      tableRef = NO_TABLE_REF_KEY;
    }

    // find the columns indexed under the table reference
    String key = tableRef.toLowerCase();
    CachedColumns list = null;
    if (tableIndex.containsKey(key))
    {
      list = tableIndex.get(key);
    }
    // search the list by column alias or by column name
    if (list != null)
    {
      int idx = -1;
      // Columns that are not SqlGeneralColumn always match by alias when they have one; for
      // "a.Price AS P" as a SqlGeneralColumn with useAliases false the search uses "Price", and
      // with it true uses "P".
      boolean useColAlias = useAliases
        || !(column instanceof SqlGeneralColumn);
      String colAlias = column.getAlias();
      if (useColAlias && !StringUtils3.isNullOrEmpty(colAlias))
      {
        idx = list.indexOf(null, colAlias);
      }
      else
      {
        idx = list.indexOf(column.getColumnName(), null);
      }
      // A missing table key or an unmatched column leaves info null, which is returned as is.
      if (idx > -1)
      {
        info = (ColumnInfo)list.getAt(idx);
      }
    }
    return info;
  }

  /**
   * Takes the table name from the first row whose TableName attribute is not null, falling back to
   * tableHelpTagValue when that is null or empty. Row i of unquotedArr gives the BaseColumnName of
   * column i, so the list needs at least as many rows as getColumns returns.
   */
  public static ColumnInfo[] buildColumnInfos(IDataConnection con, String tableHelpTagValue,
    List<ResultRow> unquotedArr)
    throws Exception
  {
    String tableName = null;
    for (int i = 0; i < unquotedArr.size() && tableName == null; i++)
    {
      ResultRow r = unquotedArr.get(i);
      tableName = r.getAttribute("TableName");
    }
    if (StringUtils3.isNullOrEmpty(tableName))
    {
      tableName = tableHelpTagValue;
    }
    ScriptDataAccess c = new ScriptDataAccess(con, null);
    ColumnInfo[] cols = c.getColumns(tableName, unquotedArr, false);
    ColumnInfo[] outCols = new ColumnInfo[cols.length];
    for (int i = 0; i < cols.length; i++)
    {
      ColumnInfo col = cols[i];
      // If BaseColumnName is missing use the ColumnName.
      String baseColumnName = unquotedArr.get(i).getAttribute("BaseColumnName");
      // A row without BaseColumnName uses the column's own name, so an unaliased column keeps the
      // same base and display name.
      if (baseColumnName == null)
      {
        baseColumnName = col.getColumnName();
      }
      ColumnInfo newCol = MetaInfo.createFrom(
        i, col.getTableName(), col.getTableName(), baseColumnName, col.getColumnName(), col
          );
      outCols[i] = newCol;
    }
    return outCols;
  }

  /**
   * Lists every column, or only key columns when keysOnly is set, from a table named by
   * tableInfo's alias; with keysOnly and no key columns the list is empty but a statement is still
   * built. A null or empty cols array throws.
   */
  public static SqlQueryStatement buildSelectStatement(ColumnInfo[] cols,
    SqlTable tableInfo, boolean keysOnly, SqlStatement stmt) throws Exception
  {
    SqlQueryStatement statement = null;
    if (cols != null && cols.length > 0)
    {
      SqlCollection columns = new SqlCollection();
      for (int i = 0; i < cols.length; i++)
      {
        ColumnInfo col = cols[i];
        if (!keysOnly || (keysOnly && col.getIsKey()))
        {
          SqlTable tbl = null;
          SqlColumn tempColInfo2 = null;
          String theColumnAlias = col.getColumnAlias();
          SqlTable tempTable = null;
          // Without stmt, tbl stays null and each column is unqualified and keeps its own name.
          if (stmt != null)
          {
            if (!StringUtils3.isNullOrEmpty(col.getTableName()))
            {
              tempTable = stmt.getResolvedTable(col.getTableName());
              if (tempTable != null)
              {
                tbl = SqlTable.createBuilder(tempTable.getAlias()).build();
              }
            }
            // If stmt resolves the column alias, its underlying column name is used with the alias
            // kept; for alias "Total" resolving to "Amount", the column becomes Amount with alias
            // Total.
            if (!StringUtils3.isNullOrEmpty(theColumnAlias))
            {
              tempColInfo2 = stmt.getResolvedColumn(col.getTableName(),
                theColumnAlias);
            }
          }
          SqlGeneralColumn tmpCol = null;
          if (tempColInfo2 != null)
          {
            tmpCol = new SqlGeneralColumn(tbl,
              tempColInfo2.getColumnName(), theColumnAlias);
          }
          else
          {
            tmpCol = new SqlGeneralColumn(tbl, col.getColumnName());
          }
          columns.add(tmpCol);
        }
      }
      statement = new SqlSelectStatement(columns, null, null, null, null, false,
        SqlTable.createBuilder(tableInfo.getAlias()).build(),
        null, false, null, null, false, null
          );
    }
    else
    {
      throw ErrorFactory4.create(
        "MetadataSchemaMgr", "Unable to get schema.");
    }
    return statement;
  }

  public static SqlParser createParser(CachedColumns cols, String tableName, boolean keysOnly)
    throws Exception
  {
    // With no statement, columns are never qualified by a table or renamed through an alias.
    return createParser(cols, tableName, keysOnly, null);
  }

  /**
   * Same as buildSelectStatement, but reads from a CachedColumns, uses tableName as the FROM
   * table and wraps the statement in a parser. An empty list throws.
   */
  public static SqlParser createParser(CachedColumns cols, String tableName,
    boolean keysOnly, SqlStatement stmt) throws Exception
  {
    if (!cols.isEmpty())
    {
      SqlCollection columns = new SqlCollection();
      for (int i = 0; i < cols.size(); i++)
      {
        if (!keysOnly || (keysOnly && cols.isKey(i)))
        {
          SqlTable tbl = null;
          SqlColumn tempColInfo2 = null;
          String theColumnAlias = cols.getColumnAlias(i);
          SqlTable tempTable = null;
          if (stmt != null)
          {
            if (!StringUtils3.isNullOrEmpty(cols.getTableName(i)))
            {
              tempTable = stmt.getResolvedTable(cols
                .getTableName(i));
              if (tempTable != null)
              {
                tbl = SqlTable.createBuilder(tempTable.getAlias()).build();
              }
            }
            if (!StringUtils3.isNullOrEmpty(theColumnAlias))
            {
              tempColInfo2 = stmt.getResolvedColumn(cols
                .getTableName(i), theColumnAlias);
            }
          }
          SqlGeneralColumn tmpCol = null;
          if (tempColInfo2 != null)
          {
            tmpCol = new SqlGeneralColumn(tbl,
              tempColInfo2.getColumnName(), theColumnAlias);
          }
          else
          {
            tmpCol = new SqlGeneralColumn(tbl, cols.getColumnName(i));
          }
          columns.add(tmpCol);
        }
      }
      SqlQueryStatement statement = new SqlSelectStatement(columns,
        null, null, null, null, false,
        SqlTable.createBuilder(tableName).build(),
        null, false, null, null, false, null
          );
      return new SqlParser(statement);
    }
    else
    {
      throw ErrorFactory4.create(
        "MetadataSchemaMgr", "Unable to get schema.");
    }
  }

  /**
   * Groups columns in array order; a null array gives an empty map, so every lookup then returns
   * null.
   */
  private static Hashtable<String,CachedColumns> buildTableIndex(ColumnInfo[] columns)
  {
    Hashtable<String,CachedColumns> result = new
      Hashtable<String,CachedColumns>();
    if (columns == null)
    {
      return result;
    }
    for (int i = 0; i < columns.length; i++)
    {
      ColumnInfo column = columns[i];
      String tableRef = column.getTableAlias();

      // Index by the lower-cased table alias, or by NO_TABLE_REF_KEY when
      // the column has no table alias.
      String key = StringUtils3.isNullOrEmpty(tableRef) ? NO_TABLE_REF_KEY : tableRef.toLowerCase();

      // create list of columns matched to table
      CachedColumns list;
      if (result.containsKey(key))
      {
        list = result.get(key);
      }
      else
      {
        list = new CachedColumns();
        result.put(key, list);
        // also index the list under the internal table name, if any
        String name = column.getExtraInfo("InternalTableName");
        // Only checked when a group is first created, so the internal name comes from the first
        // column seen with that alias.
        if (!StringUtils3.isNullOrEmpty(name))
        {
          result.put(name.toLowerCase(), list);
        }
      }
      list.add(column);
    }
    return result;
  }
}
