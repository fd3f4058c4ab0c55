package JalraTor;

/**
 * A namespace declaration, xmlns:prefix="uri": the prefix is the attribute's name and the URI its
 * value.
 */
public class XmlAttribute2
{
  private String name = "";
  private String value = "";

  public XmlAttribute2()
  {
  }

  public XmlAttribute2(String uri, String prefix)
  {
    this.value = uri;
    this.name = prefix;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public String getPrefix()
  {
    return name;
  }

  public String getUri()
  {
    return value;
  }
}
