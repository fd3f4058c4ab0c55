/*
 * Models a named tree node that carries text, with its children kept in a doubly linked list
 * bounded by firstChild and lastChild plus a running childCount. Paths are read upward through
 * parent links, either as slash-separated names or as a JSON-style bracket path. Two recursive
 * resolvers read paths downward from a node, one token per level, with optional numeric or last()
 * predicates. Resolving through a predicate stores the matched number in nodeIndex on the found
 * node, and both path builders print that number for a node with an empty name. Child links and
 * childCount change only through insertAfter and removeChild, which addChild, addChildAt and
 * removeByPath build on.
 */
package JalraTor;

import java.util.StringTokenizer;
import java.util.Vector;

public class DocumentNode extends XmlAttribute {
    private DocumentNode parent;
    private DocumentNode prevSibling;
    private DocumentNode nextSibling;
    private DocumentNode firstChild;
    private DocumentNode lastChild;

    StringBuffer text = new StringBuffer();
    /**
     * Copied into position at construction and carried into the copies made by getChildren.
     */
    int index;
    int level;
    int position;

    private int childCount = 0;
    private String name = "";
    /**
     * Written only by the resolvers when a predicate selects this node; it stays 0 otherwise, so
     * an unnamed node prints as [0].
     */
    private int nodeIndex = 0;
    private int mark = 0;

    public DocumentNode() {
        super();
    }

    public DocumentNode(DocumentNode x, int index) {
        this(x, "", index);
    }

    /**
     * Only records the parent; the node is not linked into x's children, so addChild is still
     * needed before resolution can find it.
     */
    public DocumentNode(DocumentNode x, String name, int index) {
        super();

        this.name = name;
        parent = x;
        this.index = index;
        position = index;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    private String segmentName()
    {
        if (name.length() > 0)
        {
            return name;
        }
        return "[" + nodeIndex + "]";
    }

    public String getPath(boolean json)
    {
        return (json) ? getJsonPath() : getShortPath();
    }

    /**
     * Recurses to the root first, so a root named json with a child items and an unnamed
     * grandchild selected as [2] gives /json/items/[2].
     */
    public String getShortPath()
    {
        String path = "";

        if (parent != null)
            path = parent.getShortPath();

        return path + "/" + segmentName();
    }

    /**
     * A name of exactly json stands for the JSON root and becomes $; other names are wrapped as
     * quoted bracket keys.
     */
    private String keySegment()
    {
        if (name.length() > 0)
        {
            if (name.equals("json"))
            {
                return "$";
            }
            return "['" + name + "']";
        }
        return "[" + nodeIndex + "]";
    }

    /**
     * Same upward walk as getShortPath but with no separators, so the tree above gives
     * $['items'][2].
     */
    public String getJsonPath()
    {
        String path = "";
        if (parent != null)
        {
            path = parent.getJsonPath();
        }

        return path + keySegment();
    }

    public int getChildCount() {
        return childCount;
    }

    public DocumentNode getFirstChild() {
        return firstChild;
    }

    public DocumentNode getLastChild() {
        return lastChild;
    }

    public DocumentNode getNextSibling() {
        return nextSibling;
    }

    public DocumentNode getPrevSibling() {
        return prevSibling;
    }

    public DocumentNode getParent() {
        return parent;
    }

    public int size() {
        return childCount;
    }

    public Vector getChildren() {
        // Returns detached copies of the children holding only name, index and text.
        Vector v = new Vector(childCount);
        for (DocumentNode x = firstChild; x != null; x = x.nextSibling) {
            // Each copy gets a null parent and no children or siblings, so changes to the copies
            // do not reach this tree.
            DocumentNode il = new DocumentNode(null, x.name, x.index);
            il.setText(x.getText());
            v.add(il);
        }

        return v;
    }

    /**
     * Counts every child of the parent, whatever their names and including this node; a root gives
     * 0.
     */
    public int getSiblingCount(String aName) {
        if (parent != null)
            return parent.childCount;

        return 0;
    }

    /**
     * StringTokenizer drops empty tokens, so a leading or doubled slash changes nothing; an empty
     * path makes nextToken throw NoSuchElementException.
     */
    public DocumentNode findPath(String path) {
        return resolveTokens(new StringTokenizer(path, "/"));
    }

    public DocumentNode resolveTokens(StringTokenizer tz) {
        return resolveTokens(tz, false, false);
    }

    public DocumentNode resolveTokens(StringTokenizer tz, boolean isExpand) {
        return resolveTokens(tz, isExpand, false);
    }

    /**
     * Consumes one token, picks the matching child of this node and recurses into it with the
     * remaining tokens. With starAtZero a numeric predicate is read as 0-based, otherwise as
     * 1-based. With isExpand the token is tested against this node itself rather than against its
     * children.
     */
    public DocumentNode resolveTokens(StringTokenizer tz, boolean isExpand,
                                      boolean starAtZero) {
        DocumentNode node = null;
        String t = tz.nextToken();

        if (t.equals(".")) {
            node = this;
        } else if (t.equals("..")) {
            node = this.parent;
        } else {
            String expression;
            int position = 0;
            int pathLevel = 0;

            expression = "";
            int s;

            // Check to see if this expression has a predicate.
            if ((s = t.indexOf('[')) > -1) {
                int e = t.indexOf(']', s);
                expression = t.substring(s + 1, e).trim();
                t = t.substring(0, s).trim();
            }

            if ((expression.length() > 0) && (firstChild != null)) {
                if (isNumeric(expression)) {
                    int curIndex = parseIndex(expression);

                    if (starAtZero)
                        curIndex++;

                    // The bound is the total child count, not the count of children named t; an
                    // index that passes this check but runs past the named children ends the loop
                    // with node null.
                    if (curIndex < 1 || curIndex > childCount)
                        return null;

                    // Iterate through the children of this node.
                    if (!isExpand) {
                        // Example: with children a, item, item, the path item[2] decrements on
                        // each item and reaches 0 at the second one, which gets nodeIndex 2; with
                        // starAtZero, item[1] picks the same node but stores 1.
                        for (node = firstChild; node != null; node = node.nextSibling) {
                            if (node.matchesName(t))
                                curIndex--;

                            if (curIndex == 0)
                                break;
                        }

                        if (node != null)
                            node.nodeIndex = parseIndex(expression);
                    } else {
                        // In expand mode only a first-position predicate is accepted, and node
                        // stays null until the isExpand check below compares this node's own name.
                        if (curIndex != 1)
                            return null;
                    }
                } else if (expression.startsWith("last()")) {
                    // last() alone selects the last child named t; last()-N skips N matching
                    // children walking backward, and a non-numeric N rejects the path.
                    if ((s = expression.indexOf('-')) > -1) {
                        String eStr = expression.substring(s + 1).trim();
                        if (!isNumeric(eStr))
                            return null;

                        position = parseIndex(eStr);
                    }
                    node = this.lastChild;
                    // The stored index counts from the total children, so with 5 children last()-1
                    // stores 4 in nodeIndex.
                    pathLevel = node.parent.childCount - position;

                    while (node != null) {
                        if (node.matchesName(t)) {
                            if (position == 0)
                                break;

                            position--;
                        }
                        node = node.prevSibling;
                    }

                    if (node != null)
                        node.nodeIndex = pathLevel;
                } else {
                    // Any other predicate text fails the whole path with null.
                    return null;
                }
            } else {
                // Without a predicate, or when there are no children, the first child whose name
                // matches wins, and no match gives null.
                if (!isExpand) {
                    for (node = firstChild; node != null
                            && !node.matchesName(t); node = node.nextSibling)
                        ;
                }
            }
        }

        if (isExpand) {
            if (matchesName(t)) {
                node = this;
            }
        }

        // Later tokens are always resolved in normal mode, so isExpand affects only the first
        // token.
        if (tz.hasMoreTokens() && node != null) {
            return node.resolveTokens(tz, false, starAtZero);
        }

        return node;
    }

    /**
     * Variant driven by PathTokenizer: @ and $ mean this node, .. yields null, and numeric
     * predicates are 0-based.
     */
    public DocumentNode resolve(PathTokenizer tz) {
        DocumentNode node = null;
        String expression;
        int position;
        int pathLevel;
        String t = tz.nextToken();

        if (t.equals("@") || t.equals("$")) {
            node = this;
        } else if (t.equals("..")) {
            node = null;

        } else {
            position = 0;
            pathLevel = 0;
            expression = "";
            int s;

            // Check to see if this expression has a predicate.
            if ((s = t.indexOf("[")) > -1) {
                int e = t.indexOf("]", s);
                expression = t.substring(s + 1, e).trim();
                t = t.substring(0, s).trim();
            }

            if ((expression.length() > 0) && (firstChild != null)) {
                if (isNumeric(expression)) {
                    int curIndex = parseIndex(expression);

                    // The valid range is 0 to childCount - 1; the loop below counts matches down
                    // past zero, so [0] stops on the first child named t.
                    if (curIndex < 0 || curIndex >= childCount)
                        return null;

                    // Iterate through the children of this node.

                    for (node = firstChild; node != null; node = node.nextSibling) {
                        if (node.matchesName(t))
                            curIndex--;

                        if (curIndex < 0)
                            break;
                    }
                    if (node != null)
                        node.nodeIndex = parseIndex(expression);
                } else if (expression.startsWith("last()")) {
                    if ((s = expression.indexOf("-")) > -1) {
                        String eStr = expression.substring(s + 1).trim();
                        if (!isNumeric(eStr))
                            return null;

                        position = parseIndex(eStr);
                    }
                    node = this.lastChild;
                    pathLevel = node.parent.childCount - position;

                    while (node != null) {
                        if (node.matchesName(t)) {
                            if (position == 0)
                                break;

                            position--;
                        }
                        node = node.prevSibling;
                    }

                    if (node != null)
                        node.nodeIndex = pathLevel;
                } else {
                    return null;
                }
            } else {
                for (node = firstChild; node != null && !node.matchesName(t); node = node.nextSibling)
                    ;
            }
        }
        // Recursion continues from the found node until the tokenizer runs out; a null at any
        // level ends the walk with null.
        if (tz.hasMoreTokens() && node != null) {
            return node.resolve(tz);
        }
        return node;

    }

    /**
     * An empty name or * matches any child; otherwise names compare ignoring case, so Item matches
     * item.
     */
    public boolean matchesName(String aName) {
        if (aName.length() == 0 || aName.equals("*"))
            return true;

        return name.equalsIgnoreCase(aName);
    }

    /**
     * An empty string counts as numeric, so last()- with nothing after the dash parses as
     * last()-0.
     */
    private static boolean isNumeric(String v) {
        for (int x = 0; x < v.length(); x++)
            if (!Character.isDigit(v.charAt(x)))
                return false;

        return true;
    }

    /**
     * Accumulates decimal digits left to right, so 42 becomes 4 and then 42; no sign is handled,
     * and values past the int range wrap around.
     */
    private static int parseIndex(String v) {
        int reply = 0;

        for (int x = 0; x < v.length(); x++) {
            reply *= 10;
            reply += v.charAt(x) - '0';
        }

        return reply;
    }

    /**
     * Appends x as the last child and takes ownership of it by setting its parent.
     */
    public void addChild(DocumentNode x) {
        x.parent = this;
        insertAfter(lastChild, x);
    }

    /**
     * Always increments childCount, then either splices x in after a, making x the new tail when a
     * was the tail, or falls back to appendNode.
     */
    private void insertAfter(DocumentNode a, DocumentNode x) {
        childCount++;

        if (firstChild == null || lastChild == null || a == null) {
            // Empty list or no anchor: put at the front.
            appendNode(x);
        } else {
            DocumentNode c;
            c = a.nextSibling;
            a.nextSibling = x;
            x.prevSibling = a;
            x.nextSibling = c;

            if (c == null)
                lastChild = x;
        }
    }

    /**
     * Places x at the front: x becomes firstChild, and also lastChild when the list was empty.
     */
    private void appendNode(DocumentNode x) {
        if (firstChild == null) {
            lastChild = firstChild = x;
            x.nextSibling = null;
            x.prevSibling = null;
        } else {
            x.nextSibling = firstChild;
            x.prevSibling = null;
            firstChild.prevSibling = x;
            firstChild = x;
        }
    }

    /**
     * findPath starts at this node, but removeChild only unlinks direct children, so a path like
     * a/b that resolves to a grandchild removes nothing.
     */
    public void removeByPath(String p) {
        DocumentNode x = findPath(p);
        if (x != null)
            removeChild(x);
    }

    /**
     * Nodes whose parent is a different node are ignored; the removed node keeps its own parent
     * and sibling links.
     */
    public void removeChild(DocumentNode x) {
        if (x.parent != this)
            return;

        childCount--;
        DocumentNode prev = x.prevSibling;
        DocumentNode next = x.nextSibling;

        if (prev == null)
            firstChild = next;
        else
            prev.nextSibling = next;

        if (next == null)
            lastChild = prev;
        else
            next.prevSibling = prev;
    }

    public void removeAt(int index) {
        DocumentNode node = getChildAt(index);

        if (node != null) {
            removeChild(node);
        }
    }

    public DocumentNode findChild(String name) {
        DocumentNode x = firstChild;

        while (x != null) {
            if (x.matchesName(name))
                return x;

            x = x.nextSibling;
        }

        return null;
    }

    /**
     * Walks 0-based; an index past the end gives null and a negative index gives the first child.
     */
    public DocumentNode getChildAt(int index) {
        DocumentNode x = firstChild;

        while (index-- > 0 && x != null)
            x = x.nextSibling;

        return x;
    }

    /**
     * x goes after the child currently at index, so index 0 makes x the second child; an index
     * past the end anchors on null and puts x at the front.
     */
    public void addChildAt(DocumentNode x, int index) {
        insertAfter(getChildAt(index), x);
    }

    public void insertChildAt(DocumentNode x, int index) {
        addChildAt(x, index);
    }

    public String getText() {
        return text.toString();
    }

    /**
     * Replaces the text in place, reusing the same buffer.
     */
    public void setText(String v) {
        text.setLength(0);
        text.append(v);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
