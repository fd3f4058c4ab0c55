package JalraTor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The rows that XmlStreamFlattener holds back until it writes them: the root batch holds one
 * child batch for each top-level row element, and each of those holds the elements read inside
 * that row as a tree of ValueNodes.
 */
class BatchNode {
	// Schema types of getSchema.
	public static final int VALUE = 0;
	public static final int COMPLEX = 1;
	public static final int REPEATED = 2;

	private final BatchNode parent;
	private final String path;
	private final String name;
	private boolean multiLine;
	private final Vector<BatchNode> children = new Vector<BatchNode>();
	private final List<ValueNode> nodes = new ArrayList<ValueNode>();
	// The elements still open, innermost last.
	private final List<ValueNode> open = new ArrayList<ValueNode>();

	public BatchNode(boolean multiLine) {
		this(null, "", "", multiLine);
	}

	private BatchNode(BatchNode parent, String path, String name, boolean multiLine) {
		this.parent = parent;
		this.path = path;
		this.name = name;
		this.multiLine = multiLine;
	}

	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}

	/**
	 * Opens the batch of a row element and returns it; the row's elements go to it until
	 * getParent is taken again.
	 */
	public BatchNode startChild(String path, String name) {
		BatchNode child = new BatchNode(this, path, name, multiLine);
		children.add(child);
		return child;
	}

	public BatchNode getParent() {
		return parent;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public boolean hasChildren() {
		return children.size() > 0;
	}

	public Vector<BatchNode> getChildren() {
		return children;
	}

	/**
	 * Opens an element: it goes below the innermost open element when its path lies under that
	 * element's path, and else to the top of this batch.
	 */
	public void addElement(String path, String name) {
		ValueNode node = new ValueNode(path, name, multiLine);
		ValueNode owner = findOwner(path);
		if (owner == null) {
			nodes.add(node);
		} else {
			owner.addChild(node);
		}
		open.add(node);
	}

	/**
	 * Gives the attribute to the element opened last.
	 */
	public void addAttribute(String name, String value) {
		if (open.size() > 0) {
			open.get(open.size() - 1).addAttribute(name, value);
		}
	}

	/**
	 * Closes the innermost open element of the path with its text; a path with no open element,
	 * such as a skipped one, changes nothing.
	 */
	public void setText(String path, String text) {
		for (int i = open.size() - 1; i >= 0; i--) {
			ValueNode node = open.get(i);
			if (node.getColumnName().equals(path)) {
				node.addValue(text);
				while (open.size() > i) {
					open.remove(open.size() - 1);
				}
				return;
			}
		}
	}

	public int getNodeCount() {
		return nodes.size();
	}

	public ValueNode getNode(int index) {
		return nodes.get(index);
	}

	/**
	 * The type of each column of this batch: REPEATED for an element that stands more than once
	 * under the same parent, else COMPLEX for one with elements below it, else VALUE.
	 */
	public Hashtable<String, Integer> getSchema() {
		Hashtable<String, Integer> schema = new Hashtable<String, Integer>();
		addToSchema(nodes, schema);
		return schema;
	}

	/**
	 * Closes every element still open, as at the end of the input.
	 */
	public void complete() {
		open.clear();
		for (BatchNode child : children) {
			child.complete();
		}
	}

	/**
	 * Drops the child batches and the elements, once they have been written.
	 */
	public void clear() {
		children.clear();
		nodes.clear();
		open.clear();
	}

	private ValueNode findOwner(String path) {
		for (int i = open.size() - 1; i >= 0; i--) {
			String ownerPath = open.get(i).getColumnName();
			if (path.length() > ownerPath.length() && path.startsWith(ownerPath) && path.charAt(ownerPath.length()) == '/') {
				return open.get(i);
			}
		}
		return null;
	}

	private static void addToSchema(List<ValueNode> siblings, Hashtable<String, Integer> schema) {
		Hashtable<String, Integer> counts = new Hashtable<String, Integer>();
		for (ValueNode node : siblings) {
			Integer count = counts.get(node.getColumnName());
			counts.put(node.getColumnName(), count == null ? 1 : count + 1);
		}
		for (ValueNode node : siblings) {
			int type = counts.get(node.getColumnName()) > 1 ? REPEATED : node.hasChildren() ? COMPLEX : VALUE;
			Integer known = schema.get(node.getColumnName());
			if (known == null || known < type) {
				schema.put(node.getColumnName(), type);
			}
			addToSchema(node.getChildren(), schema);
		}
	}
}
