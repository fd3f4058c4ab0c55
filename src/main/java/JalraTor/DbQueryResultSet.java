/*
 * Adapts a JDBC ResultSet and its Statement to the library's result-set interfaces. The
 * constructor picks string and value converters from the owner's connection and parses the
 * ignoretypeerrors setting. getValue reads a column through readRawObject, either directly or
 * through the owner, and convertValue turns it into the requested type, returning null instead of
 * failing when that type's errors are ignored. Metadata is built once per result and kept until
 * nextResult moves to the next result set, and close releases both the result set and the
 * statement.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.IMultipleResultSet;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DbQueryResultSet implements IMultipleResultSet, IResultSet {
  private ResultSet resultSet = null;
  private int rowsAffected = -1;
  /**
   * Counts rows passed from zero, with -1 before the first next; absolute stores its argument here
   * directly instead.
   */
  private int rowIndex = -1;
  private boolean enabled = true;
  private ColumnInfo[] metadata = null;

  private JdbcDataAccess owner;
  private DataTypeConverter stringConverter;
  private DataTypeConverter valueConverter;
  /**
   * Null means no type errors are ignored, an empty array means all are, and otherwise it lists
   * the JDBC type codes whose conversion errors are ignored.
   */
  private int[] ignoredErrorTypes;
  private SqlStatement sqlStatement;
  private Statement jdbcStatement;

  public DbQueryResultSet(Statement statement, ResultSet resultSet, int rowsAffected, JdbcDataAccess owner) throws Exception {
    this(statement, resultSet, null, rowsAffected, owner);
  }

  public DbQueryResultSet(Statement statement, java.sql.ResultSet resultSet, SqlStatement sqlStatement, int rowsAffected, JdbcDataAccess owner) throws Exception {
    this.resultSet = resultSet;
    this.rowsAffected = rowsAffected;
    this.rowIndex = -1;
    this.owner = owner;
    this.ignoredErrorTypes = null;
    this.sqlStatement = sqlStatement;
    this.metadata = null;
    this.jdbcStatement = statement;
    if (this.owner != null) {
      if (this.owner.dataConnection instanceof PropertyTableConnection) {
        this.stringConverter = ((PropertyTableConnection)owner.dataConnection).getClientConverter();
        this.valueConverter = ((PropertyTableConnection)owner.dataConnection).getDefaultConverter();
      } else {
        this.stringConverter = DataTypeConverter.defaultInstance.copy();
        this.valueConverter = DataTypeConverter.defaultInstance.copy();
      }
      // Splits the setting on commas, so VARCHAR,INTEGER gives two codes; a * anywhere, as in
      // INTEGER,*, replaces the array with an empty one and stops. The array is only set when an
      // owner exists, which convertValue relies on when it logs through owner.
      String types = this.owner.dataConnection.getConnectionProperty("ignoretypeerrors");
      if (!StringUtils3.isNullOrEmpty(types)) {
        String[] t = StringUtils3.split(types, ',');
        this.ignoredErrorTypes = new int[t.length];
        for (int i = 0; i < t.length; ++i) {
          String type = t[i];
          if (type.equals("*")) {
            // An empty list means that errors of every type are ignored.
            this.ignoredErrorTypes = new int[0];
            break;
          }
          this.ignoredErrorTypes[i] = TypeNames.getJdbcTypeCode(type);
        }
      }
    } else {
      this.stringConverter = DataTypeConverter.defaultInstance.copy();
      this.valueConverter = DataTypeConverter.defaultInstance.copy();
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean previous() throws Exception {
    try {
      boolean moved;
      // rowIndex moves only when the cursor really moved; with no result set, as after close, this
      // returns false.
      if (moved = resultSet != null && resultSet.previous()) {
        --rowIndex;
      }
      return moved;
    } catch (Exception ex) {
      throw new ConnectorException("RealDbQueryResultSet", ErrorMessages.getMessage(ex));
    }
  }

  @Override
  public boolean next() throws Exception {
    try {
      boolean moved;
      if (moved = resultSet != null && resultSet.next()) {
        ++rowIndex;
      }
      return moved;
    } catch (Exception ex) {
      throw new ConnectorException("RealDbQueryResultSet", ErrorMessages.getMessage(ex), ex);
    }
  }

  @Override
  public boolean absolute(int row) throws Exception {
    try {
      boolean moved;
      if (moved = resultSet != null && resultSet.absolute(row)) {
        this.rowIndex = row;
      }
      return moved;
    } catch (Exception ex) {
      throw new ConnectorException("RealDbQueryResultSet", ErrorMessages.getMessage(ex), ex);
    }
  }

  @Override
  public void close() throws Exception {
    // The field is cleared even when close throws; that exception then propagates and skips the
    // statement close below, whose own failures are swallowed.
    try {
      if (resultSet != null) {
        resultSet.close();
      }
    } finally {
      resultSet = null;
    }
    try {
      if (jdbcStatement != null) {
        jdbcStatement.close();
      }
    } catch (Exception ex) {
      // ignore
    }
    jdbcStatement = null;
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    // Built once and reused until resetState clears it: no result set gives an empty array, no
    // owner uses buildMetadata, and otherwise the owner reads it.
    if (metadata == null) {
      List<MetaInfo> list;
      if (resultSet == null) {
        list = new ArrayList<>();
      } else if (owner == null) {
        list = buildMetadata(resultSet, sqlStatement);
      } else {
        list = owner.readResultMetaInfo(resultSet, sqlStatement);
      }
      metadata = list.toArray(new MetaInfo[list.size()]);
    }
    return metadata;
  }

  @Override
  public Object getValue(int columnIndex) throws Exception {
    return readValue(columnIndex);
  }

  @Override
  public Object getValue(int columnIndex, int dataType) throws Exception {
    // Type 132183 reads the column straight as LocalDateTime with no conversion; column indexes
    // here are zero-based while JDBC's are one-based, hence the +1.
    if (dataType == 132183) {
      return resultSet.getObject(columnIndex + 1, LocalDateTime.class);
    }
    return readValueScaled(columnIndex, dataType);
  }

  @Override
  public int getColumnCount() {
    int count = 0;
    try {
      // Any metadata failure makes the count 0 rather than an exception.
      count = getMetadata().length;
    } catch (Exception ex) {
      // Ignore
    }
    return count;
  }

  @Override
  public int getRowsAffected() throws Exception {
    return rowsAffected;
  }

  @Override
  public void addNextPageWatcher(INextPageWatcher watcher) {

  }

  private Object readValue(int index) throws Exception {
    // -99 tells convertValue to skip conversion and return the raw object, after the boolean
    // marker and Time handling.
    return convertValue(index, -99, 0);
  }

  /**
   * Picks the scale to convert with. Asking for NUMERIC or DECIMAL from a DECIMAL column of scale
   * 2 gives 2, and from an INTEGER column gives -1; FLOAT and DOUBLE take the column scale; other
   * types, or an index outside the metadata, keep 0.
   */
  private Object readValueScaled(int index, int dataType) throws Exception {
    int decimalDigits = 0;

    ColumnInfo[] infos = getMetadata();
    if (index > -1 && infos != null && index < infos.length) {
      switch (dataType) {
        case 2:
        case 3:
          if (infos[index].getDataType() == 3 || infos[index].getDataType() == 2) {
            decimalDigits = infos[index].getScale();
          }
          else {
            decimalDigits = -1;
          }
          break;
        case 6:
        case 8:
          decimalDigits = infos[index].getScale();
          break;
      }
    }

    return convertValue(index, dataType, decimalDigits);
  }

  private Object convertValue(int index, int dataType, int decimalDigits) throws
      Exception {
    // Reading happens outside the try, so read failures always propagate; a java.sql.Time becomes
    // a TimeValue2 built from its hours, minutes and seconds, with 0 as the last argument.
    Object obj = readRawObject(index, dataType);
    if (obj instanceof java.sql.Time) {
      java.sql.Time t = (java.sql.Time) obj;
      obj = TimeValue2.ofMillis(t.getHours(), t.getMinutes(), t.getSeconds(), 0);
    }

    try {
      // The checks run in order and the first match wins, so a CHAR or VARCHAR request goes
      // through the string converter before any raw-value check below.
      if (dataType == Types.VARCHAR || dataType == Types.CHAR) {
        return stringConverter.convertToString(obj);
      }
      if (dataType == Types.BINARY || dataType == Types.VARBINARY ||
          dataType == Types.LONGVARBINARY) {
        return obj;
      }
      if (dataType == -99) {
        return obj;
      }
      if ((dataType == Types.TIME || dataType == Types.DATE ||
           dataType == Types.TIMESTAMP) &&
          (obj instanceof DateTimeValue || obj instanceof java.sql.Date ||
           obj instanceof java.sql.Timestamp || obj instanceof FlexDate)) {
        // Date and time values are returned without converting.
        return obj;
      }
      if (dataType == Types.TIME && obj instanceof TimeValue2) {
        // Return without converting when the type is Time and the value is a time value.
        return obj;
      }
      // Type 66647 turns the value into a UUID once metadata exists and the index is below its
      // length.
      if (dataType == 66647) {
        ColumnInfo[] infos = getMetadata();
        if (infos != null && index < infos.length) {
          return toUuid(obj);
        }
        return obj;
      }
      if (dataType == Types.DECIMAL && obj instanceof BigDecimal) {
        return obj;
      }
      // Streams, LOBs and byte arrays reach here only for types not handled above, and they are
      // returned untouched.
      if (obj instanceof Clob || obj instanceof InputStream || obj instanceof Blob ||
          obj instanceof Reader || obj instanceof NClob) {
        return obj;
      } else if (obj instanceof byte[]) {
        return obj;
      }

      // Convert value with multiple conversion
      String value = valueConverter.convertToString(obj);
      return valueConverter.convertToObject(value, dataType, decimalDigits);
    } catch (Exception ex) {
      // Only conversion errors land here; for an ignored type the message is logged at level 0
      // under ERRORS and null replaces the value. owner is non-null here because ignoredErrorTypes
      // is only set when it exists.
      if (isIgnoredType(dataType)) {
        if (owner.dataConnection != null) {
          ILogger logger = owner.dataConnection.getLogger();
          if (logger != null) {
            logger.log(0, LogCategory.ERRORS, ErrorMessages.getMessage(ex));
          }
        }
        return null;
      }
      throw ex;
    }
  }

  private Object readRawObject(int columnIndex,
                                  int type) throws Exception {
    try {
      Object obj;
      // Without an owner the JDBC getter is chosen by type, for example LONGVARBINARY as a binary
      // stream and CLOB or LONGVARCHAR as a Clob; with an owner, reading is delegated to it.
      if (owner == null) {
        if (type == Types.LONGVARBINARY) {
          obj = resultSet.getBinaryStream(columnIndex + 1);
        } else if (type == Types.LONGVARCHAR || type == Types.CLOB) {
          obj = resultSet.getClob(columnIndex + 1);
        } else if (type == Types.LONGNVARCHAR || type == Types.NCLOB) {
          obj = resultSet.getNClob(columnIndex + 1);
        } else if (type == Types.DATE) {
          obj = resultSet.getDate(columnIndex + 1);
        } else if (type == Types.TIME) {
          obj = resultSet.getTime(columnIndex + 1);
        } else if (type == Types.TIMESTAMP) {
          obj = resultSet.getTimestamp(columnIndex + 1);
        } else {
          obj = resultSet.getObject(columnIndex + 1);
        }
      } else {
        obj = owner.readResultValue(resultSet, columnIndex, type);
      }
      // String markers from the source become Boolean false and true.
      String text = obj instanceof String ? (String)obj : null;
      if (text != null && text.equals("__0_false__")) {
        obj = false;
      }
      if (text != null && text.equals("__1_true__")) {
        obj = true;
      }
      return obj;
    } catch (Exception ex) {
      // The failure is logged through the owner with its stack trace, then rethrown with the
      // zero-based column index appended.
      if (owner != null) {
        owner.log2(1,
                  "RealDbQueryResultSet.getObjectInternal is failed.. Error: {0}, Trace: {1}",
                  new Object[] {ErrorMessages.getMessage(ex),
                  StringUtils.getStackTrace(ex)});
      }
      throw new ConnectorException("RealDbQueryResultSet",
                             ErrorMessages.getMessage(ex) + " ColumnIndex: " +
                             columnIndex + ".", ex);
    }
  }

  /**
   * Follows the encoding of ignoredErrorTypes: null ignores nothing, empty ignores every type, and
   * otherwise a linear search looks for the code.
   */
  private boolean isIgnoredType(int type) {
    if (this.ignoredErrorTypes == null) {
      return false;
    }
    if (this.ignoredErrorTypes.length == 0) {
      return true;
    }
    for (int item : this.ignoredErrorTypes) {
      if (item == type) {
        return true;
      }
    }
    return false;
  }


  /**
   * Builds one MetaInfo per column from JDBC metadata, looking up column n = i + 1 for zero-based
   * position i.
   */
  private static List<MetaInfo> buildMetadata(java.sql.ResultSet resultSet, SqlStatement sql) throws Exception {
    java.sql.ResultSetMetaData metaData = resultSet.getMetaData();
    int columnCount = resultSet.getMetaData().getColumnCount();
    List<MetaInfo> list = new ArrayList<>();
    for (int i = 0; i < columnCount; i++) {
      int n = i + 1;
      String catalog = null;
      try {
        catalog = metaData.getCatalogName(n);
      } catch (Throwable t) {
        // Ignore
      }
      String schema = metaData.getSchemaName(n);
      String table = null;
      // The parsed statement's table is used only when it lists exactly as many columns as the
      // result; otherwise the JDBC table name is used, or an empty string if that is null.
      if (sql != null && sql.getColumns() != null &&
          sql.getColumns().size() == columnCount) {
        SqlTable sqlTable = JdbcDataAccess.getColumnTable(sql, i);
        if (sqlTable != null) {
          table = sqlTable.getName();
        }
      }
      if (table == null) {
        table = metaData.getTableName(n) == null ? "" :
            metaData.getTableName(n);
      }
      String columnName = metaData.getColumnLabel(n);
      String baseColumnName = columnName;



      int dataType = metaData.getColumnType(n);
      String dataTypeName = metaData.getColumnTypeName(n);
      List<String> customTypeName = new ArrayList<>();
      customTypeName.add("SystemDataType");
      customTypeName.add(dataTypeName);

      int flags = 0;
      boolean isAliased = false;
      // Nullable is true unless JDBC reports columnNoNulls (0), so unknown nullability (2) also
      // counts as nullable.
      list.add(new MetaInfo(n - 1, catalog, schema, table, table, columnName, baseColumnName,
                 dataType, flags, metaData.getColumnDisplaySize(n),
                 metaData.getPrecision(n), metaData.getScale(n), false, false,
                 false, (metaData.isNullable(n) != 0), metaData.isReadOnly(n),
                 isAliased, metaData.isAutoIncrement(n), null, null, customTypeName));
    }
    return list;
  }

  @Override
  public boolean nextResult() throws Exception {
    if (resultSet == null) {
      return false;
    }
    // By JDBC rules, getMoreResults returns true only when the next result is a ResultSet, and it
    // closes the current one; the cached metadata and counters are reset before the new result set
    // is taken.
    boolean hasMoreResults = jdbcStatement.getMoreResults();
    if (hasMoreResults) { //Update the result set and clear the cached data.
      resetState();
      resultSet = jdbcStatement.getResultSet();
    }
    return hasMoreResults;
  }

  /**
   * Always false: these results never come from a stored procedure.
   */
  @Override
  public boolean isSPResult() {
    return false;
  }

  /**
   * Arrays of any length other than 16, and types not handled here, give null; a malformed string
   * makes UUID.fromString throw, which the catch in convertValue handles.
   */
  private UUID toUuid(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof byte[]) {
      if (((byte[])value).length == 16) {
        byte[] bytes = (byte[])value;
        // Bytes 0 to 7 form the most significant half in big-endian order and bytes 8 to 15 the
        // least; each mask drops sign extension, so byte 0x80 at position 0 contributes exactly
        // 0x8000000000000000.
        long mostSigBits = ((long)bytes[0]) << 56 &
            0xFF00000000000000L
            | (((long)bytes[1]) << 48) & 0x00FF000000000000L
            | (((long)bytes[2]) << 40) & 0x0000FF0000000000L
            | (((long)bytes[3]) << 32) & 0x000000FF00000000L
            | (((long)bytes[4]) << 24) & 0x00000000FF000000L
            | (((long)bytes[5]) << 16) & 0x0000000000FF0000L
            | (((long)bytes[6]) <<  8) & 0x000000000000FF00L
            | ((long)bytes[7]) & 0x00000000000000FFL;

        long leastSigBits = ((long)bytes[8]) << 56
            & 0xFF00000000000000L
            | (((long)bytes[9]) << 48) & 0x00FF000000000000L
            | (((long)bytes[10]) << 40) & 0x0000FF0000000000L
            | (((long)bytes[11]) << 32) & 0x000000FF00000000L
            | (((long)bytes[12]) << 24) & 0x00000000FF000000L
            | (((long)bytes[13]) << 16) & 0x0000000000FF0000L
            | (((long)bytes[14]) <<  8)& 0x000000000000FF00L
            | ((long)bytes[15]) & 0x00000000000000FFL ;
      return new UUID(mostSigBits, leastSigBits);
      }
    } else if (value instanceof String) {
      return UUID.fromString((String)value);
    } else if (value instanceof UUID) {
      return (UUID)value;
    }
    return null;
  }

  /**
   * Clearing metadata makes getMetadata rebuild it for the next result; rowIndex and rowsAffected
   * go back to -1.
   */
  private void resetState() {
    metadata = null;
    resultSet = null;
    rowIndex = -1;
    rowsAffected = -1;
  }
}
