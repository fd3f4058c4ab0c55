/*
 * Holds one XML element whose Vector contents are its child elements, alongside a name, a text and
 * a list of AtomAttribute entries. An element is built either from a name and value or, through
 * readFrom, from a parsed XmlElement. getValue and setValue address a child by name and optionally
 * one of its attributes with "child@attr". write emits the open tag, content and close tag
 * recursively with CRLF line ends, skipping names prefixed "image/" or "textInput/". setValue sets
 * the modified flag, and write and reset clear it.
 */
package JalraTor;

import java.util.Vector;

/**
 * Small XML class to parse and rewrite.
 *
 */
class XmlElement2 extends Vector {

    private String name = "";
    private String text = "";
    /**
     * Set by setValue and cleared by write and reset.
     */
    boolean modified = false;
    /**
     * After readFrom this is the parsed element's own list object, so setAttribute and reset
     * change that list as well.
     */
    Vector attributes = new Vector();
    Vector pendingAttributes = new Vector();
    /**
     * When non-zero, text is written unescaped; writeContent passes it on to every child.
     */
    public int indent = 0;

    public XmlElement2(String name, String value) {
        this.name = name;
        this.text = value;
    }

    public XmlElement2(XmlDocument cc, XmlElement xml, boolean ALL) throws ProtocolException {
        readFrom(cc, xml, ALL);
    }

    protected void readFrom(XmlDocument cc, XmlElement xml, boolean ALL) throws ProtocolException {
        name = xml.getName();
        XmlElement parent = xml.getParent();
        // The parent names "image" and "textinput" are compared case-insensitively here.
        if (parent != null && parent.getName().toLowerCase().equals("image")) {
            // A child "url" under a parent named "IMAGE" becomes "image/url", and the write
            // methods then skip it.
            name = "image/" + name;
        } else if (parent != null && parent.getName().toLowerCase().equals("textinput")) {
            name = "textInput/" + name;
        }
        attributes = xml.attributes;

        int initialCapacity = 16;
        if (ALL) {
            // With ALL set, the buffer is sized from the parsed element's size minus index instead
            // of the default 16.
            initialCapacity = xml.size - xml.index;
        }
        StringBuffer text = new StringBuffer(initialCapacity);
        text.append(xml.getText());
        if (ALL) {
            for (XmlElement child = xml.getFirstChild(); child != null; child = child.getNextSibling()) {
                // For each direct child in order, the range cc returns for that child's depth and
                // count is appended after this element's own text.
                text.append(cc.getRange(child.depth, child.count));
            }
        }
        this.text = text.toString();
    }

    /**
     * Counts direct children whose name matches exactly and returns the count as a decimal string,
     * "0" when none match.
     */
    public String countByName(String name) {
        int count = 0;
        for (int i = 0; i < size(); i++) {
            if (getChild(i).getName().equals(name)) {
                count++;
            }
        }
        return "" + count;
    }

    /**
     * For "link@href" this returns attribute href of child link, and for "title" the child's text;
     * a missing child gives "" and a missing attribute null.
     */
    public String getValue(String name) {
        String[] tmp = ByteUtil.split(name, "@");
        XmlElement2 e = findChild(tmp[0]);
        if (e == null) {
            return "";
        }

        if (tmp.length > 1) {
            return e.getAttributeValue(tmp[1]);
        } else {
            return e.getText();
        }
    }

    /**
     * A missing child is created and appended, then its attribute or text is set and this element
     * is marked modified.
     */
    public void setValue(String name, String value) {
        String[] tmp = ByteUtil.split(name, "@");
        XmlElement2 e = findChild(tmp[0]);
        if (e == null) {
            e = new XmlElement2(tmp[0], "");
            add(e);
        }

        if (tmp.length > 1) {
            String attrName = tmp[1];
            e.setAttribute(attrName, value);
        } else {
            e.setText(value);
        }
        modified = true;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public String getAttributeValue(String name) {
        AtomAttribute a = findAttribute(name);
        if (a == null)
            return null;
        return a.value;
    }

    /**
     * Linear search that returns the first attribute whose name matches exactly.
     */
    private AtomAttribute findAttribute(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            if (((AtomAttribute) attributes.elementAt(i)).getName().equals(name)) {
                return (AtomAttribute) attributes.elementAt(i);
            }
        }
        return null;
    }

    /**
     * A new attribute is appended only when none has this name; either way its value is then
     * replaced.
     */
    public void setAttribute(String name, String value) {
        AtomAttribute a = findAttribute(name);
        if (a == null) {
            a = new AtomAttribute();
            attributes.add(a);
            a.name = name;
        }

        a.value = value;
    }

    public XmlElement2 getChild(int i) {
        return (XmlElement2) elementAt(i);
    }

    /**
     * An exact name match wins at the first child that matches. Otherwise a name ending in "]" is
     * read as an offset from the first child whose name it starts with: with children a, b, b,
     * "b[1]" returns the child at index 2. An offset past the end returns null, and a non-numeric
     * offset makes Integer.parseInt throw.
     */
    public XmlElement2 findChild(String name) {
        for (int i = 0; i < size(); i++) {
            XmlElement2 child = getChild(i);
            String tmp = child.getName();
            if (tmp.equals(name)) {
                return child;
            } else if (name.startsWith(child.getName()) && name.endsWith("]")) {
                int endPos = name.length() - 1;
                int begPos = name.indexOf("[") + 1;
                String c = name.substring(begPos, endPos);
                int addPos = Integer.parseInt(c);
                if (i + addPos >= size()) {
                    return null;
                }
                return getChild(i + addPos);
            }
        }

        return null;
    }

    public void writeOpenTag(StringBuffer out) {
        if (name.startsWith("image/") || name.toLowerCase().startsWith("textinput/")) {
            return;
        }

        out.append("<" + name);
        writeAttributes(out);
        if (hasContent()) {
            // With text, the tag closes with ">" so the text follows on the same line; with only
            // children, a line break follows. Without content the tag self-closes and
            // writeCloseTag writes nothing.
            out.append(text.length() > 0 ? ">" : ">\r\n");
        } else {
            out.append("/>\r\n");
        }
    }

    public boolean hasContent() {
        return text.length() > 0 || size() > 0;
    }

    public void writeAttributes(StringBuffer out) {
        for (int i = 0; i < attributes.size(); i++) {
            AtomAttribute a = (AtomAttribute) attributes.elementAt(i);
            out.append(" ");
            if (a.prefix.length() > 0)
                out.append(a.prefix + ":");
            // Attribute values are escaped with quotes included, since they sit inside double
            // quotes.
            out.append(a.name + "=\"" + escapeXml(a.value, true) + "\"");
        }
    }

    public void writeCloseTag(StringBuffer out) {
        if (name.startsWith("image/") || name.toLowerCase().startsWith("textinput/")) {
            return;
        }

        // Matches writeOpenTag: only elements with text or children get a separate close tag.
        if (hasContent()) {
            out.append("</" + name + ">\r\n");
        }
    }

    public void writeContent(StringBuffer out) {
        if (name.startsWith("image/") || name.toLowerCase().startsWith("textinput/")) {
            return;
        }

        if (hasContent()) {
            // The text is escaped only when no indent level is set.
            out.append(indent == 0 ? escapeXml(text, false) : text);
            for (int i = 0; i < size(); i++) {
                // Each child receives this element's indent before writing, so the escaping choice
                // applies down the whole subtree.
                getChild(i).setIndent(indent);
                getChild(i).write(out);
            }
        }
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    /**
     * Escapes <, > and &, and the double quote only when escapeQuotes is true; every other
     * character is copied. For instance a<b & "c" becomes a&lt;b &amp; &quot;c&quot; in an
     * attribute.
     */
    private static String escapeXml(String s, boolean escapeQuotes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '\"':
                    if (escapeQuotes) {
                        sb.append("&quot;");
                    } else {
                        sb.append(c);
                    }
                    break;
                case '\n':
                case '\r':
                case ' ':
                case '\t':
                    sb.append(c);
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public void write(StringBuffer out) {
        writeOpenTag(out);
        writeContent(out);
        writeCloseTag(out);

        // Only this element's flag is cleared here; each child clears its own in its own write
        // call.
        modified = false;
    }

    public void reset() {
        this.clear();
        this.attributes.clear();
        this.pendingAttributes.clear();
        // Only an element named "item" loses its name; other names survive the reset.
        if (this.name.equals("item")) {
            this.name = "";
        }
        this.text = "";
        modified = false;
    }

    @Override
    public Object clone() {
        // Vector.clone and Object.clone are shallow, so the copy shares its child elements and the
        // attributes list with the original.
        return super.clone();
    }
}
