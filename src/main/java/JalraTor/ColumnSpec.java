/*
 * Holds the column metadata that all kinds share: name, alias, description, size, scale and
 * position. Subclasses supply kind, flags and length. Size also serves as the minimum occurrence
 * count and scale as the maximum, so a size of zero makes the column optional.
 */
package JalraTor;

/**
 * Abstract base for column metadata (name, alias, description, size, scale).
 */
abstract class ColumnSpec extends ElementBase {
  private String name = "";
  private String alias = "";
  private String description = "";
  /**
   * Size and scale both start at 1, so a new column is required until setMinOccurs(0) is called.
   */
  private int size = 1;
  private int scale = 1;
  private int position;

  public ColumnSpec() {
  }

  public abstract int getKind();

  public abstract int getFlags();

  public abstract int getLength();

  public int getScale() {
    return scale;
  }

  public void setScale(int value) {
    scale = value;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int value) {
    size = value;
  }

  public void setMinOccurs(int value) {
    // Occurrence counts are kept in size and scale, as a schema declaration gives them.
    setSize(value);
  }

  public void setMaxOccurs(int value) {
    setScale(value);
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String value) {
    alias = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String value) {
    description = value;
  }

  public void setPosition(int value) {
    position = value;
  }

  public boolean isOptional() {
    return getSize() == 0;
  }

  public boolean isEmpty() {
    return getSize() <= 0;
  }

  /**
   * A non-empty alias wins. With an alias of "" the name is returned.
   */
  public String getDisplayName() {
    if ((alias != null) && (alias.length() > 0)) {
      return alias;
    }
    return name;
  }

  /**
   * Position and the abstract kind, flags and length play no part in the comparison.
   */
  public boolean isSameAs(ColumnSpec other) {
    return name.equals(other.name)
      && alias.equals(other.alias)
      && size == other.size
      && scale == other.scale
      && description.equals(other.description);
  }

  /**
   * Kind 2 is the only one reported as primary.
   */
  public boolean isPrimaryKind() {
    return getKind() == 2;
  }

  public XmlElement getOwner() {
    return null;
  }
}
