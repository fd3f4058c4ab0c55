package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlTable;

import java.sql.ResultSet;

/**
 * Interface for source data to be loaded into a table.
 */
public interface TableSource {
  /**
   * Specify the table that the data will be loaded into
   * @param table The target table
   */
  void setTable(SqlTable table) throws Exception;

  /**
   * Returns the name of the table that the data will be loaded into
   */
  String getTableName();

  /**
   * Specify the columns to insert data into
   * @param columns The array of columns to insert data into
   */
  void setColumns(ColumnInfo[] columns);

  /**
   * Returns the columns that will receive data
   * @return the ColumnInfo array for the selected columns
   */
  ColumnInfo[] getColumns();

  /**
   * Extract data from the current input and return the value as a String.
   */
  String getValue() throws Exception;

  /**
   * Attach a ResultSet to the TableSource instance.
   * @param rs A ResultSet to bind to the source data.
   */
  void readFrom(ResultSet rs) throws Exception;

  /**
   * Resets the TableSource.
   */
  void reset();

  /**
   * Whether the source reads its rows through a query that a row limit may be moved into.
   */
  boolean isPushdownCapable();
}
