/*
 * Builds a tree of XmlNode2 elements from push and pop calls, with current pointing at the
 * innermost open element. Names lose any namespace prefix before use. Attributes and values go to
 * the current node, and are ignored when there is none. atStart is true before the first push, and
 * becomes true again when pop reaches the root or rewind runs.
 */
package JalraTor;

import java.util.Vector;

class SectionStack {
    private String name = "";
    private XmlNode2 current = null;
    private boolean atStart = true;
    private boolean pretty = true;

    public SectionStack() {
    }

    public SectionStack(String name, boolean pretty) {
        this.name = name;
        this.pretty = pretty;
    }

    public String getName() {
        return name;
    }

    public boolean isPretty() {
        return pretty;
    }

    public boolean isAtStart() {
        return atStart;
    }

    @Override
    public String toString() {
        // Serializes from the current node, so a node must have been pushed first.
        StringBuilder builder = new StringBuilder();
        current.appendXml("", builder, pretty);
        return builder.toString();
    }

    public void rewind() throws ConnectorException {
        // Resets each node from current up to the root, leaving current in place.
        XmlNode2 node = current;
        while (node != null) {
            node.reset();
            node = node.getParent();
        }
        atStart = true;
    }

    public void clear() throws ConnectorException {
        // Resets only the current node and then drops the whole tree.
        if (current != null)
            current.reset();
        current = null;
    }

    public void push(String name) throws ConnectorException {
        name = stripPrefix(name);
        // The first push creates the root; each later push adds a child to current and moves into
        // it.
        if (current == null) {
            current = new XmlNode2(name);
            atStart = false;
        } else {
            XmlNode2 newNode = new XmlNode2(name);
            newNode.setParent(current);
            current.addChild(newNode);
            current = newNode;
        }
    }

    public void pop() throws ConnectorException {
        // At the root, pop keeps current on the root and only sets atStart.
        if (current.getParent() != null)
            current = current.getParent();
        else
            atStart = true;
    }

    public void addAttribute(String name, String value) throws ConnectorException {
        name = stripPrefix(name);
        if (current != null)
            current.addAttribute(name, value);
    }

    public Vector getNames() {
        // Without a node, returns a new empty Vector; getValues does the same.
        if (current != null)
            return current.getAttrNames();
        else
            return new Vector();
    }

    public Vector getValues() {
        if (current != null)
            return current.getAttrValues();
        else
            return new Vector();
    }

    public void setValue(String value) throws ConnectorException {
        if (current != null)
            current.setValue(value);
    }

    private String stripPrefix(String name) {
        // Only the part before the first colon is removed: "soap:Envelope" becomes "Envelope", and
        // "a:b:c" becomes "b:c".
        int ndx = name.indexOf(':');
        if (ndx == -1)
            return name;
        else
            return name.substring(ndx + 1);
    }
}
