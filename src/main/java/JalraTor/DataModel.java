/*
 * Holds a schema's top-level description (spec name, version, document type) on top of the
 * SchemaNode2 tree it extends, and resolves slash-separated paths to nodes in that tree.
 * findSegment hands the path to findNode, which matches one path segment per level and recurses
 * into the matched child. getPcaView turns the four description fields and the children into one
 * XmlElement. toProfile loads that element into a read-only XmlDocument, so a profile shows
 * whatever the fields and children hold when it is called.
 */
package JalraTor;

import java.util.Vector;

public class DataModel extends SchemaNode2 {
  
  private String specName = "";
  
  private String version = "";
  
  private String docType = "";
  
  public DataModel() {
    super.reset(0);
  }
  
  public String getVersionLabel() {
    // Joins version and document type with a hyphen: version "2.1" and docType "x12" give
    // "2.1-x12", and with both left at their empty defaults the label is just "-".
    return new StringBuilder().append(version).append('-').append(docType).toString();
  }
  
  public String getVersion() {
    return version;
  }
  
  public void setVersion(String name) {
    version = name;
  }
  
  public String getDocType() {
    return docType;
  }
  
  public void setDocType(String name) {
    docType = name;
  }
  
  public String getSpecName() {
    return specName;
  }
  
  public void setSpecName(String name) {
    this.specName = name;
  }
  
  public Segment2 findSegment(String name) {
    SchemaNode2 node = findNode(this, name);
    // A node found by path is returned only when its type code is 1; any other match gives null,
    // the same answer as no match at all.
    if (node != null && node.getType() == 1) {
      return (Segment2)node;
    }
    else {
      return null;
    }
  }

  
  public XmlDocument toProfile() {
    XmlDocument cp = new XmlDocument(null, new Object());
    cp.setReadOnly(true);
    cp.load(getPcaView());
    return cp;
  }

  
  @Override
  public XmlElement getPcaView() {
    Vector<XmlElement> fields = new Vector<XmlElement>();
    // The order of these adds sets the order of the leaf elements inside "ts".
    fields.add(XmlFactory.createLeaf("name", getName()));
    fields.add(XmlFactory.createLeaf("docType", getDocType()));
    fields.add(XmlFactory.createLeaf("specName", getSpecName()));
    fields.add(XmlFactory.createLeaf("version", getVersion()));
    
    XmlElement elem = XmlFactory.createNode("ts", fields, "");
    addChildrenTo(elem);
    return elem;
  }
  
  private static String stripLeadingSlash(String name) {
    if (name.startsWith("/")) {
      return name.substring(1);
    }
    else {
      return name;
    }
  }
  
  private static SchemaNode2 findNode(SchemaNode2 node, String name) {
    // Only one leading slash is removed: "/a/b" becomes "a/b", while "//a" becomes "/a", which has
    // no slash past index 0 and so is looked up whole as the name "/a".
    String origPath = stripLeadingSlash(name);
    
    String path = origPath;
    // Splits at the first '/' (char 47): for "a/b/c" the name is "a" and the rest "b/c", which the
    // recursive call resolves one level down. A trailing slash, as in "a/", leaves an empty rest,
    // so the next level looks for a child named "".
    int pathLength = path.indexOf(47);
    if (pathLength > 0) {
      name = path.substring(0, pathLength);
      path = origPath.substring(pathLength + 1);
    }
    else {
      name = path;
      path = null;
    }
    
    SchemaNode2 child = null;
    // Children are matched first by getName, and a second pass by getTagName runs only when no
    // child matched by name. A name match anywhere among the siblings therefore wins over an
    // earlier tag-name match.
    for (int ichild = 0; ichild < node.getChildCount(); ichild++) {
      child = node.getChild(ichild);
      if (name.equals(child.getName())) {
        break;
      }
      child = null;
    }
    if (child == null) {
      for (int ichild = 0; ichild < node.getChildCount(); ichild++) {
        child = node.getChild(ichild);
        if (name.equals(child.getTagName())) {
          break;
        }
        child = null;
      }
    }
    
    // A segment that matches nothing ends the whole search with null rather than an exception.
    if (child == null) {
      return null;
    }
    
    if (path == null) {
      return child;
    }
    else {
      return findNode(child, path);
    }
  }
}
