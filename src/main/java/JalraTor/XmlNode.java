package JalraTor;

import java.util.Vector;

/**
 * One element of a script: its prefix and name, attributes, text and child elements, where it
 * stands in the script source, and the keyword that ParserFactory made of it.
 */
public class XmlNode {
    /** The XmlAttribute items of the element, in document order. */
    public Vector attributes = new Vector();
    /** The keyword parsed from this element; null until ParserFactory has parsed it. */
    public Object element;
    /** Where the element stands, as given in error reports. */
    public String location;
    public int line;
    public String text;
    /** The script source; the element's own text runs from start to end. */
    public String source;
    public int start;
    public int end;

    private XmlNode parent;
    private Vector children = new Vector();
    private String type;
    private String name;

    /**
     * Creates an element of the given prefix ("rsb", "api" or "arc") and local name, and adds it
     * as the last child of parent unless parent is null.
     */
    public XmlNode(XmlNode parent, String type, String name) {
        this.parent = parent;
        this.type = type;
        this.name = name;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public XmlNode getParent() {
        return parent;
    }

    public Vector getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public XmlNode getChild(int index) {
        return (XmlNode) children.get(index);
    }

    /**
     * Takes a child out of the child list, so that walking the children passes it by.
     */
    public void removeChild(XmlNode child) {
        children.remove(child);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getQualifiedName() {
        return StringUtils3.isNullOrEmpty(type) ? name : type + ":" + name;
    }

    public String getText() {
        return text;
    }

    /**
     * The path of the script file the element was read from: the location of the script element
     * at the top of its own text, below any element of another script that imported it.
     */
    public String getScriptPath() {
        XmlNode top = this;
        while (top.parent != null && top.parent.source == top.source) {
            top = top.parent;
        }
        return top.location;
    }
}
