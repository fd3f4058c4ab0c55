/*
 * Presents a SyncResultSet3 change stream as table rows plus synchronization columns. With a
 * Wal2JsonParser each source row is returned at once, stamped with the parser's commit time. With
 * a TestDecodingParser, insert, update and delete rows wait in pendingRows until a commit row
 * arrives. The time parsed from that commit's text is then written into the name field of each
 * queued row as next() hands them out. getMetadata builds the output columns and columnMap once
 * and getValue reads both, so getMetadata must run first. withXid and withTracking choose which
 * active, start, end, operation and version columns are added.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;

import java.sql.Types;
import java.util.LinkedList;
import java.util.Queue;

class ChangeTrackingResultSet implements IResultSet {
  private SyncResultSet3 source;
  private MetaInfo[] columns;
  private boolean withTracking;
  private boolean withXid;
  /**
   * Decoded change rows still waiting for the commit row that gives them a time; next() drains
   * them first-in, first-out.
   */
  private Queue<ValueHolder> pendingRows = new LinkedList<ValueHolder>();
  /**
   * Row that getValue reads; while it is null, getValue returns null for every column.
   */
  private ValueHolder currentRow;
  /**
   * Time of the latest commit row, or of the Wal2Json parser; copied into each returned row's name
   * field, which getValue serves as the start column.
   */
  private String currentTime;

  /**
   * Filled by getMetadata. For a copied base column it holds the index into currentRow.values to
   * read; for an added column it holds the ordinal that column reports.
   */
  private int[] columnMap;
  /**
   * Positions of the added columns in the output. -1 means the column is absent in the current
   * mode, so the matching branch in getValue is never reached for a real column index.
   */
  int activeIndex;
  int startIndex;
  int endIndex;
  int operationIndex;
  int versionIndex;

  /**
   * Added column positions stay at -1 until getMetadata assigns them for the chosen mode.
   */
  public ChangeTrackingResultSet(SyncResultSet3 resultSet, boolean withTracking, boolean withXid) {
    source = resultSet;
    activeIndex = -1;
    startIndex = -1;
    endIndex = -1;
    operationIndex = -1;
    versionIndex = -1;
    currentTime = null;

    this.withTracking = withTracking;
    this.withXid = withXid;
  }

  @Override
  public boolean previous() throws Exception {
    // Moves only the source cursor; currentRow and pendingRows keep their state, so getValue still
    // reads the row last returned by next().
    return source.previous();
  }

  @Override
  public boolean next() throws Exception {
    // Rows queued by an earlier commit are handed out before the source is read again, each
    // getting that commit's time.
    if (null != pendingRows && !pendingRows.isEmpty()) {
      currentRow = pendingRows.poll();
      currentRow.name = currentTime;
      return true;
    }
    while (source.next()) {
      // a start marker row carries its own commit time
      if (source.dataParser instanceof Wal2JsonParser) {
        // Every source row is passed through unchanged, with no queuing, and its time is taken
        // from the parser.
        currentRow = source.currentRow;
        currentTime = ((Wal2JsonParser) source.dataParser).commitTime;
        currentRow.name = currentTime;
        return true;
      } else if (source.dataParser instanceof TestDecodingParser) {
        // 4: commit row, 0/1/2: insert/update/delete rows buffered until their commit
        if (source.currentRow.type == 4) {
          // readCommitTime returns null when the xid does not match, and the queued rows then
          // carry a null time.
          currentTime = readCommitTime();
          // A commit with nothing queued does not end the call; the loop keeps reading.
          if (null != pendingRows && !pendingRows.isEmpty()) {
            currentRow = pendingRows.poll();
            currentRow.name = currentTime;
            return true;
          }
        } else if (source.currentRow.type == 1 || source.currentRow.type == 2 || source.currentRow.type == 0) {
          // Queued without a time; it gets one only when the next commit row is read. Rows of any
          // other type are dropped.
          pendingRows.offer(source.currentRow);
        }
      }
    }
    // At the end of the source, rows still queued with no following commit row are not returned.
    return false;
  }

  /**
   * Stores the xid read from the inner result set in source.label. It parses the data column as a
   * COMMIT line only when that xid equals the current row's xid value; in every other case,
   * including a non-TestDecoding parser, it returns null.
   */
  public String readCommitTime() throws Exception {
    if (source.dataParser instanceof TestDecodingParser) {
      source.label = (String) (source.innerResultSet.getValue(source.xidIndex));
      if (StringUtils3.stringEquals(source.label, (String) source.currentRow.values[source.xidColumn])) {
        return parseCommitTime((String) source.innerResultSet.getValue(source.dataIndex));
      }
    }
    return null;
  }
    // Returns the text after the first word inside the parentheses of a COMMIT line
    private String parseCommitTime (String predicateString) throws Exception {
        // Scanning starts just past this prefix, so the first seven characters are never
        // inspected, and a string of seven or fewer characters yields null.
        String prefix = "COMMIT ";
        String changetime=null;
        // ts marks being inside the parentheses, te that the leading word inside them has been
        // skipped, and td that the closing parenthesis has been passed.
        boolean ts = false;
        boolean te = false;
        boolean td = false;
        StringBuilder sb = new StringBuilder();

        try {
            // Example: "COMMIT 5 (at X Y)" skips "at", appends "X Y", sets td at ")" and returns
            // "X Y". Text with no parentheses returns null.
            for (int index = prefix.length(); index < predicateString.length() + 1; ++index) {
                // The virtual trailing space at index length lets a value that ends with ")" still
                // be published.
                char current = (index < predicateString.length()) ? predicateString.charAt(index) : ' ';
                if (current == '(') {
                    // A "(" opens the capture only when none is open, and a "(" is never copied
                    // into the result.
                    if (ts == false && te == false) ts = ts ? false : true;
                } else if (current == ')') {
                    // After a normal span, ")" turns ts and te back to false and td to true, so
                    // later characters are no longer appended.
                    te = (te == false) ? true : false;
                    ts = ts == false ? true : false;
                    td = (td == false) ? true : false;
                } else if (current == ' ' && td) {
                    // Runs at every space after ")", but the builder no longer grows, so the value
                    // stays the same.
                    changetime = sb.toString();
                } else if (ts) {
                    if (te)
                        sb.append(current);
                    // The first space inside the parentheses ends the skipped leading word; every
                    // later character, spaces included, is appended.
                    if (current == ' ' && te == false)
                        te = (te == false) ? true : false;
                }
            }
        }
        catch (Exception e) {
            // Any runtime failure while scanning, such as a null input failing on length(), is
            // rewrapped with the raw text.
            throw new ConnectorException("[TestDecoding]", "Failed to parse change time, raw value: " + predicateString, e);
        }

        return changetime;
    }

  @Override
  public boolean absolute(int recordIndex) throws Exception {
    // As with previous, only the source cursor moves.
    return source.absolute(recordIndex);
  }

  @Override
  public void close() throws Exception {
    source.close();
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    // Built once and cached; later calls return the same array.
    if (columns == null) {
      ColumnInfo[] baseColumns = source.getMetadata();
      // Catalog, schema and table for the added columns come from the first base column, so an
      // empty base list fails here.
      String cat = baseColumns[0].getCatalogName();
      String schema = baseColumns[0].getSchemaName();
      String table = baseColumns[0].getTableName();
      int maxCount, maxMapIndex;
      // withXid takes priority over withTracking. The loops below copy all base columns but the
      // last, so the array holds n-1 base columns plus three added ones in xid mode (start,
      // operation, version), five in tracking mode, and three in plain mode (active, start, end).
      if (withXid) {
        maxCount = baseColumns.length + 2;
        maxMapIndex = baseColumns.length + 2;
      } else if (withTracking) {
        maxCount = baseColumns.length + 4;
        maxMapIndex = baseColumns.length + 4;
      } else {
        maxCount = baseColumns.length + 2;
        maxMapIndex = baseColumns.length + 2;
      }
      MetaInfo[] mappedColumns = new MetaInfo[maxCount];
      columnMap = new int[maxMapIndex];
      // lastMap starts at the first ordinal and becomes the largest ordinal copied; the added
      // columns are placed right after it.
      int lastMap = baseColumns[0].getOrdinal();
      if (withXid) {
        // The version column always takes the last array slot.
        versionIndex = maxCount - 1;
        // Example with four base columns of ordinals 0 to 3: ordinals 0 to 2 go to slots 0 to 2
        // and lastMap is 2. Start then lands at 3, operation at 4 and version at 5, filling six
        // slots. These slots line up with the array only when ordinals are 0-based and
        // consecutive.
        for (int index=0;index<baseColumns.length - 1;++index) {
          mappedColumns[index] = new MetaInfo(baseColumns[index].getOrdinal(), baseColumns[index].getCatalogName(), baseColumns[index].getSchemaName(), baseColumns[index].getTableName(), baseColumns[index].getTableName(), baseColumns[index].getColumnName(), baseColumns[index].getColumnName(), baseColumns[index].getDataType(), baseColumns[index].getBinaryDataType(), baseColumns[index].getColumnSize(), baseColumns[index].getPrecision(), baseColumns[index].getScale(), false, false, false, true, false, false, false, baseColumns[index].getDescription(), baseColumns[index].getReference(), InfoUtilities.getExtraInfo(baseColumns[index]));
          lastMap = baseColumns[index].getOrdinal() > lastMap ? baseColumns[index].getOrdinal() : lastMap;
          // Running maximum, so with consecutive ordinals columnMap[i] equals i and getValue reads
          // values[i].
          columnMap[index] = lastMap;
          if (StringUtils3.stringEquals(mappedColumns[index].getColumnName(), "xid")) {
            // The version slot records the position of a base column named xid, which becomes the
            // version column's ordinal; it stays 0 when no such column exists.
            columnMap[versionIndex] = index;
          }
        }
        startIndex = lastMap + 1;
        columnMap[startIndex] = lastMap + 1;
        operationIndex = lastMap + 2;
        columnMap[operationIndex] = lastMap + 2;
        // 93, 12 and 16 are the java.sql.Types codes for TIMESTAMP, VARCHAR and BOOLEAN.
        mappedColumns[startIndex] = new MetaInfo(columnMap[startIndex], cat, schema, table, table, "_cdatasync_start", "_cdatasync_start", 93, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
        mappedColumns[operationIndex] = new MetaInfo(columnMap[operationIndex], cat, schema, table, table, "_cdatasync_operation", "_cdatasync_operation", 12, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        mappedColumns[versionIndex] = new MetaInfo(columnMap[versionIndex], cat, schema, table, table, "_cdatasync_version", "_cdatasync_version", 12, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        columns = mappedColumns;
      } else if (withTracking) {
        // With n base columns of ordinals 0 to n-1, lastMap is n-2. Active, start, end and
        // operation then take n-1 to n+2 and version takes n+3, filling all n+4 slots.
        versionIndex = maxCount - 1;
        for (int index=0;index<baseColumns.length - 1;++index) {
          mappedColumns[index] = new MetaInfo(baseColumns[index].getOrdinal(), baseColumns[index].getCatalogName(), baseColumns[index].getSchemaName(), baseColumns[index].getTableName(), baseColumns[index].getTableName(), baseColumns[index].getColumnName(), baseColumns[index].getColumnName(), baseColumns[index].getDataType(), baseColumns[index].getBinaryDataType(), baseColumns[index].getColumnSize(), baseColumns[index].getPrecision(), baseColumns[index].getScale(), false, false, false, true, false, false, false, baseColumns[index].getDescription(), baseColumns[index].getReference(), InfoUtilities.getExtraInfo(baseColumns[index]));
          lastMap = baseColumns[index].getOrdinal() > lastMap ? baseColumns[index].getOrdinal() : lastMap;
          columnMap[index] = lastMap;
          if (StringUtils3.stringEquals(mappedColumns[index].getColumnName(), "xid")) {
            columnMap[versionIndex] = index;
          }
        }
        activeIndex = lastMap + 1;
        columnMap[activeIndex] = lastMap + 1;
        startIndex = lastMap + 2;
        columnMap[startIndex] = lastMap + 2;
        endIndex = lastMap + 3;
        columnMap[endIndex] = lastMap + 3;
        operationIndex = lastMap + 4;
        columnMap[operationIndex] = lastMap + 4;
        mappedColumns[activeIndex] = new MetaInfo(columnMap[activeIndex], cat, schema, table, table, "_cdatasync_active", "_cdatasync_active", 16, 0, 5, 0, 0, false, false, false, true, false, false, false, "", null, null);
        mappedColumns[startIndex] = new MetaInfo(columnMap[startIndex], cat, schema, table, table, "_cdatasync_start", "_cdatasync_start", 93, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
        mappedColumns[endIndex] = new MetaInfo(columnMap[endIndex], cat, schema, table, table, "_cdatasync_end", "_cdatasync_end", 93, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
        mappedColumns[operationIndex] = new MetaInfo(columnMap[operationIndex], cat, schema, table, table, "_cdatasync_operation", "_cdatasync_operation", 12, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        mappedColumns[versionIndex] = new MetaInfo(columnMap[versionIndex], cat, schema, table, table, "_cdatasync_version", "_cdatasync_version", 12, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
        columns = mappedColumns;
      } else {
        // Plain mode adds no operation or version column, so operationIndex and versionIndex stay
        // -1 and the xid is returned only for source.xidColumn.
        for (int index=0;index<baseColumns.length - 1;++index) {
          mappedColumns[index] = new MetaInfo(baseColumns[index].getOrdinal(), baseColumns[index].getCatalogName(), baseColumns[index].getSchemaName(), baseColumns[index].getTableName(), baseColumns[index].getTableName(), baseColumns[index].getColumnName(), baseColumns[index].getColumnName(), baseColumns[index].getDataType(), baseColumns[index].getBinaryDataType(), baseColumns[index].getColumnSize(), baseColumns[index].getPrecision(), baseColumns[index].getScale(), false, false, false, true, false, false, false, baseColumns[index].getDescription(), baseColumns[index].getReference(), InfoUtilities.getExtraInfo(baseColumns[index]));
          lastMap = baseColumns[index].getOrdinal() > lastMap ? baseColumns[index].getOrdinal() : lastMap;
          columnMap[index] = lastMap;
        }
        activeIndex = lastMap + 1;
        columnMap[activeIndex] = lastMap + 1;
        startIndex = lastMap + 2;
        columnMap[startIndex] = lastMap + 2;
        endIndex = lastMap + 3;
        columnMap[endIndex] = lastMap + 3;
        mappedColumns[activeIndex] = new MetaInfo(columnMap[activeIndex], cat, schema, table, table, "_cdatasync_active", "_cdatasync_active", 16, 0, 5, 0, 0, false, false, false, true, false, false, false, "", null, null);
        mappedColumns[startIndex] = new MetaInfo(columnMap[startIndex], cat, schema, table, table, "_cdatasync_start", "_cdatasync_start", 93, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
        mappedColumns[endIndex] = new MetaInfo(columnMap[endIndex], cat, schema, table, table, "_cdatasync_end", "_cdatasync_end", 93, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
        columns = mappedColumns;
      }
    }
    return columns;
  }

  @Override
  public Object getValue(int columnIndex) throws Exception {
    // Uses the declared type from getMetadata, which must have run first, since columns is null
    // before that.
    return getValue(columnIndex, columns[columnIndex].getDataType());
  }

  @Override
  public Object getValue(int columnIndex, int dataType) throws Exception {
    if (currentRow == null) {
      return null;
    }
    // The branches are checked in this order, so an added column position wins over the base
    // column mapping.
    if (columnIndex == activeIndex) {
      // The row's deleted flag is unboxed, so it must be a Boolean; active is its negation.
      return !((boolean) currentRow.values[source.deletedColumn]);
    } else if (columnIndex == startIndex) {
      // The start column is the commit time that next() stored in the row's name field.
      return source.valueConverter.getValueAsRSBDateTime(currentRow.name, null);
    } else if (columnIndex == endIndex) {
      return null;
    } else if (columnIndex == versionIndex || columnIndex == source.xidColumn) {
      // The raw xid value is returned without type conversion, both for the version column and for
      // an index equal to source.xidColumn.
      return currentRow.values[source.xidColumn];
    } else if (columnIndex == operationIndex) {
      // Types 0, 1 and 2 map to I, U and D; any other type gives null.
      int type = currentRow.type;
      if (type == 0) {
        return "I";
      } else if (type == 2) {
        return "D";
      } else if (type == 1) {
        return "U";
      } else {
        return null;
      }
    } else {
      // Base columns go through columnMap to find their value, and a null value stays null
      // whatever type is requested.
      Object valObject = currentRow.values[columnMap[columnIndex]];
      if (valObject == null) {
        return null;
      }
      switch (dataType) {
        case Types.BOOLEAN:
          return source.valueConverter.getValueAsBoolean(valObject, false);
        case Types.VARCHAR:
          return source.valueConverter.getValueAsString(valObject, null);
        case Types.DECIMAL:
        case Types.NUMERIC:
          if (valObject instanceof String) {
              // Numeric text is trimmed by trimNumeric before being converted to a decimal.
              valObject = SyncResultSet3.trimNumeric((String) valObject);
          }
          return source.valueConverter.getValueAsDecimal(valObject, null);
        case Types.BIGINT:
          return source.valueConverter.getValueAsLong(valObject, 0L);
        case Types.INTEGER:
          return source.valueConverter.getValueAsInt(valObject, 0);
        case Types.SMALLINT:
          // Converted as an int and then narrowed to short, which keeps only the low 16 bits.
          return (short) source.valueConverter.getValueAsInt(valObject, 0);
        case Types.FLOAT:
          return source.valueConverter.getValueAsFloat(valObject, 0.0f);
        case Types.DOUBLE:
          return source.valueConverter.getValueAsDouble(valObject, 0.0);
        case Types.DATE:
        case Types.TIMESTAMP:
          return source.valueConverter.getValueAsRSBDateTime(valObject, null);
        case Types.TIME:
          return source.valueConverter.getValueAsTime(valObject, null);
        default:
          // Any type without a case returns the stored object as is.
          return valObject;
      }
    }
  }

  @Override
  public int getColumnCount() {
    // Zero until getMetadata has built the columns.
    if (columns != null) {
      return columns.length;
    }
    return 0;
  }

  @Override
  public int getRowsAffected() throws Exception {
    // The affected-row count and page watchers pass straight to the source.
    return source.getRowsAffected();
  }

  @Override
  public void addNextPageWatcher(INextPageWatcher pageWatcher) {
    source.addNextPageWatcher(pageWatcher);
  }
}
