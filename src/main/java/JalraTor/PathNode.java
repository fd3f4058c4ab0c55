package JalraTor;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * One element on the path that ColumnFlattener walks: its name, the column values gathered at it
 * (by column index), and the elements nested in it.
 */
class PathNode {
    private String name = "";
    private PathNode parent;
    private final Vector children = new Vector();
    private Vector values = new Vector();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PathNode getParent() {
        return parent;
    }

    public void setParent(PathNode parent) {
        this.parent = parent;
    }

    public Vector getChildren() {
        return children;
    }

    public void addChild(PathNode child) {
        children.add(child);
    }

    public Vector getValues() {
        return values;
    }

    /**
     * A node is a group when an element name repeats among its children, so each repeat yields
     * rows of its own.
     */
    public boolean isGroup() {
        Set<String> names = new HashSet<String>();
        for (Object child : children) {
            if (!names.add(((PathNode) child).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the nested elements and the gathered values once they have been flattened; a leaf's
     * values, handed on as a row, keep their cells.
     */
    public void clear() {
        for (Object child : children) {
            ((PathNode) child).clear();
        }
        children.clear();
        values = new Vector();
    }
}
