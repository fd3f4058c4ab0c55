package JalraTor;

/**
 * One column of a table or view as the connection dialog lists it: name, type, length, and the
 * key, read-only and description fields, all as text.
 */
class ColumnRow extends ValueHolder2 {

  private String name;
  private String type;
  private String length;
  private String isKey;
  private String isReadOnly;
  private String description;

  public ColumnRow(String name, String type, String length, String isKey, String isReadOnly, String description) {
    this.name = name;
    this.type = type;
    this.length = length;
    this.isKey = isKey;
    this.isReadOnly = isReadOnly;
    this.description = description;
  }

  @Override
  public String getValue() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
