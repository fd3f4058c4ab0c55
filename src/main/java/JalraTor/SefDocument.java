package JalraTor;

import java.util.Hashtable;
import java.util.Map;

/**
 * The content of a SEF file: the header's name, standard and version, and its transaction sets,
 * segments, composites, elements, code lists and descriptions, each by id.
 */
class SefDocument
{
  private String name = "";
  private int standard = -1;
  private String version = "";
  private Hashtable schemas = new Hashtable();
  private Hashtable segments = new Hashtable();
  private Hashtable composites = new Hashtable();
  private Hashtable elements = new Hashtable();
  private Hashtable codeLists = new Hashtable();
  private Hashtable texts = new Hashtable();

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The agency of the header: X for X12 (0), E or UN for EDIFACT (1), T for TRADACOMS (3); any
   * other is unknown (-1).
   */
  public void setStandard(String agency)
  {
    String a = agency.toUpperCase();
    standard = a.startsWith("X") ? 0 : (a.startsWith("E") || a.startsWith("UN")) ? 1 : a.startsWith("T") ? 3 : -1;
  }

  public int getStandard()
  {
    return standard;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public String getVersion()
  {
    return version;
  }

  public void add(Object entry)
  {
    if (entry instanceof SchemaDefinition)
    {
      schemas.put(((SchemaDefinition) entry).getName(), entry);
    }
    else if (entry instanceof RequestData)
    {
      segments.put(((RequestData) entry).getName(), entry);
    }
    else if (entry instanceof CompositeDef)
    {
      composites.put(((CompositeDef) entry).getName(), entry);
    }
    else if (entry instanceof ElementDef)
    {
      elements.put(((ElementDef) entry).getId(), entry);
    }
    else if (entry instanceof Map.Entry)
    {
      Map.Entry e = (Map.Entry) entry;
      (e.getValue() instanceof CodeList ? codeLists : texts).put(e.getKey(), e.getValue());
    }
  }

  public Hashtable getSchemas()
  {
    return schemas;
  }

  public RequestData getSegment(String tag)
  {
    return (RequestData) segments.get(tag);
  }

  public CompositeDef getComposite(String id)
  {
    return (CompositeDef) composites.get(id);
  }

  public ElementDef getElement(String id)
  {
    return (ElementDef) elements.get(id);
  }

  public CodeList getCodeList(String id)
  {
    return (CodeList) codeLists.get(id);
  }
}
