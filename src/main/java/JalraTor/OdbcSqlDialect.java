/*
 * SQL dialect for the JDBC-ODBC bridge driver. It maps column types to fixed names such as LONG,
 * BIT, CURRENCY and LONGTEXT, wraps names in brackets and rebuilds queries with the SQL Server
 * select builder. Value conversion rejects or nulls timestamps before year 1753, and unique-index
 * columns are read through JDBC metadata.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.TypeConversionException;
import cdata.sql.SqlParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class OdbcSqlDialect extends DriverLoader {
   public static final String DRIVER_CLASS_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";

   public String getFloatType() {
      return "DOUBLE";
   }

   public String getDateType() {
      return "DATE";
   }

   public String getTimestampType() {
      return "DATETIME";
   }

   public String getDecimalType(int precision, int scale) {
      // Precision and scale are ignored; every decimal becomes CURRENCY.
      return "CURRENCY";
   }

   protected int getMaxPrecision() {
      return 31;
   }

   public String getDoubleType() {
      return "DOUBLE";
   }

   public String getIntegerType() {
      return "LONG";
   }

   public String getLongType() {
      return "LONG";
   }

   public String getBooleanType() {
      return "BIT";
   }

   public String getLongTextType() {
      return "LONGTEXT";
   }

   public String getStringType(boolean keyColumn, int length) {
      // Key columns always get VARCHAR(length); other strings switch to LONGTEXT above 255, so
      // length 300 gives LONGTEXT unless it is a key.
      return keyColumn || length <= 255?"VARCHAR(" + length + ")":"LONGTEXT";
   }

   public String getTimeType() {
      return "DATETIME";
   }

   @Override
   public String getDriverClassName() {
      return "sun.jdbc.odbc.JdbcOdbcDriver";
   }

   @Override
   public String getNameFormat() {
      return "[%s]";
   }

   @Override
   protected DriverLoader createInstance() {
      return new OdbcSqlDialect();
   }

   @Override
   public Object convertValue(Object value, int type) throws SQLException {
      if(value instanceof Timestamp) {
         Calendar calendar = Calendar.getInstance();
         // clear then setTimeInMillis gives a default-zone calendar at exactly the timestamp's
         // instant; field 1 is Calendar.YEAR.
         calendar.clear();
         calendar.setTimeInMillis(((Timestamp)value).getTime());
         // dates before 1753 are out of range
         if(calendar.get(1) < 1753) {
            // With ignoreOutOfRangeValues the value becomes null instead of raising
            // TypeConversionException; values that are not a Timestamp pass through unchanged.
            if(this.ignoreOutOfRangeValues()) {
               return null;
            }

            throw new TypeConversionException(ErrorFactory4.format("Value [{0}] does not fall within the expected range,", new Object[]{value.toString()}));
         }
      }

      return value;
   }

   public boolean supportsLimit() {
      return false;
   }

   public boolean supportsOffset() {
      return true;
   }

   public boolean supportsTop() {
      return false;
   }

   public String buildCommand(String table, String column) throws Exception {
      // Always throws; this dialect builds no such command.
      throw SqlErrorFactory.createException(404);
   }

   @Override
   public String buildSql(SqlParser parser) throws Exception {
      return SqlServerDialect.buildSelect(parser, this.getRebuildOptions(), this.getDialect());
   }

   public String[] getUniqueIndexColumns(Connection connection, String table) throws SQLException {
      ArrayList columnNames = new ArrayList();
      ResultSet resultSet = null;

      try {
         // Unique indexes only, approximate statistics allowed, no catalog or schema filter;
         // column 9 is COLUMN_NAME, which is null on statistics rows, so those rows are skipped.
         resultSet = connection.getMetaData().getIndexInfo((String)null, (String)null, table, true, true);

         while(resultSet.next()) {
            String columnName = resultSet.getString(9);
            if(columnName != null) {
               columnNames.add(columnName);
            }
         }
      } finally {
         // Close failures are swallowed so they cannot replace a query exception or lose the
         // collected names.
         try {
            if(resultSet != null) {
               resultSet.close();
            }
         } catch (Exception e) {
            ;
         }

      }

      return (String[])columnNames.toArray(new String[0]);
   }
}
