package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;

import java.sql.Types;

/**
 * Wraps a MySqlCdcResultSet and adds sync columns after its columns, leaving out the source's last column.
 * Index fields stay -1 when their column is absent, so the checks in getValue never match them.
 */
class SyncResultSet implements IResultSet
{
  //////////////////////////////////////////////////////////////////////////////
  //
  // Private data members
  //
  //////////////////////////////////////////////////////////////////////////////

  private MetaInfo[] metaInfos ;

  private MySqlCdcResultSet delegate ;

  private boolean activeTracking ;
  private boolean operationTracking ;
  private int[] columnMap ;

  int activeIndex ;
  int startIndex ;
  int endIndex ;
  int operationIndex ;
  int versionIndex ;

  //////////////////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  //////////////////////////////////////////////////////////////////////////////

  public SyncResultSet(MySqlCdcResultSet rs,
                       boolean _activeTracking,
                       boolean _operationTracking)
  {
    delegate = rs ;

    activeIndex = -1 ;
    startIndex = -1 ;
    endIndex = -1 ;
    operationIndex = -1 ;
    versionIndex = -1 ;

    activeTracking = _activeTracking ;
    operationTracking = _operationTracking ;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // IResultSet implementation
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Passes the given values on to the underlying row source
   * @exception Exception On failure
   */
  public void bindParameter(int index, String value, int type) throws Exception {
    // The arguments go straight to setBinlogPosition on the row source, unchanged.
    delegate.setBinlogPosition(index, value, type);
  }

  /**
   * Moves the rowset iterator to the previous row
   * @exception Exception On failure
   */
  @Override
  public boolean previous() throws Exception
  {
    return delegate.previous() ;
  }

  /**
   * Moves the rowset iterator to the next row
   * @exception Exception On failure
   */
  @Override
  public boolean next() throws Exception
  {
    return delegate.next() ;
  }

  /**
   * Moves the rowset iterator to the given row
   * @exception Exception On failure
   */
  @Override
  public boolean absolute(int index) throws Exception{
    return delegate.absolute(index) ;
  }

  /**
   * Closes the underlying rowset
   * @exception Exception On failure
   */
  @Override
  public void close() throws Exception
  {
    delegate.close() ;
  }

  /**
   * Gets metadata information for all columns in the rowset
   * @return An array of ColumnInfo objects
   * @exception Exception On failure
   */
  @Override
  public ColumnInfo[] getMetadata() throws Exception{
    // Built once and cached. The first source column supplies the catalog, schema, table and alias
    // for every added column, so the delegate must report at least one column.
    if(metaInfos == null)
    {
      ColumnInfo[] cis = delegate.getMetadata() ;

      String catalog = cis[0].getCatalogName() ;
      String schema = cis[0].getSchemaName() ;
      String table = cis[0].getTableName() ;
      String tableAlias = cis[0].getTableAlias() ;

      int numCols ;
      int numColMaps ;
      if(operationTracking)
      {
        numCols = cis.length + 2 ;
        numColMaps = cis.length + 2 ;
      }
      else if(activeTracking)
      {
        numCols = cis.length + 4 ;
        numColMaps = cis.length + 4 ;
      }
      else
      {
        // Only the active, start and end columns are added here, so numCols is one more than these
        // three need. With 5 source columns the last slot (7) stays null.
        numCols = cis.length + 2 ;
        numColMaps = cis.length + 2 ;
      }

      MetaInfo[] _metaInfos = new MetaInfo[numCols] ;

      // Maps output column positions to the positions of the source columns
      columnMap = new int[numColMaps] ;

      int pos = 0 ;

      if (operationTracking) {

        // The version column always takes the last output slot, so startIndex and operationIndex
        // fill the two slots before it. With 5 source columns: 4 copied (0-3), start 4, operation
        // 5, version 6 (numCols 7).
        versionIndex = numCols - 1;
        // The last source column is not copied over
        for(int i=0; i<cis.length - 1; i++)
        {
          _metaInfos[pos] = new MetaInfo(
            pos,
            cis[i].getCatalogName(),
            cis[i].getSchemaName(),
            cis[i].getTableName(),
            cis[i].getTableName(),
            cis[i].getColumnName(),
            cis[i].getColumnName(),
            cis[i].getDataType(),
            cis[i].getBinaryDataType(),
            cis[i].getColumnSize(),
            cis[i].getPrecision(),
            cis[i].getScale(),
            false,false,false,true,false,false,false,
            cis[i].getDescription(),
            cis[i].getReference(),
            InfoUtilities.getExtraInfo(cis[i])) ;

          columnMap[i] = pos ;

          if(StringUtils3.equalsIgnoreCase(_metaInfos[pos].getColumnName(), "log_pos")){
            // The version column reads its value from the copied "log_pos" column; if no column
            // has that name, the slot keeps 0 and the version value comes from source column 0.
            columnMap[versionIndex] = pos;
          }
          pos++ ;
        }

        startIndex = pos ;
        columnMap[startIndex] = pos ;

        operationIndex = pos+1 ;
        columnMap[operationIndex] = pos+1 ;

        // Add _cdatasync_start
        _metaInfos[startIndex] = new MetaInfo(
          columnMap[startIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_start", // target name
          "_cdatasync_start",
          Types.TIMESTAMP, // timestamp
          0, // Binary Type default to 0
          2,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        _metaInfos[operationIndex] = new MetaInfo(
          columnMap[operationIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_operation", // target name
          "_cdatasync_operation",
          Types.VARCHAR, // varchar
          0, // Binary Type default to 0
          100,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        // Add _cdatasync_version
        _metaInfos[versionIndex] = new MetaInfo(
          columnMap[versionIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_version", // target name
          "_cdatasync_version",
          Types.VARCHAR, // varchar
          0, // Binary Type default to 0
          100,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);
        this.metaInfos = _metaInfos ;
      }
      else if (activeTracking) {

        // Here the last slot is again the version column. With 5 source columns: 4 copied (0-3),
        // active 4, start 5, end 6, operation 7, version 8 (numCols 9).
        versionIndex = numCols - 1;
        // The last source column is not copied over
        for(int i=0; i<cis.length - 1; i++)
        {
          _metaInfos[pos] = new MetaInfo(
            pos,
            cis[i].getCatalogName(),
            cis[i].getSchemaName(),
            cis[i].getTableName(),
            cis[i].getTableName(),
            cis[i].getColumnName(),
            cis[i].getColumnName(),
            cis[i].getDataType(),
            cis[i].getBinaryDataType(),
            cis[i].getColumnSize(),
            cis[i].getPrecision(),
            cis[i].getScale(),
            false,false,false,true,false,false,false,
            cis[i].getDescription(),
            cis[i].getReference(),
            InfoUtilities.getExtraInfo(cis[i])) ;

          columnMap[i] = pos ;

          if(StringUtils3.equalsIgnoreCase(_metaInfos[pos].getColumnName(), "log_pos")){
            columnMap[versionIndex] = pos;
          }
          pos++ ;
        }

        activeIndex = pos ;
        columnMap[activeIndex] = pos ;

        startIndex = pos+1 ;
        columnMap[startIndex] = pos+1 ;

        endIndex = pos+2 ;
        columnMap[endIndex] = pos+2 ;

        operationIndex = pos+3 ;
        columnMap[operationIndex] = pos+3 ;

        // Add _cdatasync_active
        _metaInfos[activeIndex] = new MetaInfo(
          columnMap[activeIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_active", // target name
          "_cdatasync_active",
          Types.BOOLEAN, // boolean
          0, // Binary Type default to 0
          2,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        // Add _cdatasync_start
        _metaInfos[startIndex] = new MetaInfo(
          columnMap[startIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_start", // target name
          "_cdatasync_start",
          Types.TIMESTAMP, // timestamp
          0, // Binary Type default to 0
          2,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        _metaInfos[endIndex] = new MetaInfo(
          columnMap[endIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_end", // target name
          "_cdatasync_end",
          Types.TIMESTAMP, // timestamp
          0, // Binary Type default to 0
          2,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        _metaInfos[operationIndex] = new MetaInfo(
          columnMap[operationIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_operation", // target name
          "_cdatasync_operation",
          Types.VARCHAR, // varchar
          0, // Binary Type default to 0
          100,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        _metaInfos[versionIndex] = new MetaInfo(
          columnMap[versionIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_version", // target name
          "_cdatasync_version",
          Types.VARCHAR, // varchar
          0, // Binary Type default to 0
          100,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        this.metaInfos = _metaInfos ;
      }
      else {

        // The last source column is not copied over
        for(int i=0; i<cis.length - 1; i++)
        {
          _metaInfos[pos] = new MetaInfo(
            pos,
            cis[i].getCatalogName(),
            cis[i].getSchemaName(),
            cis[i].getTableName(),
            cis[i].getTableName(),
            cis[i].getColumnName(),
            cis[i].getColumnName(),
            cis[i].getDataType(),
            cis[i].getBinaryDataType(),
            cis[i].getColumnSize(),
            cis[i].getPrecision(),
            cis[i].getScale(),
            false,false,false,true,false,false,false,
            cis[i].getDescription(),
            cis[i].getReference(),
            InfoUtilities.getExtraInfo(cis[i])) ;

          columnMap[i] = pos ;
          pos++ ;
        }

        activeIndex = pos ;
        columnMap[activeIndex] = pos ;

        startIndex = pos+1 ;
        columnMap[startIndex] = pos+1 ;

        endIndex = pos+2 ;
        columnMap[endIndex] = pos+2 ;

        // Add _cdatasync_active
        _metaInfos[activeIndex] = new MetaInfo(
          columnMap[activeIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_active", // target name
          "_cdatasync_active",
          Types.BOOLEAN, // boolean
          0, // Binary Type default to 0
          2,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        // Add _cdatasync_start
        _metaInfos[startIndex] = new MetaInfo(
          columnMap[startIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_start", // target name
          "_cdatasync_start",
          Types.TIMESTAMP, // timestamp
          0, // Binary Type default to 0
          2,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        _metaInfos[endIndex] = new MetaInfo(
          columnMap[endIndex],
          catalog, // source
          schema,
          table,
          tableAlias,
          "_cdatasync_end", // target name
          "_cdatasync_end",
          Types.TIMESTAMP, // timestamp
          0, // Binary Type default to 0
          2,
          0, // Precision
          0, // Scale
          false,false,false,true,false,false,false,
          null, // Desc
          null, // attr ref
          null // extra data
		);

        this.metaInfos = _metaInfos ;


      }

    }

    return metaInfos ;
  }

  /**
   * Gets the value for a given column for the current row
   * @exception Exception On failure
   */
  @Override
  public Object getValue(int column) throws Exception{
    // getMetadata() must be called first; until then metaInfos is null and this throws.
    return getValue(column,metaInfos[column].getDataType()) ;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // IResultSet
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Gets the value for a given column for the current row
   * @exception Exception On failure
   */
  @Override
  public Object getValue(int column, int type) throws Exception{

    if(column == activeIndex) {
        // The active flag is the negation of the source column at the same position
        return !(Boolean) delegate.getValue(column, type) ;
    }

    if(column == startIndex)
    {
      return delegate.getEventTimestamp() ;
    }

    // The end column is always null here.
    if(column == endIndex)
    {
      return null ;
    }

    if(column == operationIndex)
    {
      return delegate.getEventType() ;
    }

    // Positions that are not generated columns are read through columnMap. Because each copied
    // column keeps its position, this passes the same index on, except for the version slot, which
    // maps to the "log_pos" column.
    return delegate.getValue(columnMap[column], type) ;
  }



  /**
   * Returns the total number of columns in the rowset
   */
  @Override
  public int getColumnCount()
  {
    // This stays 0 until getMetadata() has run.
    if (metaInfos != null) { return metaInfos.length; }
    else
    return 0 ;
  }

  /**
   * Returns the total rows affected in an update or insert operation
   * @exception Exception On failure
   */
  @Override
  public int getRowsAffected() throws Exception{
    return delegate.getRowsAffected() ;
  }

  /**
   * Adds a next page watcher to the rowset
   * @param watcher  A NextPageWatcher object
   */
  @Override
  public void addNextPageWatcher(INextPageWatcher watcher) {
    delegate.addNextPageWatcher(watcher) ;
  }

}
