/*
 * Wraps an IResultSet and exposes its columns followed by synthetic sync columns whose values are
 * produced here rather than read from the source. getMetadata builds and caches the widened column
 * list, the positions of the synthetic columns and the mapping from outer to inner column numbers;
 * getValue checks those positions first and forwards every other column through mapping.
 * getMetadata must run before any getValue call, since until then mapping and metadata are null.
 * Row movement, rows affected, page watchers and close go straight to the wrapped set.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

import java.sql.Types;

class SyncResultSet2 implements IResultSet {

  private IResultSet inner;
  private ColumnInfo[] metadata;
  private String keyColumn;
  /**
   * Positions of synthetic columns stay -1 until getMetadata assigns them; -1 never matches a real
   * column, so getValue skips that case.
   */
  private int activeIndex;
  private int startIndex;
  private int endIndex;
  private int operationIndex;
  private int versionIndex;
  private String strVersion;
  private int keyIndex;
  /**
   * Outer column number to inner column number; source columns map to themselves.
   */
  private int[] mapping;
  private boolean bolKeyed;
  private boolean bolFullSync = false;
  private boolean readOperation;


  /**
   * keyIndex is looked up once against the source columns by alias or name and stays -1 when
   * nothing matches; in full sync the start column reads from it.
   */
  public SyncResultSet2(IResultSet results, boolean blnKeyed, String strKeyColumn, boolean caseSensitive, boolean bolFullSync, boolean blnReadOperation) throws Exception {
    inner = results;

    activeIndex = -1;
    startIndex = -1;
    endIndex = -1;
    operationIndex = -1;
    versionIndex = -1;
    keyIndex = -1;
    bolKeyed = blnKeyed;
    this.bolFullSync = bolFullSync;
    readOperation = blnReadOperation;

      keyIndex = findColumnIndex(inner.getMetadata(), strKeyColumn, caseSensitive);
  }

  /**
   * Returns the name of the first source column flagged as a key and caches it in keyColumn; if
   * none is flagged, the earlier cached value, or null, is returned.
   */
  public String getKeyColumnName() throws Exception
  {
    ColumnInfo[] metadata = inner.getMetadata();
    for (int i = 0; i < metadata.length; i++)
    {
      if (metadata[i].getIsKey())
      {
        keyColumn = metadata[i].getColumnName();
        metadata = null;
        break;
      }
    }
    return keyColumn;
  }

  public void setSyncVersion(String strVersion)
  {
    this.strVersion = strVersion;
  }

  @Override
  public boolean previous() throws Exception
  {
    return inner.previous();
  }

  @Override
  public boolean next() throws Exception
  {
    return inner.next();
  }

  @Override
  public boolean absolute(int position) throws Exception
  {
    return inner.absolute(position);
  }

  @Override
  public void close() throws Exception
  {
    inner.close();
    // Dropping the cache makes getColumnCount return 0 afterwards.
    metadata = null;
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception
  {
    // Built once; later calls return the cached array until close clears it.
    if (metadata == null)
    {
      int i = 0;
      int j = 0;
      int colcount = 0;
      ColumnInfo[] metadata1 = inner.getMetadata();
      // Read operations and full syncs add 3 columns, keyed incremental writes add 5, other writes
      // add 3. Example: 4 source columns, keyed, not full, not read gives 9.
      if (readOperation) {
        colcount = metadata1.length + 3;
        j = metadata1.length + 3;
      }
      else if ((bolKeyed) && (!bolFullSync)) {
        colcount = metadata1.length + 5;
        j = metadata1.length + 5;
      } else {
        colcount = metadata1.length + 3;
        j = metadata1.length + 3;
      }

      ColumnInfo[] resultArray = new ColumnInfo[colcount];
      mapping = new int[j];
      for (int k = 0; k < metadata1.length; k++)
      {
        // Key columns are replaced by a copy with the same name, type and sizes but every flag
        // false, so the key marking is not passed on.
        if (metadata1[k].getIsKey()) {
          MetaInfo metaInfo = new MetaInfo(i, "", "", "", "", metadata1[k].getColumnName(), metadata1[k].getColumnName(), metadata1[k].getDataType(), metadata1[k].getBinaryDataType(), metadata1[k].getColumnSize(), metadata1[k].getPrecision(), metadata1[k].getScale(), false, false, false, false, false, false, false, null, null, null);
          resultArray[k] = metaInfo;
          mapping[k] = i;
          i++;
        }
        else
        {
          // i and k advance together, so source columns keep their positions.
          resultArray[i] = metadata1[i];
          mapping[k] = i;
          i++;
        }
      }
      // Writes and full syncs get active, start and end at n, n+1, n+2; with n = 4 from the
      // example, that is 4, 5 and 6.
      if ((!readOperation) || (bolFullSync)) {
        MetaInfo active = new MetaInfo(i, "", "", "", "", "_cdatasync_active", "_cdatasync_active", Types.BOOLEAN, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
        MetaInfo startDate = new MetaInfo(i + 1, "", "", "", "", "_cdatasync_start", "_cdatasync_start", Types.TIMESTAMP, 0, 20, 0, 0, false, false, false, true, false, false, false, null, null, null);
        MetaInfo endDate = new MetaInfo(i + 2, "", "", "", "", "_cdatasync_end", "_cdatasync_end", Types.TIMESTAMP, 0, 20, 0, 0, false, false, false, true, false, false, false, null, null, null);
        resultArray[i] = active;
        activeIndex = i;
        mapping[activeIndex] = i;
        resultArray[(i + 1)] = startDate;
        startIndex = (i + 1);
        mapping[startIndex] = (i + 1);
        resultArray[(i + 2)] = endDate;
        endIndex = (i + 2);
        mapping[endIndex] = (i + 2);
        metadata = resultArray;
      } else if ((readOperation) && (!bolFullSync)) {
        MetaInfo active = new MetaInfo(i, "", "", "", "", "_cdatasync_operation", "_cdatasync_operation", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        MetaInfo startDate = new MetaInfo(i + 1, "", "", "", "", "_cdatasync_version", "_cdatasync_version", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        MetaInfo endDate = new MetaInfo(i + 2, "", "", "", "", "_cdatasync_start", "_cdatasync_start", Types.TIMESTAMP, 0, 20, 0, 0, false, false, false, true, false, false, false, null, null, null);
        resultArray[i] = active;
        operationIndex = i;
        mapping[operationIndex] = i;
        resultArray[(i + 1)] = startDate;
        versionIndex = (i + 1);
        mapping[versionIndex] = (i + 1);
        resultArray[(i + 2)] = endDate;
        startIndex = (i + 2);
        mapping[startIndex] = (i + 2);
        metadata = resultArray;
      }
      // Keyed incremental writes also get operation and version at n+3 and n+4, which is 7 and 8
      // in the example.
      if ((bolKeyed) && (!bolFullSync) && (!readOperation)) {
        MetaInfo active = new MetaInfo(i + 3, "", "", "", "", "_cdatasync_operation", "_cdatasync_operation", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        MetaInfo startDate = new MetaInfo(i + 4, "", "", "", "", "_cdatasync_version", "_cdatasync_version", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        resultArray[(i + 3)] = active;
        operationIndex = (i + 3);
        mapping[operationIndex] = (i + 3);
        resultArray[(i + 4)] = startDate;
        versionIndex = (i + 4);
        mapping[versionIndex] = (i + 4);
        metadata = resultArray;
      }
    }
    return metadata;
  }

  @Override
  public Object getValue(int column) throws Exception {
    // Uses the data type from the cached metadata, so getMetadata must have been called.
    return getValue(column, metadata[column].getDataType());
  }

  @Override
  public Object getValue(int column, int dataType) throws Exception {
    // In full sync the start column carries the row's value at keyIndex instead of a timestamp,
    // and operation and version positions stay -1.
    if (bolFullSync) {
      if (column == activeIndex) {
        return Boolean.valueOf(true);
      }
      if (column == startIndex) {
        return inner.getValue(keyIndex, dataType);
      }
      if (column == endIndex) {
        return null;
      }
      return inner.getValue(mapping[column], dataType);
    }
    // Incremental rows are stamped active, started now, with no end, operation "I" and the version
    // from setSyncVersion, null if it was never called.
    if (column == activeIndex) {
      return Boolean.valueOf(true);
    }
    if (column == startIndex) {
      return DateTimeValue.now();
    }
    if (column == endIndex) {
      return null;
    }
    if (column == operationIndex) {
      return "I";
    }
    if (column == versionIndex) {
      return strVersion;
    }
    return inner.getValue(mapping[column], dataType);
  }

  @Override
  public int getColumnCount() {
    return metadata != null ? metadata.length : 0;
  }

  @Override
  public int getRowsAffected() throws Exception {
    return inner.getRowsAffected();
  }

  @Override
  public void addNextPageWatcher(INextPageWatcher watcher) {
    inner.addNextPageWatcher(watcher);
  }

  public static boolean equalsIgnoreCase(String s, String t, boolean caseSensitive) {
    // Case-sensitive comparison treats two nulls as equal and a single null as unequal.
    if (caseSensitive) {
      return s == null ? t == null : s.equals(t);
    }
    return StringUtils3.equalsIgnoreCase(s, t);
  }

  /**
   * An alias, when present, is the only name compared; the column name is checked only for columns
   * without one. Returns the first match's position, or -1.
   */
  public static int findColumnIndex(ColumnInfo[] columns, String columnName, boolean caseSensitive)
  {
    int index = 0;
    for (ColumnInfo column : columns)
    {
      if (column.getColumnAlias() != null)
      {
        if (equalsIgnoreCase(columnName, column.getColumnAlias(), caseSensitive)) return index;
      }
      else if (equalsIgnoreCase(columnName, column.getColumnName(), caseSensitive)) return index;
      index++;
    }

    return -1;
  }
}
