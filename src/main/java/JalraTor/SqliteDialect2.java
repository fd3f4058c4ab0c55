/*
 * SQL dialect for a driver identified by the name given at construction. It reports fixed type
 * names and limit, offset and top support, quotes identifiers in square brackets, and passes SQL
 * types and parameter values through unchanged. Statements are regenerated from the parsed form by
 * a builder created for "Sqlite", using the rebuild options inherited from DriverLoader.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import java.sql.SQLException;

class SqliteDialect2 extends DriverLoader
{
  /**
   * Only the constructor assigns this name; getName returns it and createInstance copies it into
   * each new instance.
   */
  private String name;

  public SqliteDialect2(String name)
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return this.name;
  }

  public String getSmallIntTypeName()
  {
    return "SMALLINT";
  }

  public String getBitTypeName()
  {
    return "BIT";
  }

  public String getIntegerTypeName()
  {
    return "INTEGER";
  }

  public String getBigIntTypeName()
  {
    return "BIGINT";
  }

  public String getDoubleTypeName()
  {
    return "DOUBLE";
  }

  public String getTimeTypeName()
  {
    return "TIME";
  }

  public String getDateTypeName()
  {
    return "DATE";
  }

  public String getTimestampTypeName()
  {
    return "TIMESTAMP";
  }

  public String getBinaryTypeName()
  {
    return "BINARY";
  }

  public String getSizedBinaryType(boolean isVariable, int length)
  {
    // Builds the type from the length; for example, a length of 16 gives "BINARY(16)".
    return StringUtils3.format("{0}({1})", new String[] { "BINARY", length + "" });
  }

  public String getDecimalType(int length, int digits)
  {
    // Formats length as precision and digits as scale; for example, length 10 and digits 2 give
    // "DECIMAL(10, 2)".
    return StringUtils3.format("{0}({1}, {2})", new String[] { "DECIMAL", length + "", digits + "" });
  }

  public boolean supportsLimitClause()
  {
    return true;
  }

  public boolean supportsOffsetClause()
  {
    return true;
  }

  public boolean supportsTopClause()
  {
    return true;
  }

  @Override
  public String getNameFormat()
  {
    // Identifiers are placed in square brackets; for example, Orders becomes [Orders].
    return "[%s]";
  }

  @Override
  public int mapSqlType(int dataType)
  {
    // The SQL type code is returned unchanged, so callers get the same java.sql type they passed
    // in.
    return dataType;
  }

  @Override
  public Object convertParameterValue(Object value, int dataType) throws SQLException
  {
    // No conversion is applied; the value reaches the driver as the caller supplied it.
    return value;
  }

  @Override
  public String buildSql(SqlParser parser) throws Exception
  {
    SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
    // Options must be set before build so they affect how the statement text is produced.
    builder.setBuildOptions(getRebuildOptions());
    return builder.build(parser.getStatement());
  }

  protected int getMaxIdentifierLength()
  {
    return 0;
  }

  @Override
  protected DriverLoader createInstance()
  {
    // Returns a fresh dialect with the same name, so copies answer getName the same way as this
    // one.
    return new SqliteDialect2(this.name);
  }

  @Override
  public Dialect getDialect()
  {
    return null;
  }

  public String getSequenceQuery(String name, String type) throws Exception
  {
    return null;
  }
}
