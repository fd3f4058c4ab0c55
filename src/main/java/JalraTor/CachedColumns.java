/*
 * Holds an ordered list of ColumnInfo entries on top of AbstractColumnList and answers metadata
 * questions about them. Nearly every accessor comes in an index form and a name form. Both fetch
 * the entry through the inherited getAt or getByName, cast it to ColumnInfo and read one property.
 * Lookups by table, table alias, column and column alias all go through indexOfMatch, which
 * compares names without regard to case and returns the first hit. filterColumns builds a new list
 * from this one, and the Object-typed overrides at the end route the base class's generic hooks to
 * the ColumnInfo-typed helpers.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;

public class CachedColumns extends AbstractColumnList {
  public CachedColumns(ColumnInfo[] columns) {
    super(columns);
  }

  public CachedColumns(ColumnInfo columns) {
    super(columns);
  }

  /**
   * Starts from an empty array, so size() is 0 until columns are added, as filterColumns does on
   * the list it builds.
   */
  public CachedColumns() {
    super(new ColumnInfo[0]);
  }

  /**
   * Every getter below follows this pattern: any ConnectorException from getAt or getByName
   * propagates unchanged, and the cast assumes the list holds only ColumnInfo entries.
   */
  public ColumnInfo getColumn(int ordinal) throws ConnectorException {
    return (ColumnInfo) getAt(ordinal);
  }

  public ColumnInfo getColumn(String name) throws ConnectorException {
    return (ColumnInfo) getByName(name);
  }

  /**
   * Returns the ordinal stored on the column itself, which need not equal the list position passed
   * in; for example, copyColumns passes one shared ordinal when building every copy.
   */
  public int getOrdinal(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getOrdinal();
  }

  public int getOrdinal(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getOrdinal();
  }

  public String getCatalogName(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getCatalogName();
  }

  public String getCatalogName(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getCatalogName();
  }

  public String getSchemaName(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getSchemaName();
  }

  public String getSchemaName(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getSchemaName();
  }

  public String getTableName(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getTableName();
  }

  public String getTableName(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getTableName();
  }

  public String getColumnName(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getColumnName();
  }

  public String getColumnName(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getColumnName();
  }

  public String getColumnAlias(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getColumnAlias();
  }

  public String getColumnAlias(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getColumnAlias();
  }

  public int getDataType(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getDataType();
  }

  public int getDataType(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getDataType();
  }

  public String getDataTypeName(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getDataTypeName();
  }

  public String getDataTypeName(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getDataTypeName();
  }

  public int getColumnSize(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getColumnSize();
  }

  public int getColumnSize(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getColumnSize();
  }

  public int getPrecision(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getPrecision();
  }

  public int getPrecision(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getPrecision();
  }

  public int getScale(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getScale();
  }

  public int getScale(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getScale();
  }

  public String getDescription(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getDescription();
  }

  public String getDescription(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getDescription();
  }

  public boolean isDbGenerated(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getIsDbGenerated();
  }

  public boolean isDbGenerated(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getIsDbGenerated();
  }

  public boolean isOwnedByDb(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getIsOwnedByDB();
  }

  public boolean isOwnedByDb(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getIsOwnedByDB();
  }

  public boolean isHidden(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getIsHidden();
  }

  public boolean isHidden(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getIsHidden();
  }

  public boolean isNullable(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getIsNullable();
  }

  public boolean isNullable(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getIsNullable();
  }

  public boolean isReadonly(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getIsReadonly();
  }

  public boolean isReadonly(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getIsReadonly();
  }

  public boolean isKey(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getIsKey();
  }

  public boolean isKey(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getIsKey();
  }

  public boolean isAutoIncrement(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getIsAutoIncrement();
  }

  public boolean isAutoIncrement(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getIsAutoIncrement();
  }

  public String getReference(int index) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getReference();
  }

  public String getReference(String name) throws ConnectorException {
    return ((ColumnInfo) getByName(name)).getReference();
  }

  /**
   * Any position of 0 or more from the inherited name lookup counts as present, since indexOfName
   * reports absence with -1.
   */
  public boolean hasColumn(String name) {
    return indexOfName(name) > -1;
  }

  /**
   * Matches on column name or column alias with no table restriction; indexOfMatch decides which
   * of the two is compared.
   */
  public boolean hasColumn(String column, String columnAlias) {
    return findColumn(column, columnAlias) != null;
  }

  /**
   * Maps a part label to the matching name on the column; any label other than the four listed
   * falls back to the table name.
   */
  protected String getNamedPart(ColumnInfo column, String part) {
    if (StringUtils3.isEqual("CatalogName", part)) {
      return column.getCatalogName();
    } else if (StringUtils3.isEqual("SchemaName", part)) {
      return column.getSchemaName();
    } else if (StringUtils3.isEqual("TableName", part)) {
      return column.getTableName();
    } else if (StringUtils3.isEqual("ColumnName", part)) {
      return column.getColumnName();
    } else {
      return column.getTableName();
    }
  }

  /**
   * Returns the first matching column or null; a ConnectorException from getAt is also turned into
   * null, so callers cannot tell a miss from a read failure.
   */
  public ColumnInfo findColumn(String tableAlias, String column, String columnAlias) {
    int index = indexOf(tableAlias, column, columnAlias);

    try {
      return index > -1 ? (ColumnInfo) getAt(index) : null;
    } catch (ConnectorException ex) {
      return null;
    }
  }

  public ColumnInfo findColumn(String column, String columnAlias) {
    int index = indexOf(column, columnAlias);

    try {
      return index > -1 ? (ColumnInfo) getAt(index) : null;
    } catch (ConnectorException ex) {
      return null;
    }
  }

  /**
   * Passes a null table alias, so indexOfMatch sees both table and table alias as null and
   * searches every table.
   */
  public int indexOf(String column, String columnAlias) {
    return indexOf(null, column, columnAlias);
  }

  public int indexOf(String tableAlias, String column, String columnAlias) {
    return indexOfMatch(null, tableAlias, column, columnAlias);
  }

  /**
   * Returns the lowest position whose entry meets every given constraint, or -1; any exception
   * while scanning, such as a failed getAt, also yields -1.
   */
  public int indexOfMatch(String table, String tableAlias, String column, String columnAlias) {
    // all name comparisons are case-insensitive
    try {
      // A table alias counts only when it is non-empty and differs from table. With table "Orders"
      // and alias "o", entries are matched by table alias "o". With alias "orders", the alias
      // equals the table name ignoring case, so it is dropped and matching uses the table name.
      boolean isAliased = !StringUtils.isEmpty(tableAlias) &&
          !tableAlias.equalsIgnoreCase(table);
      // The same rule applies to the column: with alias "total" and column "amount", only column
      // aliases are compared and the column name is ignored.
      boolean columnAliased = !StringUtils.isEmpty(columnAlias) &&
          !columnAlias.equalsIgnoreCase(column);

      for (int i = 0; i < size(); i++) {
        ColumnInfo getByNameColumn = (ColumnInfo) getAt(i);

        // Without an effective table alias, a null table matches every entry, which is how the
        // shorter indexOf overloads search all tables.
        boolean tableMatch = isAliased ?
            tableAlias.equalsIgnoreCase(getByNameColumn.getTableAlias()) :
            (table == null || table.equalsIgnoreCase(getByNameColumn.getTableName()));

        if (tableMatch) {
          if (columnAliased) {
            if (columnAlias.equalsIgnoreCase(getByNameColumn.getColumnAlias())) {
              return i;
            }
          } else if (column != null && column.equalsIgnoreCase(getByNameColumn.getColumnName())) {
            return i;
          }
        }
      }
      return -1;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * The array is newly allocated, but its elements are the same ColumnInfo objects this list
   * holds, in list order.
   */
  public ColumnInfo[] toArray() {
    return columns.toArray(new ColumnInfo[columns.size()]);
  }

  /**
   * Returns the columns that are visible (or all, if hidden ones are included)
   * and, for pseudo columns, accepted by the filter.
   */
  CachedColumns filterColumns(String table, boolean includehidden, PseudoColumnFilter
      filter) throws Exception {
    // The result is a fresh list; kept columns are appended in the order they appear here.
    CachedColumns results = new CachedColumns();

    try {
      for (int ei = 0; ei < columns.size(); ei++) {
        ColumnInfo column = (ColumnInfo) columns.get(ei);
        boolean allow = true;

        // Hidden columns are dropped unless includehidden is set.
        if (!includehidden) {
          allow = !column.getIsHidden();
        }

        if (allow) {
          // The pseudo-column mark comes from the IsPseudoColumn extra info, with false passed to
          // StringUtils3.toBoolean as the fallback.
          boolean pseudoColumn = StringUtils3.toBoolean(column.getExtraInfo(
              "IsPseudoColumn"), false);

          // Only pseudo columns are offered to the filter; ordinary columns that pass the hidden
          // check are kept without consulting it.
          if (pseudoColumn) {
            String tableName = column.getTableName();

            // A pseudo column without its own table name is checked against the table argument
            // instead.
            if (tableName == null) {
              tableName = table;
            }
            //add column only if it matches filter
            if (!filter.matches(tableName, column.getColumnName())) {
              continue;
            }
          }
          results.add(column);
        }
      }

      return results;
    } catch (Exception ex) {
      // Any failure, including one thrown by the filter, is rewrapped as ConnectorException with
      // the original exception as its cause.
      throw new ConnectorException("ConnectionException", ExceptionText.getMessage(ex), ex);
    }
  }

  /**
   * Gets extra info associated with the column at the given index.
   *
   * @param index column index
   * @param infoName extra info name
   * @throws ConnectorException if an invalid index is passed.
   */
  @Override
  public String getExtraInfo(int index, String infoName) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).getExtraInfo(infoName);
  }

  /**
   * Gets extra info associated with the named column.
   *
   * @param columnName column name
   * @param infoName extra info name
   * @throws ConnectorException if an invalid name is passed.
   */
  @Override
  public String getExtraInfo(String columnName, String infoName) throws ConnectorException {
    return ((ColumnInfo) getByName(columnName)).getExtraInfo(infoName);
  }

  /**
   * Lists extra info names associated with the column at the given index.
   *
   * @param index column index
   * @throws ConnectorException if an invalid index is passed.
   */
  @Override
  public String[] listExtraInfoNames(int index, String infoName) throws ConnectorException {
    return ((ColumnInfo) getAt(index)).listExtraInfoNames();
  }

  /**
   * Lists extra info names associated with the named column.
   *
   * @param columnName column name
   * @throws ConnectorException if an invalid name is passed.
   */
  @Override
  public String[] listExtraInfoNames(String columnName) throws ConnectorException {
    return ((ColumnInfo) getByName(columnName)).listExtraInfoNames();
  }

  /*
    For sorting: compares catalog, schema, table and column names in turn;
    a null column sorts before a non-null one.
  */
  public int compareColumns(ColumnInfo column1, ColumnInfo column2) {
    if (column1 != null) {
      if (column2 != null) {
        int compare = compareStrings(column1.getCatalogName(),
            column2.getCatalogName());

        if (compare != 0) {
          return compare;
        }

        compare = compareStrings(column1.getSchemaName(),
            column2.getSchemaName());

        if (compare != 0) {
          return compare;
        }

        compare = compareStrings(column1.getTableName(),
            column2.getTableName());

        if (compare != 0) {
          return compare;
        }

        // Reached only when catalog, schema and table names all tie, so columns of one table sort
        // by column name alone.
        return compareStrings(column1.getColumnName(),
            column2.getColumnName());
      } else {
        return 1;
      }
    } else {
      if (column2 != null) {
        return -1;
      } else {
        return 0;
      }
    }
  }

  protected String getColumnName(ColumnInfo column) {
    return column.getColumnName();
  }

  @Override
  protected void throwInvalidIndex(int index) throws ConnectorException {
    // The size check comes first because the message names the table through getTableName(0),
    // which needs at least one entry; an empty list gets the shorter message.
    if (size() > 0) {
      throw new ConnectorException("ConnectorException", ErrorFactory4.format(
          "Invalid column index [{0}] for table '{1}'.", Integer.valueOf(index),
          getTableName(0)));
    } else {
      throw new ConnectorException("ConnectorException", ErrorFactory4.format(
          "Invalid column index [{0}]", Integer.valueOf(index)));
    }
  }

  @Override
  protected void throwInvalidName(String name) throws ConnectorException {
    // Same guard as for a bad index: only a non-empty list can supply the first column's table
    // name.
    if (size() > 0) {
      throw new ConnectorException("ConnectorException", ErrorFactory4.format(
          "Invalid column name '{0}' for table '{1}'.", name, getTableName(0)));
    } else {
      throw new ConnectorException("ConnectorException", ErrorFactory4.format(
          "Invalid column name '{0}'.", name));
    }
  }

  /**
   * Key type 1001 keeps columns that are not hidden, and key type 1002 keeps columns not marked
   * IsPseudoColumn; every other key type is judged by the base class.
   */
  protected boolean matchesFilter(ColumnInfo column, int keyType, String key, String other) {
    if (keyType == 1001) {
      return !column.getIsHidden();
    } else if (keyType == 1002) {
      try {
        return !StringUtils3.toBoolean(column.getExtraInfo(
            "IsPseudoColumn"), false);
      } catch (Exception e) {
        return false;
      }
    } else {
      return super.matchesFilter(column, keyType, key, other);
    }
  }

  /**
   * Returns null for a null array. Otherwise it returns an array of the same length where entry i
   * is built from columns[i], with the same newOrdinal passed for every entry.
   */
  public static ColumnInfo[] copyColumns(ColumnInfo[] columns, int newOrdinal) {
    if (columns == null) {
      return null;
    }

    ColumnInfo[] copies = new ColumnInfo[columns.length];

    for (int ei = 0; ei < columns.length; ei++) {
      // MetaInfo entries are copied through MetaInfo.createFrom, so the subclass's own factory
      // builds them; plain ColumnInfo entries use ColumnInfo.createFrom.
      if (columns[ei] instanceof MetaInfo) {
        copies[ei] = MetaInfo.createFrom((MetaInfo) columns[ei], newOrdinal);
      } else {
        copies[ei] = ColumnInfo.createFrom(columns[ei], newOrdinal);
      }
    }

    return copies;
  }

  /**
   * These overrides let the base class work with untyped items; each one casts to ColumnInfo, so
   * an item of any other type throws ClassCastException.
   */
  @Override
  protected boolean matchesFilter(Object item, int keyType, String key, String other) {
    return matchesFilter((ColumnInfo) item, keyType, key, other);
  }

  @Override
  protected String getNamedPart(Object item, String part) {
    return getNamedPart((ColumnInfo) item, part);
  }

  @Override
  protected String getColumnName(Object item) {
    return getColumnName((ColumnInfo) item);
  }

  /**
   * Delegates to compareColumns, so a null item sorts before any column.
   */
  @Override
  public int compare(Object item1, Object item2) {
    return compareColumns((ColumnInfo) item1, (ColumnInfo) item2);
  }
}
