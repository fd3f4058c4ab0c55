package JalraTor;

/**
 * One row of a query preview: the values of its columns, in column order.
 */
class DataRow {

  private final Object[] values;

  public DataRow(Object[] values) {
    this.values = values;
  }

  public Object[] getValues() {
    return values;
  }
}
