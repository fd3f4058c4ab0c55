package JalraTor;

import java.util.Vector;

/**
 * A syntax tree node.
 */
class GrammarNode extends ElementBase {
    /**
     * The name of this node.
     */
    private String name;

    /**
     * The quote character of this node.
     */
    private char quoteChar = 0;

    /**
     * The minimum occurences.
     */
    private int minOccurs = 1;

    /**
     * The maximum number of occurences.
     */
    private int maxOccurs = 1;

    /**
     * The text of this node.
     */
    private String text;

    /**
     * The child nodes.
     */
    private Vector children = null;

    /**
     * Returns the name of this node.
     * @return The name of this node.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this node.
     * @param value the new name of this node.
     */
    public void setName(String value) {
        name = value;
    }

    /**
     * Gets the quote character used by this node; \0 if no quoting is used.
     * @return The quote character used by this node.
     */
    public char getQuoteChar() {
        return quoteChar;
    }

    /**
     * Sets the quote character used by this node.
     * @param value the quote character used by this node.
     */
    public void setQuoteChar(char value) {
        quoteChar = value;
    }

    /**
     * Gets the minimum occurences of this node.
     * @return The minimum occurences of this node.
     */
    public int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Sets the minimum occurences of this node.
     * @param value the minimum occurences of this node.
     */
    public void setMinOccurs(int value) {
        minOccurs = value;
    }

    /**
     * Gets the maximum occurences of this node.
     * @return The maximum occurences of this node.
     */
    public int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Sets the maximum occurences of this node.
     * @param value the maximum occurences of this node.
     */
    public void setMaxOccurs(int value) {
        maxOccurs = value;
    }

    /**
     * Gets the text of this node.
     * @return The text of this node.
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text of this node.
     * @param value the text of this node.
     */
    public void setText(String value) {
        text = value;
    }

    /**
     * Gets whether this node has children.
     * @return true if this node has children, else false.
     */
    public boolean hasChildren() {
        // Both checks are needed: children stays null until the first addChild, and a Vector that
        // was created may still be empty if its contents were removed through getChildren.
        return (children != null) && (children.size() > 0);
    }

    /**
     * Returns all child nodes of this node.
     * @return The children of this node.
     */
    public Vector getChildren() {
        // Returns the live Vector rather than a copy, so callers can change it directly; the value
        // is null when no child was ever added.
        return children;
    }

    /**
     * Adds a child node to this node. The text of this node is cleared
     * on insertion.
     * @param value the node to insert.
     */
    public void addChild(GrammarNode value) {
        // The Vector is created only on the first insertion, which is why getChildren can return
        // null.
        if (children == null) {
            children = new Vector();
        }

        children.add(value);
        // A node that has children holds no text of its own, so the text is cleared on every
        // insertion; it becomes the empty string, not null.
        text = "";
    }
}
