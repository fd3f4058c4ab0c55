package JalraTor;

/**
 * A column of the data types listing: its name, its size and its java.sql.Types code.
 */
class DataTypeSpec {
  public final String name;
  public final int size;
  public final int type;

  DataTypeSpec(String name, int size, int type) {
    this.name = name;
    this.size = size;
    this.type = type;
  }
}
