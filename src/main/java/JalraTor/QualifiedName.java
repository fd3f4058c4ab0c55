/*
 * A name with an optional schema and path prefix. qualified holds "schema:name", or just the name
 * when the schema is empty, and setSchema and setName keep it in step. matches compares a key,
 * ignoring case, against qualified, the bare name and the prefix path. The fields are public, so
 * direct assignment can leave qualified out of step.
 */
package JalraTor;

class QualifiedName
{
  public String name;
  public String schema;
  public String prefix;
  public String qualified;

  private String cachedKey;

  public QualifiedName()
  {
    this.name = "";
    this.schema = "";
    this.prefix = "";
    this.qualified = "";
  }

  public QualifiedName(String name)
  {
    this.name = name;
    this.schema = "";
    this.prefix = "";
    this.qualified = name;
  }

  public QualifiedName(String schema, String name, String prefix)
  {
    this.name = name;
    this.prefix = prefix;

    // Must run after name is set, because setSchema builds qualified from it.
    setSchema(schema);
  }

  public QualifiedName(String schema, String name, String prefix, String qualified)
  {
    this.name = name;
    this.schema = schema;
    this.prefix = prefix;
    this.qualified = qualified;
  }

  public QualifiedName(QualifiedName entity)
  {
    this.name = entity.name;
    this.schema = entity.schema;
    this.prefix = entity.prefix;
    this.qualified = entity.qualified;
  }

  public String getPath()
  {
    String name = this.name;

    // Prefix "docs" with name "a" gives "docs/a"; prefix "docs/" also gives "docs/a"; an empty
    // prefix gives "a".
    if (prefix.length() > 0 && !prefix.endsWith("/"))
    {
      name = "/" + name;
    }

    return prefix + name;
  }

  public void setSchema(String value)
  {
    schema = value;
    if (schema.length() > 0)
    {
      // Schema "sales" and name "Order" give "sales:Order".
      qualified = schema + ":" + name;
    }
    else
    {
      qualified = name;
    }
  }

  public void setName(String value)
  {
    name = value;
    // Rebuilds qualified with the current schema so it reflects the new name.
    setSchema(schema);
  }

  public boolean matches(String key)
  {
    return (qualified.equalsIgnoreCase(key) ||
      name.equalsIgnoreCase(key) ||
      key.equalsIgnoreCase(getPath()));
  }
}
