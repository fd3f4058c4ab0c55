/*
 * Builds a DataModel tree from schema XML read from a string or a stream. The root's name,
 * docType, specName and version become model properties, and each child becomes a segment or loop
 * node. Segments hold relVal rules and sde or cde field declarations; composites hold relVal rules
 * and simple declarations; loops nest segments and loops recursively. Attributes are found by a
 * linear scan, and numeric ones are converted by EdiUtils.parseInt.
 */
package JalraTor;

import java.io.InputStream;
import java.util.Vector;

public class SchemaParser extends ElementBase {

  public DataModel parseString(String schemaXml) throws ProtocolException {
    XmlDocument config = new XmlDocument(null, new Object());
    config.loadString(schemaXml);
    return buildSchema(config.root);
  }

  public DataModel parseStream(InputStream stream) throws ProtocolException {
    XmlDocument config = new XmlDocument(null, new Object());
    config.loadStream(stream);
    return buildSchema(config.root);
  }

  private DataModel buildSchema(XmlElement root) {
    DataModel schema = new DataModel();
    schema.setName(getAttribute(root, "name"));
    schema.setDocType(getAttribute(root, "docType"));
    schema.setSpecName(getAttribute(root, "specName"));
    schema.setVersion(getAttribute(root, "version"));
    // A child that is neither seg nor loop yields null from buildElement, and that null is still
    // added to the model.
    for (XmlElement child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
      schema.addChild(buildElement(child));
    }
    return schema;
  }

  private SchemaNode2 buildElement(XmlElement elem) {
    String elementName = elem.getName();
    if ("seg".equals(elementName)) {
      return buildSegment(elem);
    }
    if ("loop".equals(elementName)) {
      return buildLoop(elem);
    }
    return null;
  }

  private SchemaNode2 buildSegment(XmlElement elem) {
    Segment2 segment = new Segment2();
    segment.setName(getAttribute(elem, "name"));
    segment.setTag(getAttribute(elem, "tag"));
    segment.setMinOccurs(getIntAttribute(elem, "minOccurs"));
    segment.setMaxOccurs(getIntAttribute(elem, "maxOccurs"));
    // Any child not named relVal is read as a field; a name other than sde or cde gives a null
    // field that is still added.
    for (XmlElement child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
      if ("relVal".equals(child.getName())) {
        segment.addRule(buildRelVal(child));
      } else {
        segment.addField(buildConstraint(child));
      }
    }
    return segment;
  }

  private ContainerRule buildRelVal(XmlElement elem) {
    ContainerRule rule = new ContainerRule();
    rule.setType(getIntAttribute(elem, "valType"));
    String qualifier = getAttribute(elem, "qualifier");
    // An empty or missing qualifier is skipped; when present it is added before the listed
    // subjects. Example: qualifier "Q" and subjects "A,B" give Q, A, B.
    if (qualifier != null && qualifier.length() > 0) {
      rule.addSubject(qualifier);
    }
    String subjectList = getAttribute(elem, "subjects");
    Tokenizer st = new Tokenizer(subjectList, ",");
    while (st.hasMoreTokens()) {
      rule.addSubject(st.scanNextToken());
    }
    return rule;
  }

  private ColumnSpec buildConstraint(XmlElement elem) {
    String name = elem.getName();
    if ("sde".equals(name)) {
      return buildSimpleDeclaration(elem);
    }
    if ("cde".equals(name)) {
      return buildComplexDeclaration(elem);
    }
    return null;
  }

  private SdeElement buildSimpleDeclaration(XmlElement elem) {
    SdeElement decl = new SdeElement();
    decl.setName(getAttribute(elem, "name"));
    decl.setType(getIntAttribute(elem, "type"));
    // minOccurs and maxOccurs are stored as size and scale here, and buildComplexDeclaration uses
    // the same mapping.
    decl.setSize(getIntAttribute(elem, "minOccurs"));
    decl.setScale(getIntAttribute(elem, "maxOccurs"));
    decl.setMinLength(getIntAttribute(elem, "minLen"));
    decl.setMaxLength(getIntAttribute(elem, "maxLen"));
    // The enum attribute text is passed as read, null when the attribute is absent.
    decl.addValueList(getAttribute(elem, "enum"));
    return decl;
  }

  private SequenceParticle buildComplexDeclaration(XmlElement elem) {
    SequenceParticle composite = new SequenceParticle();
    composite.setName(getAttribute(elem, "name"));
    composite.setSize(getIntAttribute(elem, "minOccurs"));
    composite.setScale(getIntAttribute(elem, "maxOccurs"));
    for (XmlElement child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
      if ("relVal".equals(child.getName())) {
        composite.addHandler(buildRelVal(child));
      } else {
        // Every non-relVal child is read as a simple declaration whatever its element name, unlike
        // segments, which check for sde or cde.
        composite.addParticle(buildSimpleDeclaration(child));
      }
    }
    return composite;
  }

  private SchemaNode2 buildLoop(XmlElement elem) {
    LoopSegment loop = new LoopSegment();
    loop.setName(getAttribute(elem, "name"));
    loop.setMinOccurs(getIntAttribute(elem, "minOccurs"));
    loop.setMaxOccurs(getIntAttribute(elem, "maxOccurs"));
    for (XmlElement child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Recursion through buildElement lets loops nest segments and further loops to any depth.
      loop.addChild(buildElement(child));
    }
    return loop;
  }

  private String getAttribute(XmlElement elem, String attrName) {
    Vector attrs = elem.attributes;
    // The first attribute whose name matches exactly, case included, wins; when none matches, the
    // result is null.
    for (int i = 0; i < attrs.size(); i++) {
      AtomAttribute attr = (AtomAttribute) attrs.elementAt(i);
      if (attr.getName().equals(attrName)) {
        return attr.getValue();
      }
    }
    return null;
  }

  private int getIntAttribute(XmlElement elem, String attrName) {
    // A missing attribute passes null to EdiUtils.parseInt, so its handling of null decides the
    // value.
    return EdiUtils.parseInt(getAttribute(elem, attrName));
  }
}
