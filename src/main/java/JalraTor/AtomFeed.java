/*
 * Keeps an Atom feed as a tree of XmlElement nodes under one root element and reads and writes its
 * values through slash-separated paths. In these paths "a/b" names nested child elements and "a@x"
 * names attribute x of child a. Getters resolve a path with getText and return an empty string for
 * any missing step. Setters go through setPathValue, which builds missing elements, or through
 * removePath when the new value is empty. For title, subtitle and rights, setTypeAttribute and
 * readTypeAttribute keep a type attribute in step with the text, and per-feed defaults apply when
 * no attribute exists; writeTo serializes the root's children, with non-entry elements before
 * entry elements.
 */
package JalraTor;

import java.util.StringTokenizer;
import java.util.Vector;

/** This is a wrapper class that provides methods for manipulating data of an Atom feed */
public class AtomFeed extends ElementBase {
    private int linkDefaultType = 0;

    /**
     * Type code (0 text, 1 html, 2 xhtml, as mapped by typeName) that getRightsType returns when
     * the rights element has no type attribute; setRightsType also updates it.
     */
    private int rightsDefaultType = 0;

    /**
     * Same role as rightsDefaultType, for the subtitle element.
     */
    private int subtitleDefaultType = 0;

    /**
     * Same role as rightsDefaultType, for the title element.
     */
    private int titleDefaultType = 0;

    /**
     * Root element; every path handled by the getters and setters starts from its children.
     */
    private XmlElement feed = null;

    public boolean dirty = false;

    /**
     * Creates a new instance of AtomFeed
     */
    public AtomFeed() {
        // The root starts with no children; setters add child elements beneath it as values are
        // assigned.
        feed = new XmlElement();
        feed.setUri("feed");
    }

    /**
     * Replaces the root by reference, so later reads and writes act directly on the given tree and
     * the caller's element sees every change.
     */
    public void setFeed(XmlElement newFeed) {
        feed = newFeed;
    }

    public XmlElement getFeed() {
        return feed;
    }

    /**
     * Linear, case-sensitive scan that returns the first attribute whose name matches, or null
     * when none does; every element of the Vector must be an AtomAttribute.
     */
    protected AtomAttribute findEntry(Vector haystack, String needle) {
        for (int i = 0; i < haystack.size(); i++) {
            if (((AtomAttribute) haystack.elementAt(i)).getName().equals(needle)) {
                return (AtomAttribute) haystack.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Parses "element@attribute" and reads that attribute from the first direct child of the root
     * with that name. Returns -1 when the element or the attribute is absent, so callers can fall
     * back to a default. The path must contain "@": without one the end index below is -1 and
     * substring throws.
     */
    private int readTypeAttribute(String qualifiedPath) {
        XmlElement el = feed;
        String valName = "";
        valName = qualifiedPath.substring(qualifiedPath.indexOf("@") + 1);
        el = el.findChild(qualifiedPath.substring(0, qualifiedPath.indexOf("@")));
        if (el != null) {
            if (findEntry(el.attributes, valName) != null) {
                // Any value other than html or xhtml maps to 0, so an unrecognised type reads as
                // text.
                return parseType(findEntry(el.attributes, valName).getValue());
            }
        }
        return -1;
    }

    /**
     * Walks the path one segment at a time from the root. A segment "name@attr" moves to child
     * name and remembers attr, so the result is that attribute's value rather than element text.
     * For example "author/name" returns the text of the name child of author, and "category@term"
     * returns the term attribute of the first category child.
     */
    protected String getText(String path) {
        String[] arrPath = ByteUtil.split(path, "/");
        XmlElement el = feed;
        String valName = "";
        for (int i = 0; i < arrPath.length; i++) {
            String nodeName = arrPath[i];
            int idx = nodeName.indexOf("@");
            if (idx > 0) {
                if (ByteUtil.substring(nodeName, idx - 1, idx) == "[") {
                    if (nodeName.indexOf("@", idx + 1) > idx) {
                        idx = nodeName.indexOf("@", idx + 1);
                        valName = ByteUtil.substringFrom(nodeName, idx + 1);
                        String parentName = ByteUtil.substring(nodeName, 0, idx);
                        StringTokenizer st = new StringTokenizer(parentName, "/");
                        if (st.hasMoreTokens() && el != null) {
                            el = el.selectStep(st, false);
                        }
                    }
                } else {
                    valName = ByteUtil.substringFrom(nodeName, idx + 1);
                    el = el.findChild(ByteUtil.substring(nodeName, 0, idx));
                }
            } else {
                el = el.findChild(nodeName);
            }
            // Any missing step ends the walk with an empty string, so callers cannot tell an
            // absent element from one with empty text.
            if (el == null) {
                return "";
            }
        }
        // A missing attribute also yields an empty string rather than null.
        if (valName.length() > 0) {
            if (findEntry(el.attributes, valName) == null) {
                return "";
            }
            return findEntry(el.attributes, valName).getValue();
        }
        return el.getText();
    }

    public String getAuthorEmail() {
        return getText("author/email");
    }

    public String getAuthorName() {
        return getText("author/name");
    }

    public String getAuthorUri() {
        return getText("author/uri");
    }

    public String getCategoryLabel() {
        return getText("category@label");
    }

    public String getCategoryScheme() {
        return getText("category@scheme");
    }

    public String getCategoryTerm() {
        return getText("category@term");
    }

    public String getContributorEmail() {
        return getText("contributor/email");
    }

    public String getContributorName() {
        return getText("contributor/name");
    }

    public String getContributorUri() {
        return getText("contributor/uri");
    }

    public String getGenerator() {
        return getText("generator");
    }

    public String getIcon() {
        return getText("icon");
    }

    public String getId() {
        return getText("id");
    }

    public String getLinkHref() {
        return getText("link@href");
    }

    public String getLinkHreflang() {
        return getText("link@hreflang");
    }

    public String getLinkLength() {
        return getText("link@length");
    }

    public String getLinkRel() {
        return getText("link@rel");
    }

    public String getLinkTitle() {
        return getText("link@title");
    }

    public String getLinkType() {
        return getText("link@type");
    }

    public String getLogo() {
        return getText("logo");
    }

    public String getRights() {
        return getText("rights");
    }

    /**
     * Uses the default when readTypeAttribute reports -1, meaning the rights element or its type
     * attribute is missing.
     */
    public int getRightsType() {
        int rt = readTypeAttribute("rights@type");
        return rt == -1 ? rightsDefaultType : rt;
    }

    public String getSubtitle() {
        return getText("subtitle");
    }

    public int getSubtitleType() {
        int rt = readTypeAttribute("subtitle@type");
        return rt == -1 ? subtitleDefaultType : rt;
    }

    public String getTitle() {
        return getText("title");
    }

    public int getTitleType() {
        int rt = readTypeAttribute("title@type");
        return rt == -1 ? titleDefaultType : rt;
    }

    public String getUpdated() {
        return getText("updated");
    }

    public void setAuthorEmail(String value) {
        setPathValue("author/email", value);
    }

    public void setAuthorName(String value) {
        setPathValue("author/name", value);
    }

    public void setAuthorUri(String value) {
        setPathValue("author/uri", value);
    }

    public void setCategoryLabel(String value) {
        setPathValue("category@label", value);
    }

    public void setCategoryScheme(String value) {
        setPathValue("category@scheme", value);
    }

    public void setCategoryTerm(String value) {
        setPathValue("category@term", value);
    }

    public void setContributorEmail(String value) {
        setPathValue("contributor/email", value);
    }

    public void setContributorName(String value) {
        setPathValue("contributor/name", value);
    }

    public void setContributorUri(String value) {
        setPathValue("contributor/uri", value);
    }

    public void setGenerator(String value) {
        setPathValue("generator", value);
    }

    public void setIcon(String value) {
        setPathValue("icon", value);
    }

    public void setId(String value) {
        setPathValue("id", value);
    }

    public void setLinkHref(String value) {
        setPathValue("link@href", value);
    }

    public void setLinkHreflang(String value) {
        setPathValue("link@hreflang", value);
    }

    public void setLinkLength(String value) {
        setPathValue("link@length", value);
    }

    public void setLinkRel(String value) {
        setPathValue("link@rel", value);
    }

    public void setLinkTitle(String value) {
        setPathValue("link@title", value);
    }

    public void setLinkType(String value) {
        setPathValue("link@type", value);
    }

    public void setLogo(String value) {
        setPathValue("logo", value);
    }

    /**
     * The text is written first so the element exists when the type attribute is attached, and the
     * effective type is read back and rewritten, turning a default type into an explicit
     * attribute. An empty value makes removePath drop the text, but removePath keeps elements that
     * still hold attributes, so the deleteOnly flag then removes the element together with its
     * type attribute.
     */
    public void setRights(String value) {
        setPathValue("rights", value);
        setTypeAttribute("rights@type", getRightsType(), value.length() == 0);
    }

    /**
     * Also becomes the default for later reads; the attribute itself is written only if a rights
     * element already exists, since setTypeAttribute does nothing when the element is missing.
     */
    public void setRightsType(int value) {
        rightsDefaultType = value;
        setTypeAttribute("rights@type", value, false);
    }

    public void setSubtitle(String value) {
        setPathValue("subtitle", value);
        setTypeAttribute("subtitle@type", getSubtitleType(), value.length() == 0);
    }

    public void setSubtitleType(int value) {
        subtitleDefaultType = value;
        setTypeAttribute("subtitle@type", value, false);
    }

    public void setTitle(String value) {
        setPathValue("title", value);
        setTypeAttribute("title@type", getTitleType(), value.length() == 0);
    }

    public void setTitleType(int value) {
        titleDefaultType = value;
        setTypeAttribute("title@type", value, false);
    }

    public void setUpdated(String value) {
        setPathValue("updated", value);
    }

    /**
     * Writes typeName(type) into the named attribute of the first root child with that element
     * name, updating an existing entry or appending a new one. With deleteOnly the element is
     * removed from the root first, so the lookup below only sets the attribute if an element of
     * that name is still found. A type outside 0 to 2 is written as an empty string.
     */
    private void setTypeAttribute(String qualifiedPath, int type, boolean deleteOnly) {
        XmlElement el = feed;
        String valName = "";
        valName = qualifiedPath.substring(qualifiedPath.indexOf("@") + 1);
        String el_name = qualifiedPath.substring(0, qualifiedPath.indexOf("@"));
        if (deleteOnly) {
            if (feed.findChild(el_name) != null) {
                feed.removePath(el_name);
            }
        }
        el = el.findChild(el_name);
        if (el != null) {
            AtomAttribute entry = null;
            entry = findEntry(el.attributes, valName);
            if (entry == null) {
                entry = new AtomAttribute(valName, "", "", typeName(type));
                el.attributes.add(entry);
            } else {
                entry.value = typeName(type);
            }
            return;
        }
    }

    public void setPathValue(String qualifiedPath, String newVal) {
        if (newVal.length() == 0) {
            removePath(qualifiedPath);
            return;
        }
        String[] arrPath = ByteUtil.split(qualifiedPath, "/");
        XmlElement parent = feed;
        String valName = "";
        for (int i = 0; i < arrPath.length; i++) {
            String el_name = arrPath[i];
            // Only an "@" after the first character counts, so a segment that starts with "@" is
            // treated as a plain element name.
            if (el_name.indexOf("@") > 0) {
                valName = el_name.substring(el_name.indexOf("@") + 1);
                el_name = el_name.substring(0, el_name.indexOf("@"));
            }
            if (findChild(el_name, parent) != null) {
                parent = findChild(el_name, parent);
            } else {
                // This branch runs only when no child of that name exists, since the indexed
                // findChild creates elements itself for indexes of 1 or more; re-finding by name
                // after appending therefore yields the new element.
                XmlElement tmpEl = new XmlElement();
                tmpEl.setProps("", el_name, "http://www.w3.org/2005/Atom/");
                parent.appendChild(tmpEl);
                parent = parent.findChild(el_name);
            }
        }
        if (valName.length() > 0) {
            AtomAttribute entry = null;
            entry = findEntry(parent.attributes, valName);
            if (entry == null) {
                entry = new AtomAttribute(valName, "", "", newVal);
                parent.attributes.add(entry);
            } else {
                entry.value = newVal;
            }
            return;
        }
        parent.setText(newVal);
    }

    private void removePath(String qualifiedPath) {
        String[] arrPath = ByteUtil.split(qualifiedPath, "/");
        XmlElement el = feed;
        String valName = "";
        for (int i = 0; i < arrPath.length; i++) {
            String nodeName = arrPath[i];
            if (nodeName.indexOf("@") > 0) {
                valName = nodeName.substring(nodeName.indexOf("@") + 1);
                nodeName = nodeName.substring(0, nodeName.indexOf("@"));
            }
            if (el.findChild(nodeName) != null) {
                el = el.findChild(nodeName);
            } else {
                return;
            }
        }
        if (valName.length() > 0) {
            AtomAttribute attr = null;
            attr = findEntry(el.attributes, valName);
            if (attr != null) {
                el.attributes.remove(attr);
            } else {
                return;
            }
        }
        // Climbs at most one level per path segment, removing each element left with no children
        // and no attributes; text is not checked, so a plain path removes its element along with
        // its text. For example "author/email" removes email, and then author too if email was its
        // only child and author has no attributes.
        for (int i = arrPath.length - 1; 0 <= i; i--) {
            if (el.getChildCount() == 0 && el.attributes.size() == 0) {
                XmlElement child = el;
                el = el.getParent();
                el.removeChild(child);
            } else {
                break;
            }
        }
    }

    /**
     * Resolves one segment against el. A "name[n]" segment selects the n-th matching child,
     * counting from 1, and if fewer exist it appends elements of that name until there are n and
     * returns the last. For example "link[3]" with one link child appends two links and returns
     * the second new one. A plain name uses XmlElement.findChild.
     */
    private XmlElement findChild(String nodeName, XmlElement el) {
        if (nodeName.indexOf("[") > -1) {
            String sel = nodeName.substring(0, nodeName.indexOf("["));
            int i = 1;
            // The index is everything between "[" and the final character, so the segment must end
            // with "]"; a non-numeric index throws NumberFormatException.
            int nm = Integer.parseInt(nodeName.substring(nodeName.indexOf("[") + 1, nodeName.length() - 1));
            boolean match = false;
            for (int j = 0; j < el.getChildCount(); j++) {
                if (el.childAt(j).matchesName(sel)) {
                    if (i == nm) {
                        el = el.childAt(j);
                        match = true;
                        break;
                    }
                    i++;
                }
            }
            if (!match) {
                XmlElement child = null;
                for (; i <= nm; i++) {
                    child = new XmlElement();
                    child.setProps("", sel, "");
                    el.appendChild(child);
                }
                el = child;
            }
            return el;
        } else {
            el = el.findChild(nodeName);
            return el;
        }
    }

    /** Produces complete document */
    public void writeTo(ByteQueue target) {
        // The root's children are written in two passes, so entries follow all feed-level elements
        // whatever their order in the tree; the root element's own tag is not written here.
        writeElements(feed, target, "\t", false);
        writeElements(feed, target, "\t", true);
    }

    /**
     * The entry filter applies only to direct children of the root. At deeper levels both
     * conditions hold, so every nested element is written in whichever pass reached its ancestor.
     */
    private void writeElements(XmlElement parentEl, ByteQueue target, String indent, boolean writeEntries) {
        for (int i = 0; i < parentEl.getChildCount(); i++) {
            XmlElement el = parentEl.childAt(i);
            if (parentEl != feed || writeEntries || !"entry".equalsIgnoreCase(el.getName())) {
                if (parentEl != feed || !writeEntries || "entry".equalsIgnoreCase(el.getName())) {
                    target.append("\r\n" + indent + "<" + el.getName());
                    for (int j = 0; j < el.attributes.size(); j++) {
                        AtomAttribute attr = (AtomAttribute) el.attributes.elementAt(j);
                        String aname = attr.getPrefix().length() > 0 ? attr.getPrefix() + ":" + attr.getName() : attr.getName();
                        // Attribute values are escaped before appending.
                        target.append(" " + aname + "=" + "\"" + escapeXml(attr.getValue(), true) + "\"");
                    }
                    // An element with neither children nor text is self-closed; children take
                    // precedence, so the text of an element that also has children is not written.
                    if (el.getChildCount() == 0 && el.getText().length() == 0) {
                        target.append("/>");
                    } else {
                        target.append(">");
                        if (el.getChildCount() > 0) {
                            // Nested elements go one tab deeper and the closing tag starts on its
                            // own line, whereas text content is written inline with the closing
                            // tag directly after it.
                            writeElements(el, target, indent + "\t", writeEntries);
                            target.append("\r\n" + indent + "</" + el.getName() + ">");
                        } else if (el.getText().length() > 0) {
                            writeElementContent(el, target);
                            target.append("</" + el.getName() + ">");
                        }
                    }
                }
            }
        }
    }

    /**
     * With no "type" attribute, the text is escaped as plain text. "text" and "html" are escaped. "xhtml" is
     * wrapped in an XHTML div unless it already seems to start with one.
     */
    private void writeElementContent(XmlElement el, ByteQueue target) {
        if (findEntry(el.attributes, "type") == null) {
            target.append(escapeXml(el.getText(), false));
        } else {
            switch (parseType(findEntry(el.attributes, "type").getValue())) {
                case 0:
                case 1:
                    target.append(escapeXml(el.getText(), false));
                    break;
                case 2:
                    String text = el.getText();
                    // Wraps unless the text contains "div" with no ">" before its first
                    // occurrence. "<div>x</div>" is kept as is, while "<p>x</p>" or text with no
                    // ">" at all is wrapped.
                    if (text.indexOf("div") < 0 || text.indexOf(">") < text.indexOf("div")) {
                        text = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + text + "</div>";
                    }
                    // xhtml content is appended without escaping.
                    target.append(text);
                    break;
                default:
                    target.append(el.getText());
            }
        }
    }

    /**
     * Escapes <, > and & everywhere, and double quotes only when forAttribute is set. In element
     * text a quote falls through to the default case and is copied unchanged, and apostrophes are
     * never escaped. For example a"b<c becomes a&quot;b&lt;c in an attribute and a"b&lt;c in text.
     */
    private static String escapeXml(String str, boolean forAttribute) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch(c) {
                case'<':
                    result.append("&lt;");
                    break;
                case'>':
                    result.append("&gt;");
                    break;
                case'&':
                    result.append("&amp;");
                    break;
                case'"':
                    if (forAttribute) {
                        result.append("&quot;");
                        break;
                    } // else no break! so that we go to default
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Inverse of parseType for codes 0 to 2; any other code gives an empty string.
     */
    private String typeName(int ts) {
        switch(ts) {
            case 0:
                return "text";
            case 1:
                return "html";
            case 2:
                return "xhtml";
            default:
                return "";
        }
    }

    /**
     * The comparison ignores case; anything other than html or xhtml, including "text", maps to 0.
     */
    private int parseType(String type) {
        if (type.equalsIgnoreCase("html")) {
            return 1;
        } else if (type.equalsIgnoreCase("xhtml")) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
