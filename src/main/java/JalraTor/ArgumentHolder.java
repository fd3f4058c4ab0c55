package JalraTor;

/**
 * A key of a table as the connection dialog lists it, by name.
 */
class ArgumentHolder extends ValueHolder2 {

  private final String name;

  public ArgumentHolder(String name) {
    this.name = name;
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
