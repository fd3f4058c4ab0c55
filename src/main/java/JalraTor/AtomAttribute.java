package JalraTor;

/**
 * An attribute of an XML element: its name, namespace prefix and URI, and its value. Every part
 * starts as an empty string, so callers may compare and measure them without a null check.
 */
public class AtomAttribute
{
  public String name = "";
  public String prefix = "";
  public String namespaceUri = "";
  public String value = "";
  public String rel = "";
  public String href = "";
  public String type = "";
  public String title = "";

  public AtomAttribute()
  {
  }

  public AtomAttribute(String name, String prefix, String namespaceUri, String value)
  {
    this.name = name;
    this.prefix = prefix;
    this.namespaceUri = namespaceUri;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public String getNamespaceUri()
  {
    return namespaceUri;
  }

  public String getValue()
  {
    return value;
  }

  public String getRel()
  {
    return rel;
  }

  public String getHref()
  {
    return href;
  }

  public String getType()
  {
    return type;
  }

  public String getTitle()
  {
    return title;
  }

  public boolean nameEquals(String other)
  {
    return name.equals(other);
  }
}
