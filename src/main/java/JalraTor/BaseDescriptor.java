/*
 * Abstract descriptor holding a fixed name and label, with subclass hooks to write and match int
 * values or MySqlPrivilege binders and to copy themselves. clone delegates to copy instead of
 * Object.clone, so a copy is whatever the subclass builds. createConnection derives a
 * SecondaryConnection from the name.
 */
package JalraTor;

abstract class BaseDescriptor {

  protected final String name;
  protected final String label;

  protected BaseDescriptor(String name, String label) {
    this.name = name;
    this.label = label;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  /**
   * A connection for this user, the user's name as its user.
   */
  public SecondaryConnection createConnection() {
    return new SecondaryConnection(getName());
  }

  public abstract void writeInt(int value);

  public abstract void writeValue(MySqlPrivilege binder);

  public abstract boolean matchesInt(int value) throws Exception;

  public abstract boolean matchesValue(MySqlPrivilege binder) throws Exception;

  public abstract BaseDescriptor copy();

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
