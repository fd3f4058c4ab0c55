/*
 * Wraps another result set and forwards row stepping and value reads to it, while returning column
 * metadata rebuilt when the wrapper is constructed. For each column of the wrapped set, the
 * constructor first builds metadata placed at the catalog, schema, table and alias of the first
 * supplied column. It then replaces that metadata with the supplied column's own description when
 * a supplied column has a matching name. getValue(index) asks the wrapped set to convert each
 * value to the data type held in that rebuilt metadata.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;

class CachedResultSet implements IResultSet
{
  private IResultSet delegate_;
  private DataTypeConverter converter_;
  private MetaInfo[] metaInfos_;
  
  /**
   * columns must be non-null and non-empty whenever the wrapped set has any columns, because
   * columns[0] is read for every one of them.
   */
  public CachedResultSet(IResultSet inputResultSet, ColumnInfo[] columns) throws Exception
  {
    delegate_ = inputResultSet;
    converter_ = DataTypeConverter.defaultInstance.copy();
    
    ColumnInfo[] metadata = delegate_.getMetadata();
    metaInfos_ = new MetaInfo[metadata.length];
    for (int i = 0; i < metadata.length; i++)
    {
      // Example: a wrapped column that matches no supplied name, such as _cdatasync_deleted, keeps
      // this located metadata; a matching one is overwritten by the inner loop.
      metaInfos_[i] = toMetaInfoWithLocation(metadata[i], columns[0].getCatalogName(), columns[0].getSchemaName(), columns[0].getTableName(), columns[0].getTableAlias());
      for (int j = 0; j < columns.length; j++)
      {
        if (StringUtils3.sameText(metaInfos_[i].getColumnName(), columns[j].getColumnName()))
        {
          // The first match wins. toMetaInfo uses the supplied column's table name as the alias
          // too, so the alias from columns[0] is not carried over here.
          metaInfos_[i] = toMetaInfo(columns[j]);
          break;
        }
      }
    }
  }

  /**
   * Only forward movement through next is supported; previous and absolute return false without
   * moving the wrapped set.
   */
  public boolean previous() throws Exception
  {
    return false;
  }

  public boolean next() throws Exception
  {
    return delegate_.next();
  }

  public boolean absolute(int rowIdx) throws Exception
  {
    return false;
  }

  public void close() throws Exception
  {
    if (delegate_ != null) delegate_.close();
  }

  public ColumnInfo[] getMetadata() throws Exception
  {
    return metaInfos_;
  }

  public Object getValue(int index) throws Exception
  {
    // The target type comes from metaInfos_, so for a matched column the supplied column's data
    // type overrides whatever type the wrapped set reports.
    return delegate_.getValue(index, metaInfos_[index].getDataType());
  }

  public Object getValue(int index, int targetType) throws Exception
  {
    return delegate_.getValue(index, targetType);
  }

  public int getColumnCount()
  {
    return 0;
  }

  public int getRowsAffected() throws Exception
  {
    return 0;
  }

  public void addNextPageWatcher(INextPageWatcher watcher)
  {
  }
  
  protected MetaInfo toMetaInfo(ColumnInfo col)
  {
    return new MetaInfo(col.getOrdinal(), col.getCatalogName(), col.getSchemaName(), 
        col.getTableName(), col.getTableName(), 
        col.getColumnName(), col.getColumnName(), col.getDataType(), col.getBinaryDataType(),
        col.getColumnSize(), col.getPrecision(), col.getScale(),
        false, false, false, true, false, false, false, col.getDescription(), col.getReference(), InfoUtilities.getExtraInfo(col));
  }
  
  protected MetaInfo toMetaInfoWithLocation(ColumnInfo col, String catalogName, String schemaName, String tableName, String tableAlias)
  {
    // This column always gets data type 16 for both type arguments, whatever type the wrapped set
    // reports for it.
    if (StringUtils3.sameText(col.getColumnName(), "_cdatasync_deleted"))
    {
      return new MetaInfo(col.getOrdinal(), catalogName, schemaName, tableName, tableAlias, col.getColumnName(), col.getColumnName(), 16, 16, 
          col.getColumnSize(), col.getPrecision(), col.getScale(),
          false, false, false, true, false, false, false, col.getDescription(), col.getReference(), InfoUtilities.getExtraInfo(col));
    }
    
    return new MetaInfo(col.getOrdinal(), catalogName, schemaName, tableName, tableAlias, col.getColumnName(), col.getColumnName(), col.getDataType(), col.getBinaryDataType(), 
        col.getColumnSize(), col.getPrecision(), col.getScale(),
        false, false, false, true, false, false, false, col.getDescription(), col.getReference(), InfoUtilities.getExtraInfo(col));
  }
}
