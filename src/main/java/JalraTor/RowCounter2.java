package JalraTor;

/**
 * <p>A counter implement ColumnCallback.</p>
 * <p>Counts the number of callbacks received.</p>
 */
class RowCounter2 implements ColumnCallback
{
  private int rowCount = 0;

  /**
   * Create an instance and initiates the counter, the initial value is 0.
   */
  public RowCounter2()
  {
  }

  /**
   * Overrides the onColumn method.
   *
   * @param columnId   the index of the column
   * @param columnName the name of the column name
   * @param dataType   the data type of the column
   * @param dataTypeName is the name of the database native type
   * @param catalog    the catalog
   * @param schema     the schema
   * @param table      the table
   * @param precision  the precision of the column
   * @param scale      the scale of the column
   * @param nullable   if the column can be null
   */
  @Override
  public void onColumn(int columnId, String columnName, int dataType, String dataTypeName,
      String catalog, String schema, String table, int precision, int scale, int nullable)
  {
    // Every callback counts, whatever its arguments are.
    this.rowCount++;
  }

  /**
   * Gets the row count number.
   *
   * @return row count.
   */
  public int getRowCount()
  {
    return this.rowCount;
  }
}
