/*
 * Turns an XSD into a DataModel tree. Each parse call loads the input into a new XmlResponseParser
 * held in xmlDoc, finds the root element (by configured name, or through the EDI schemaInfo
 * root_reference) and walks its complexType/sequence. Refs and named types are looked up by XPath
 * in that same document, which moves xmlDoc's shared current node, so each looked-up node is used
 * at once. Segment children become ColumnSpec fields (SequenceParticle groups for complex types,
 * SdeElement for simple ones), and recordInfo Rule annotations become ContainerRule objects on
 * segments and groups.
 */
package JalraTor;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds a DataModel tree from an XSD: elements whose name holds the loop marker become
 * LoopSegment nodes, others become Segment2 nodes whose child elements become fields.
 */
public class XsdSchemaParser extends ElementBase {

    // private data
    private XmlResponseParser xmlDoc;
    /**
     * Matched as a case-sensitive substring of each element name.
     */
    private String loopMarker;
    /**
     * Empty means the root is found through the schemaInfo annotation.
     */
    private String rootElementName;

    public XsdSchemaParser() {
        loopMarker = "Loop";
        rootElementName = "";
    }

    // property setters
    public void setLoopMarker(String value) {
        // An empty marker is found in every name, so every element would become a loop.
        loopMarker = value;
    }

    public void setRootElementName(String value) {
        rootElementName = value;
    }

    // public methods
    public DataModel parseString(String input)
            throws DriverException2 {

        // A fresh parser per call, so every later XPath lookup reads this input only.
        xmlDoc = new XmlResponseParser(null, new Object());
        xmlDoc.setBuildDom(true);
        xmlDoc.loadString(input);

        DataModel doc = new DataModel();
        // Besides returning the root element, this may fill in the model's version and document
        // type.
        XmlElement rootNode = findRootElement(doc);
        doc.setName(getAttributeValue(rootNode, "name"));

        addChildElements(doc, rootNode);
        return doc;
    }

    public DataModel parseStream(InputStream input)
            throws DriverException2 {

        xmlDoc = new XmlResponseParser(null, new Object());
        xmlDoc.setBuildDom(true);
        xmlDoc.loadStream(input);

        DataModel doc = new DataModel();
        XmlElement rootNode = findRootElement(doc);
        doc.setName(getAttributeValue(rootNode, "name"));

        addChildElements(doc, rootNode);
        return doc;
    }

    // private methods
    private void addChildElements(SchemaNode2 target, XmlElement parent)
            throws DriverException2 {
        // An xs:element is entered through its complexType/sequence; when that path is missing, as
        // with xs:all or xs:choice, parsing stops with error 1099.
        if (parent.getBaseName().equals("element"))
            parent = parent.findChild("complexType/sequence");
        if (parent == null)
            throw new DriverException2(1099, "Complex Types with xs:all or xs:choice are not supported at this time.");
        XmlElement child = parent.getFirstChild();
        while (child != null) {
            if (child.getBaseName().equals("element")) {
                // getAttributeValue returns null for an absent attribute, so any ref, even an
                // empty one, takes the lookup path.
                if (getAttributeValue(child, "ref") != null)
                    addRefElement(target, child);
                else
                    addElement(target, child);
            }
            child = child.getNextSibling();
        }
    }

    private void addRefElement(SchemaNode2 target, XmlElement parent) throws DriverException2 {
        String name = getAttributeValue(parent, "ref");
        String xPath = "/schema/element[@name='" + name + "']";
        xmlDoc.setXPath(xPath);
        // setXPath moves current, so the node must be used before any further selection.
        SchemaNode2 element = addElement(target, xmlDoc.current);
        // The referencing element's minOccurs and maxOccurs replace the definition's, while its
        // notes replace them only when non-empty.
        element.setMinOccurs(getMinOccurs(parent));
        element.setMaxOccurs(getMaxOccurs(parent));
        String notes = getNotes(parent);
        if (!StringUtils3.isNullOrEmpty(notes))
            element.setNotes(notes);
    }

    private SchemaNode2 addElement(SchemaNode2 target, XmlElement node) throws DriverException2 {

        // names containing the loop marker describe loops, everything else is a segment
        if (containsLoopMarker(getAttributeValue(node, "name")))
            return addSimpleElement(target, node);

        Segment2 s = addComplexElement(target, node);
        // The tag is the name up to the first underscore, e.g. "REF_Reference" gives "REF".
        String tag = prefixBeforeUnderscore(s.getName());
        s.setTag(tag);
        return s;
    }

    private SchemaNode2 addSimpleElement(SchemaNode2 target, XmlElement node) throws DriverException2 {
        LoopSegment ls = new LoopSegment();
        ls.setName(getAttributeValue(node, "name"));
        ls.setMinOccurs(getMinOccurs(node));
        ls.setMaxOccurs(getMaxOccurs(node));
        ls.setNotes(getNotes(node));
        // Loop children go through addChildElements, so loops can nest to any depth, and the loop
        // joins target only after its children are built.
        addChildElements(ls, node);
        target.addChild(ls);
        return ls;
    }

    private Segment2 addComplexElement(SchemaNode2 target, XmlElement node) {
        Segment2 s = new Segment2();
        s.setName(getAttributeValue(node, "name"));
        s.setMinOccurs(getMinOccurs(node));
        s.setMaxOccurs(getMaxOccurs(node));
        s.setNotes(getNotes(node));

        // A segment element is expected to carry a complexType/sequence; only its element children
        // become fields, in document order.
        XmlElement child = node.findChild("complexType/sequence");
        child = child.getFirstChild();
        while (child != null) {
            if (child.getBaseName().equals("element"))
                s.addField(parseChildElement(child));
            child = child.getNextSibling();
        }
        // Rules are read after the fields, from the element's recordInfo annotation.
        addRecordRules(s, node);
        target.addChild(s);
        return s;
    }

    private void addRecordRules(Segment2 target, XmlElement element) {
        element = findRecordInfo(element);
        if (element == null)
            return;
        XmlElement child = element.getFirstChild();
        while (child != null) {
            if (child.getBaseName().equals("Rule"))
                target.addRule(parseRule(child));
            child = child.getNextSibling();
        }
    }

    private XmlElement findRecordInfo(XmlElement element) {
        StringTokenizer pathTokens = new StringTokenizer("annotation/appInfo/recordInfo", "/");
        // Callers treat a null result as no recordInfo and add no rules.
        return element.select(pathTokens);
    }

    private ContainerRule parseRule(XmlElement node) {
        ContainerRule rule = new ContainerRule();
        String s = getAttributeValue(node, "subjects");

        rule.setType(designatorCode(s));

        String qValue = getAttributeValue(node, "qualifier");
        // The qualifier is always value 0, added even when the attribute is absent (as null),
        // followed by each Subject name in document order.
        rule.addValue(qValue);
        node = node.getFirstChild();
        while (node != null) {
            if (node.getBaseName().equals("Subject"))
                rule.addValue(getAttributeValue(node, "name"));
            node = node.getNextSibling();
        }
        return rule;
    }

    private int designatorCode(String value) {
        int code;
        // X12 names must match exactly, EDIFACT notes only by prefix, and unknown names give 0;
        // e.g. "EFACT_DependencyNote_D3x" gives 3, the same code as X12 Required. A missing
        // subjects attribute passes the equals checks and throws at the first startsWith.
        if ("X12ConditionDesignatorX_Paired".equals(value))
            code = 2;
        else if ("X12ConditionDesignatorX_Required".equals(value))
            code = 3;
        else if ("X12ConditionDesignatorX_Exclusion".equals(value))
            code = 1;
        else if ("X12ConditionDesignatorX_Conditional".equals(value))
            code = 5;
        else if ("X12ConditionDesignatorX_ListConditional".equals(value))
            code = 6;
        else if (value.startsWith("EFACT_DependencyNote_D1"))
            code = 1;
        else if (value.startsWith("EFACT_DependencyNote_D2"))
            code = 2;
        else if (value.startsWith("EFACT_DependencyNote_D3"))
            code = 3;
        else if (value.startsWith("EFACT_DependencyNote_D4"))
            code = 4;
        else if (value.startsWith("EFACT_DependencyNote_D5"))
            code = 5;
        else if (value.startsWith("EFACT_DependencyNote_D6"))
            code = 6;
        else if (value.startsWith("EFACT_DependencyNote_D7"))
            code = 7;
        else
            code = 0;
        return code;
    }

    private ColumnSpec parseChildElement(XmlElement node) {
        String s = getAttributeValue(node, "ref");
        // A ref is resolved first, then a named type, and only an element with neither is read as
        // an inline definition.
        if (s != null)
            return resolveRefElement(node);
        s = getAttributeValue(node, "type");
        if (s != null)
            return resolveTypedElement(node);
        else
            return parseAnonymousElement(node);
    }

    private ColumnSpec resolveTypedElement(XmlElement node) {
        String s = getAttributeValue(node, "type");
        ColumnSpec me;
        SdeElement simple = null;
        String xPath = "/schema/complexType[@name='" + s + "']";
        // A named complexType is preferred; only if none exists is a simpleType of that name
        // required, and setXPath is expected to fail when it is missing too.
        if (xmlDoc.hasXPath(xPath)) {
            xmlDoc.setXPath(xPath);
            SequenceParticle grp = parseComplexType(xmlDoc.current);
            // Rules come from the referencing element's annotation, not from the named type.
            addComplexRules(grp, node);
            me = grp;
        } else {
            xPath = "/schema/simpleType[@name='" + s + "']";
            xmlDoc.setXPath(xPath);
            simple = parseSimpleType(xmlDoc.current, (XmlElement) (null));
            // The code from the type attribute's name replaces the one parseSimpleType took from
            // the restriction base.
            simple.setType(dataTypeCode(s));
            me = simple;
        }
        // Name, size (minOccurs) and maxOccurs come from the referencing element and override the
        // type's own.
        me.setName(getAttributeValue(node, "name"));
        me.setSize(getMinOccurs(node));
        me.setMaxOccurs(getMaxOccurs(node));
        s = getNotes(node);
        if (!StringUtils3.isNullOrEmpty(s))
            me.setDescription(s);
        return me;
    }

    private ColumnSpec parseAnonymousElement(XmlElement node) {
        ColumnSpec me;
        SequenceParticle grp = null;
        SdeElement simple = null;
        // An inline complexType wins; otherwise an inline simpleType is expected, and the
        // annotation is passed so STD_Info can supply the data type.
        XmlElement typeNode = node.findChild("complexType");
        if (typeNode != null) {
            grp = parseComplexType(typeNode);
            addComplexRules(grp, node);
            me = grp;
        } else {
            XmlElement simpleTypeNode = node.findChild("simpleType");
            XmlElement annotationNode = node.findChild("annotation");
            simple = parseSimpleType(simpleTypeNode, annotationNode);
            me = simple;
        }
        me.setName(getAttributeValue(node, "name"));
        me.setSize(getMinOccurs(node));
        me.setMaxOccurs(getMaxOccurs(node));
        me.setDescription(getNotes(node));
        return me;
    }

    private ColumnSpec resolveRefElement(XmlElement node) {
        String name = getAttributeValue(node, "ref");
        String xPath = "/schema/element[@name='" + name + "']";
        xmlDoc.setXPath(xPath);
        // Recursing through parseChildElement lets a ref point at an element that itself has a ref
        // or a type.
        ColumnSpec spec = parseChildElement(xmlDoc.current);
        spec.setSize(getMinOccurs(node));
        spec.setMaxOccurs(getMaxOccurs(node));
        String notes = getNotes(node);
        if (!StringUtils3.isNullOrEmpty(notes))
            spec.setDescription(notes);
        return spec;
    }

    private SequenceParticle parseComplexType(XmlElement node) {
        SequenceParticle grp = new SequenceParticle();
        // Name, size and maxOccurs read here from the complexType node are overwritten by both
        // callers with the element's values.
        grp.setName(getAttributeValue(node, "name"));

        ((ColumnSpec) grp).setSize(getMinOccurs(node));
        grp.setMaxOccurs(getMaxOccurs(node));
        node = node.findChild("sequence");
        // A complex type without a sequence gives an empty group.
        if (node != null) {
            node = node.getFirstChild();
            while (node != null) {
                if (node.getBaseName().equals("element"))
                    grp.addParticle(parseChildElement(node));
                node = node.getNextSibling();
            }
        }
        return grp;
    }

    private void addComplexRules(SequenceParticle target, XmlElement element) {
        element = findRecordInfo(element);
        if (element == null)
            return;
        XmlElement child = element.getFirstChild();
        while (child != null) {
            if (child.getBaseName().equals("Rule"))
                target.addHandler(parseRule(child));
            child = child.getNextSibling();
        }
    }

    private SdeElement parseSimpleType(XmlElement nodeST, XmlElement nodeAN) {
        SdeElement simple = new SdeElement();
        // The restriction child is required; its enumeration, minLength and maxLength facets are
        // read before the type code.
        XmlElement nodeRC = nodeST.findChild("restriction");
        applyFacets(simple, nodeRC);
        String typeName = getAttributeValue(nodeRC, "base");
        // For example "xs:string" holds none of the tested upper-case codes and gives 0, which
        // sends the lookup on to STD_Info.
        int dataType = dataTypeCode(typeName);

        if (nodeAN != null && dataType == 0) {
            XmlElement nodeSI = nodeAN.findChild("appinfo/STD_Info");
            if (nodeSI != null) {
                typeName = getAttributeValue(nodeSI, "DataType");
                dataType = dataTypeCode(typeName);
            }
        }

        simple.setType(dataType);

        ((ColumnSpec) simple).setSize(getMinOccurs(nodeST));
        simple.setMaxOccurs(getMaxOccurs(nodeST));

        return simple;
    }

    private String getNotes(XmlElement node) {
        XmlElement child;
        String str;
        if (node != null) {
            // recordInfo notes win over fieldInfo notes; a node with neither gives "", while a
            // found node without a notes attribute gives null.
            child = node.findChild("annotation/appinfo/recordInfo");
            if (child != null) {
                str = getAttributeValue(child, "notes");
                return str;
            }
            child = node.findChild("annotation/appinfo/fieldInfo");
            if (child != null) {
                str = getAttributeValue(child, "notes");
                return str;
            }
        }
        return "";
    }

    private void applyFacets(SdeElement simple, XmlElement node) {
        node = node.getFirstChild();
        while (node != null) {
            String name = node.getBaseName();
            // Facets are read in document order; any other facet such as pattern is ignored, and a
            // non-numeric length throws NumberFormatException.
            if (name.equals("enumeration"))
                simple.addEnumValue(getAttributeValue(node, "value"));
            else if (name.equals("minLength"))
                simple.setMinLength(Integer.parseInt(getAttributeValue(node, "value")));
            else if (name.equals("maxLength"))
                simple.setMaxLength(Integer.parseInt(getAttributeValue(node, "value")));
            node = node.getNextSibling();
        }
    }

    private boolean containsLoopMarker(String name) {
        if (name.indexOf(loopMarker) >= 0)
            return true;
        else
            return false;
    }

    private String prefixBeforeUnderscore(String s) {
        int i = s.indexOf('_');
        // Only an underscore after the first character cuts, so "_ABC" stays whole and a name
        // without one is returned unchanged.
        if (i > 0)
            s = s.substring(0, i);
        return s;
    }

    private int getMinOccurs(XmlElement node) {
        String value = getAttributeValue(node, "minOccurs");
        // An absent or empty minOccurs gives 1, the XSD default.
        if (value == null || value.length() == 0)
            return 1;
        else
            return Integer.parseInt(value);
    }

    private int getMaxOccurs(XmlElement node) {
        String value = getAttributeValue(node, "maxOccurs");
        if (value == null || value.length() == 0)
            return 1;
        else if (value.equals("unbounded"))
            return -1;
        else
            return Integer.parseInt(value);
    }

    private XmlElement findRootElement(DataModel target) throws DriverException2 {
        String xPath = "";
        if (!rootElementName.equalsIgnoreCase("")) {
            // A configured root name takes priority; a failing lookup is rethrown as error 207,
            // and version and document type stay unset on this path.
            try {
                xPath = "/schema/element[@name='" + rootElementName + "']";
                xmlDoc.setXPath(xPath);
            } catch (Exception e) {
                throw new DriverException2(207, "Invalid XPath: " + xPath
                        + ". Failed to find transaction set root element, try config 'XsdRootElement'");
            }
            return xmlDoc.current;
        }

        xPath = "/xs:schema/xs:annotation/xs:appinfo/schemaInfo[@standard='EDI']";
        try {
            xmlDoc.setXPath(xPath);
        } catch (Exception e) {
            throw new DriverException2(207, "Invalid XPath: " + xPath
                + ". Failed to find transaction set root element, try config 'XsdRootElement'");
        }

        // These attributes are read from the schemaInfo node that setXPath just selected.
        target.setVersion(xmlDoc.getAttribute("standards_version"));
        target.setDocType(xmlDoc.getAttribute("document_type"));

        String rootSegment = xmlDoc.getAttribute("root_reference");
        // without a document type, take it from the part of root_reference that follows the version
        if (target.getDocType() == null || target.getDocType().length() == 0) {
            String docType = target.getVersion();
            // For example version "004010" and root_reference "X12_004010_850_Loop" give pos 4,
            // the substring from 11 is "850_Loop", and the cut at '_' leaves "850".
            int pos = rootSegment.indexOf(docType);
            String typeName = rootSegment.substring(pos + docType.length() + 1);
            int len = typeName.indexOf('_');
            if (len > 0)
                typeName = typeName.substring(0, len);
            target.setDocType(typeName);
        }

        // The root element is the top-level element named by root_reference.
        xPath = "/schema/element[@name='" + rootSegment + "']";
        xmlDoc.setXPath(xPath);
        return xmlDoc.current;
    }

    private String getAttributeValue(XmlElement node, String attName) {
        Vector atts = node.attributes;
        // Names are compared exactly, prefix and case included; the first match wins and an absent
        // attribute gives null.
        for (int i = 0; i < atts.size(); i++) {
            AtomAttribute attr = (AtomAttribute) atts.elementAt(i);
            if (attr.getName().equals(attName))
                return attr.getValue();
        }

        return null;
    }

    private int dataTypeCode(String typeName) {
        int code;
        // Tests run in this order on upper-case substrings: "AN" is tried before "A", so "AN"
        // gives 3, while any other name with an A, such as "DATE", gives 2 before "DT" is reached.
        if (typeName.indexOf("ID") >= 0) {
            code = 1;
        } else if (typeName.indexOf("AN") >= 0) {
            code = 3;
        } else if (typeName.indexOf("A") >= 0) {
            code = 2;
        } else if (typeName.indexOf("DT") >= 0) {
            code = 5;
        } else if (typeName.indexOf("TM") >= 0) {
            code = 6;
        } else if (typeName.indexOf("N") >= 0) {
            code = 4;
        } else if (typeName.indexOf("R") >= 0) {
            code = 7;
        } else {
            code = 0;
        }
        return code;
    }
}
