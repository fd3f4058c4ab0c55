/*
 * Names a resource by name, schema and path. setSchema and setName keep fullName as schema:name,
 * or as the bare name when the schema is empty.
 */
package JalraTor;

class ResourceName {
  public String name;
  public String schema;
  public String path;
  public String fullName;

  public ResourceName() {
    this.name = "";
    this.schema = "";
    this.path = "";
    this.fullName = "";
  }

  public ResourceName(String name) {
    this.name = name;
    this.schema = "";
    this.path = "";
    this.fullName = name;
  }

  public ResourceName(String schema, String name, String path) {
    this.name = name;
    this.path = path;
    this.setSchema(schema);
  }

  /**
   * Takes fullName as given, without deriving it from schema and name.
   */
  public ResourceName(String schema, String name, String path, String fullName) {
    this.name = name;
    this.schema = schema;
    this.path = path;
    this.fullName = fullName;
  }

  public ResourceName(ResourceName other) {
    this.name = other.name;
    this.schema = other.schema;
    this.path = other.path;
    this.fullName = other.fullName;
  }

  public String getLocation() {
    String fullLocation = this.name;

    // Path "a/b" with name "x" gives "a/b/x", path "a/" gives "a/x", and an empty path gives "x".
    if (this.path.length() > 0 && !this.path.endsWith("/")) {
      fullLocation = "/" + fullLocation;
    }

    return this.path + fullLocation;
  }

  public void setSchema(String schema) {
    this.schema = schema;
    if (this.schema.length() > 0) {
      this.fullName = this.schema + ":" + this.name;
    } else {
      this.fullName = this.name;
    }
  }

  public void setName(String name) {
    this.name = name;
    this.setSchema(this.schema);
  }

  /**
   * Compares case-insensitively against fullName, then name, then getLocation, so "S:N" matches
   * schema "s" with name "n".
   */
  public boolean matchesName(String name) {
    return (this.fullName.equalsIgnoreCase(name)
        || this.name.equalsIgnoreCase(name)
        || name.equalsIgnoreCase(this.getLocation()));
  }
}
