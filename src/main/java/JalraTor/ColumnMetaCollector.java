package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

/**
 *
 * <p>Collects column metadata:</p>
 * <ul>
 * <li>Handle errors in strict mode</li>
 * <li>Filter out hidden and pseudo columns</li>
 * <li>Copies the visited columns into an internal collection</li>
 * </ul>
 *
 **/
class ColumnMetaCollector implements ColumnHandler
{
  private Exception lastException;
  private CachedColumns collector;
  private boolean detailed = false, strictMode = false;
  private PseudoColumnFilter pseudoFilter;

  /**
   * Initializes the collector.
   *
   * @param strictMode whether to use strict mode.
   */
  public ColumnMetaCollector(boolean strictMode)
  {
    this.collector = new CachedColumns();
    this.strictMode = strictMode;
  }

  /**
   * Sets whether to use detail data.
   *
   * @param detailed
   */
  public void setDetailed(boolean detailed)
  {
    this.detailed = detailed;
  }

  /**
   * Sets a filter instance to filter out pseudo columns if necessary.
   *
   * @param pseudoFilter
   */
  public void setPseudoFilter(PseudoColumnFilter pseudoFilter)
  {
    this.pseudoFilter = pseudoFilter;
  }

  /**
   * Visits a metadata column definition to append into collector.
   *
   * @param reader
   * @param table
   * @param column requested column definition.
   * @param active column info.
   */
  @Override
  public void handleColumn(ColumnMetaInfoReader reader, SqlTable table,
                          SqlColumn column, ColumnInfo active)
  {
    // In strict mode a column that was not found becomes a placeholder entry instead of a null, so
    // the listing still has every requested column.
    if (this.strictMode)
    {
      String tableName = table != null
          ? table.getName() : "", columnName = column.getColumnName();
      if (active == null)
      {
        // column not found 
        active = new ColumnInfo(-1, "", "", tableName,
            columnName, 12, 0, 2000, 0, 0, false,
            false, false, true, true, false, false, null, null, null);
      }
    }

    String tableName = active.getTableName(), columnName = active.getColumnName();

    // table alias takes precedense over its name
    if (table != null)
    {
      // Names are taken from the table and column objects, so aliases are used when set; otherwise
      // the active info's names are kept.
      tableName = table.getAlias();
    }

    boolean needFilter = false;

    // Only wildcard expansion drops hidden columns and pseudo columns the filter does not match;
    // named columns are always kept.
    if (column instanceof SqlWildcardColumn)
    {
      // wildcard column
      try
      {
        if (StringUtils3.asBoolean(
            active.getExtraInfo("IsPseudoColumn"), false) &&
            this.pseudoFilter != null && (!this.pseudoFilter.matches(tableName, columnName)))
        {
          needFilter = true;
        }
        else if (active.getIsHidden())
        {
          needFilter = true;
        }
      }
      catch (Exception e)
      {
        // A failed check is remembered and the column is still added.
        this.lastException = e;
      }
    }
    else
    {
      // take column alias into account
      columnName = column.getAlias();
    }

    if (!needFilter)
    {
      // The index passed is the current count, so entries are numbered 0, 1, 2, ... in visit
      // order.
      this.collector.add(createMetaInfo(this.collector.size(), active,
          tableName, columnName));
    }
  }

  /**
   * Handles column metadata reading error.
   *
   * @param reader
   * @param table
   * @param column denied column.
   * @param error  error instance.
   * @param retry  error handled in strict mode.
   */
  @Override
  public void handleMissingColumn(ColumnMetaInfoReader reader, SqlTable table,
                         SqlColumn column, ConnectorException error, boolean[] retry)
  {
    if (this.strictMode && StringUtils3.equalsIgnoreCase(error.getCode(), "COLUMN_NOT_FOUND"))
    {
      // don't let columns missing break the operation.
      retry[0] = true;
    }
  }

  /**
   * Gets mounted column definitions.
   *
   * @return column metadata list.
   */
  public CachedColumns getCollector()
  {
    return this.collector;
  }

  /**
   * Gets last exception thrown during the column metadata
   * reading.
   *
   * @return lastException
   */
  public Exception getLastException()
  {
    return this.lastException;
  }

  /**
   * Converts the input active column into a new meta info with given
   * table and column name in initial order.
   *
   * @param initial    order.
   * @param active     definitions.
   * @param table      name.
   * @param columnName name with alias.
   * @return an instance of MetaInfo.
   */
  private MetaInfo createMetaInfo(int initial, ColumnInfo active,
                                  String table, String columnName)
  {
    MetaInfo info;

    // Detailed mode always reports nullable and never key or auto-increment, whatever the source
    // column says.
    if (this.detailed)
      info = new MetaInfo(initial, active.getCatalogName(),
          active.getSchemaName(), active.getTableName(),
          table, columnName, columnName, active.getDataType(), active.getBinaryDataType(),
          active.getColumnSize(), active.getPrecision(), active.getScale(),
          active.getIsDbGenerated(), active.getIsOwnedByDB(), active.getIsHidden(),
          true, active.getIsReadonly(), false, false, active.getDescription(),
          active.getReference(), InfoUtilities.cloneExtraInfo(active));
    else
      info = new MetaInfo(initial, active.getCatalogName(),
          active.getSchemaName(), active.getTableName(),
          table, columnName, columnName, active.getDataType(), active.getBinaryDataType(),
          active.getColumnSize(), active.getPrecision(), active.getScale(),
          active.getIsDbGenerated(), active.getIsOwnedByDB(), active.getIsHidden(),
          active.getIsNullable(), active.getIsReadonly(), active.getIsKey(),
          active.getIsAutoIncrement(), active.getDescription(), active.getReference(),
          InfoUtilities.cloneExtraInfo(active));

    return info;
  }
}
