/*
 * Supplies the MySQL settings for this driver loader: the JDBC driver class, a shared dialect, SQL
 * type names and decimal limits. It also builds identifier quoting with backticks plus the SQL
 * text for table renames and for merges written as INSERT ... ON DUPLICATE KEY UPDATE.
 * createInstance returns a fresh mapper, while every instance shares the static dialect.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.MySQLDialect;

import java.util.List;

class MySqlTypeMapper extends DriverLoader {
  public final static Dialect DIALECT = new MySQLDialect();

  public final static String DRIVER_CLASS_NAME = "com.mysql.jdbc.Driver";

  @Override
  public String getDriverClassName() {
    return DRIVER_CLASS_NAME;
  }

  @Override
  public Dialect getDialect() {
    return DIALECT;
  }

  public String getIdentityColumnDefinition() {
    return " INTEGER PRIMARY KEY AUTO_INCREMENT ";
  }

  public String getDateTypeName() {
    return "date";
  }

  public String getDateTimeTypeName() {
    return "datetime";
  }

  public String getTimeTypeName() {
    return "time";
  }

  public String getDoubleTypeName() {
    return "double";
  }

  protected int getMaxDecimalPrecision() {
    return 65;
  }

  protected int getMaxDecimalScale() {
    return 30;
  }

  public String getBigIntTypeName() {
    return "bigint";
  }

  public String getIntTypeName() {
    return "int";
  }

  public String getTinyIntTypeName() {
    return "tinyint";
  }

  public String getBitTypeName() {
    return "bit";
  }

  public String getLongTextTypeName() {
    return "longtext";
  }

  /**
   * Sparse columns always get varchar. Otherwise lengths up to 255 get varchar and longer ones get
   * longtext: 300 gives longtext unless sparse, in which case it gives varchar(300).
   */
  public String getStringTypeName(boolean sparse, int length) {
    if (sparse || length <= 255) {
      return "varchar(" + length + ")";
    }

    return "longtext";
  }

  @Override
  public String getNameFormat() {
    return "`%s`";
  }

  /**
   * Both table names are inserted as given, so callers must quote them.
   */
  public String getRenameTableSql(String oldTable,
                                  String newTable) throws Exception
  {
    StringBuilder renameTableBld = new StringBuilder();

    renameTableBld.append("ALTER TABLE ");
    renameTableBld.append(oldTable);
    renameTableBld.append(" RENAME ");
    renameTableBld.append(newTable);

    return renameTableBld.toString();
  }

  @Override
  protected DriverLoader createInstance() {
    return new MySqlTypeMapper();
  }

  @Override
  public boolean supportsMerge() {
    return true;
  }

  public boolean supportsBatchUpdates() {
    return false;
  }

  public boolean supportsUpsert()
  {
    return true;
  }

  /**
   * Columns [a, b] give "INSERT INTO t SELECT * FROM s AS B ON DUPLICATE KEY UPDATE
   * `a`=B.`a`,`b`=B.`b`". Because of SELECT *, the source's column order must match the target's.
   */
  @Override
  public String buildMergeStatement(String targetTableId,
                            String sourceTableId,
                            List<String> mergeColumns,
                            int[] keys) throws Exception
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < mergeColumns.size(); i++)
    {
      String field = mergeColumns.get(i);
      if (builder.length() > 0)
      {
        builder.append(",");
      }
      builder.append(quoteIdentifier(field)).append("=").append("B").append(".").append(quoteIdentifier(field));
    }
    return "INSERT INTO " + targetTableId + " SELECT * FROM " + sourceTableId + " AS B ON DUPLICATE KEY UPDATE " + builder.toString();
  }

  @Override
  public String getVersion() throws Exception
  {
    return "4.1.0";
  }

  @Override
  public String quoteIdentifier(String identifier)
  {
    // Embedded backticks are doubled before wrapping, so a`b becomes `a``b`.
    if (StringUtils3.isEmpty(identifier) == false
          && identifier.indexOf('`') != -1)
    {
        identifier = StringUtils3.replace(identifier, "`", "``");
    }
    return String.format(getNameFormat(), identifier);
}
}
