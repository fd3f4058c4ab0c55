/*
 * Wraps a result set and appends one INTEGER column holding a running row number. The number
 * counts next calls, while every other column, all navigation and close pass through to the inner
 * set. getMetadata must run before getValue, which uses the extended metadata to recognise the
 * extra column.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

import java.sql.Types;

/**
 * This class wraps the default result set implementation and adds a new column containing the row's index. 
 */
class RowNumberResultSet implements IResultSet {
  private IResultSet inner;
  private ColumnInfo[] metadata;
  private String rowNumberName;
  /**
   * Incremented before each delegated next, so the first row reads 1; previous and absolute leave
   * it unchanged.
   */
  private int rowCount = 0;

  public RowNumberResultSet(IResultSet inner, String columnName){
    this.inner = inner;
    this.rowNumberName = columnName;
  }

  @Override
  public boolean previous() throws Exception {
    return inner.previous();
  }

  @Override
  public boolean next() throws Exception {
    rowCount++;
    return inner.next();
  }

  @Override
  public boolean absolute(int index) throws Exception {
    return inner.absolute(index);
  }

  @Override
  public void close() throws Exception {
    inner.close();
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    if(metadata == null){
      ColumnInfo[] metaInfo = inner.getMetadata();
      ColumnInfo[] newMetaInfo = new MetaInfo[metaInfo.length+1];
      
      // Get column info of the row number column
      int maxColumnPos = metaInfo[0].getOrdinal();
      for(int i=0; i<metaInfo.length; i++){
        newMetaInfo[i] = metaInfo[i];
        maxColumnPos = metaInfo[i].getOrdinal()>maxColumnPos?metaInfo[i].getOrdinal():maxColumnPos;
      }

      // Catalog, schema and table names are copied from the first inner column.
      newMetaInfo[metaInfo.length] = new MetaInfo(
        maxColumnPos+1,
        metaInfo[0].getCatalogName(), metaInfo[0].getSchemaName(), metaInfo[0].getTableName(), metaInfo[0].getTableName(), 
        rowNumberName, rowNumberName, 
        Types.INTEGER, 0, 10, 0, 0, false,false,false,false,true,true,true,"", null, null
        );
      
      metadata = newMetaInfo;
    }
    return metadata;
  }

  @Override
  public Object getValue(int index) throws Exception {
    // The last index, one past the inner columns, is the row-number column; with 3 inner columns,
    // index 3 returns rowCount.
    if(index == metadata.length-1){
      return rowCount;
    }
    return inner.getValue(index);
  }

  @Override
  public Object getValue(int index, int type) throws Exception {
    if(index == metadata.length-1){
      return rowCount;
    }
    return inner.getValue(index, type);
  }

  @Override
  public int getColumnCount() {
    return inner.getColumnCount()+1;
  }

  @Override
  public int getRowsAffected() throws Exception {
    return inner.getRowsAffected();
  }

  @Override
  public void addNextPageWatcher(INextPageWatcher watcher) {
    inner.addNextPageWatcher(watcher);
  }

}
