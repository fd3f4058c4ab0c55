/*
 * A node of a tree of keyed or positional values, with each parent's children kept as a doubly
 * linked sibling list with first and last pointers and a count. Path strings are built by walking
 * up through parents: slash style such as /json/items/[0], or JSON-path style such as
 * $['items'][0]. Paths are resolved by walking down. navigatePath takes slash tokens with 1-based
 * indexes and last()-n. navigateTo takes JSON-path steps with 0-based indexes. Both record the
 * chosen index in the matched node's selectedIndex, which path building reads afterwards. Children
 * must be added and removed through these methods so that the count and the links stay in step.
 */
package JalraTor;

import java.util.StringTokenizer;
import java.util.Vector;

public class JsonPathNode extends ElementBase {
	private JsonPathNode parent;
	private JsonPathNode previousSibling;
	private JsonPathNode nextSibling;
	private JsonPathNode firstChild;
	private JsonPathNode lastChild;
	/**
	 * The buffer is reused; setValue replaces its contents instead of appending.
	 */
	StringBuffer value = new StringBuffer();
	/**
	 * This is the position given at construction; index starts equal to it, and copyChildren
	 * passes it on to copies.
	 */
	int initialIndex;
	int rank;
	int index;
	boolean flagged = false;
	private int childCount = 0;
	private String key = "";
	/**
	 * Navigation writes this value, and path segments print it for nodes with no key.
	 */
	private int selectedIndex = 0;
	private int matchCount = 0;

	public JsonPathNode() {
	}

	public JsonPathNode(JsonPathNode parent, int i) {
		this(parent, "", i);
	}

	public JsonPathNode(JsonPathNode parent, String key, int i) {
		this.key = key;
		this.parent = parent;
		this.initialIndex = i;
		this.index = i;
	}

	public int getCount() {
		return this.getMatchCount();
	}

	public int getMatchCount() {
		return this.matchCount;
	}

	public void setMatchCount(int i) {
		this.matchCount = i;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String val) {
		this.key = val;
	}

	/**
	 * A non-empty key is used as is; a keyless node selected as 2 prints "[2]".
	 */
	private String slashSegment() {
		return this.key.length() > 0 ? this.key : "[" + this.selectedIndex + "]";
	}

	public String getPath(boolean dot) {
		return dot ? this.getJsonPath() : this.getSlashPath();
	}

	/**
	 * Recurses to the root and adds "/" per level. A root "json", a child "items" and a keyless
	 * child selected as 0 give "/json/items/[0]".
	 */
	public String getSlashPath() {
		String r = "";
		if(this.parent != null) {
			r = this.parent.getSlashPath();
		}

		return r + "/" + this.slashSegment();
	}

	/**
	 * Only the key "json" becomes "$", so that same chain gives "$['items'][0]", and a root with
	 * any other key gets no "$".
	 */
	private String jsonSegment() {
		if(this.key.length() > 0) {
			return this.key.equals("json") ? "$" : "[\'" + this.key + "\']";
		} else {
			return "[" + this.selectedIndex + "]";
		}
	}

	public String getJsonPath() {
		String r = "";
		if(this.parent != null) {
			r = this.parent.getJsonPath();
		}

		return r + this.jsonSegment();
	}

	public JsonPathNode getFirstChild() {
		return this.firstChild;
	}

	public JsonPathNode getNextSibling() {
		return this.nextSibling;
	}

	public JsonPathNode getParent() {
		return this.parent;
	}

	public int getChildCount() {
		return this.childCount;
	}

	/**
	 * Makes detached copies with a null parent and no links, carrying key, initialIndex, value and
	 * match count; selectedIndex and grandchildren are not copied.
	 */
	public Vector copyChildren() {
		Vector r = new Vector(this.childCount);

		for(JsonPathNode i = this.firstChild; i != null; i = i.nextSibling) {
			JsonPathNode node = new JsonPathNode((JsonPathNode)null, i.key, i.initialIndex);
			node.setValue(i.getValue());
			node.setMatchCount(i.getCount());
			r.add(node);
		}

		return r;
	}

	/**
	 * Consumes one token per level: "." stays on this node, ".." moves to the parent, and other
	 * tokens are split into a name and an index. With root set, this node itself is matched by
	 * name; the recursion always passes false.
	 */
	public JsonPathNode navigatePath(StringTokenizer tokenizer, boolean root, boolean arrays) {
		JsonPathNode next = null;
		String name = tokenizer.nextToken();
		if(name.equals(".")) {
			next = this;
		} else if(name.equals("..")) {
			next = this.parent;
		} else {
			int col = 0;
			int index = 0;
			String[] indexArr = new String[]{""};
			name = splitIndex(name, indexArr);
			String indexName = indexArr[0];
			if(indexName.length() > 0 && this.firstChild != null) {
				if(!isNumeric(indexName)) {
					if(!indexName.startsWith("last()")) {
						return null;
					}

					col = 0;
					int literalText;
					// Looks for the minus in last()-n; "last()-" with nothing after it trims to an
					// empty string, which counts as numeric and reads as 0.
					if((literalText = indexName.indexOf(45)) > -1) {
						String str = indexName.substring(literalText + 1).trim();
						if(!isNumeric(str)) {
							return null;
						}

						col = toInt(str);
					}

					next = this.lastChild;
					// Walks back from the last child counting matching keys, so last()-1 takes the
					// second-to-last match. The recorded index is childCount minus n over all
					// children, for example 4 for last()-1 with 5 children.
					index = next.parent.childCount - col;

					while(next != null) {
						if(next.matchesKey(name)) {
							if(col == 0) {
								break;
							}

							--col;
						}

						next = next.previousSibling;
					}

					if(next != null) {
						next.selectedIndex = index;
					}
				} else {
					int position = toInt(indexName);
					// With arrays set, indexes are 0-based and are shifted to 1-based here, so [0]
					// becomes 1.
					if(arrays) {
						++position;
					}

					// The range is checked against all children, although the loop below counts
					// only children with matching keys.
					if(position < 1 || position > this.childCount) {
						return null;
					}

					// At the root only position 1 is accepted, and the root itself is then picked
					// below if its key matches.
					if(!root) {
						next = this.firstChild;

						while(next != null) {
							if(next.matchesKey(name)) {
								--position;
							}

							if(position == 0) {
								break;
							}

							next = next.nextSibling;
						}

						if(next != null) {
							// The index is recorded as written, before the arrays shift.
							next.selectedIndex = toInt(indexName);
						}
					} else if(position != 1) {
						return null;
					}
				}
			} else if(!root) {
				// Without an index, the first child whose key matches is taken.
				for(next = this.firstChild; next != null && !next.matchesKey(name); next = next.nextSibling) {
					;
				}
			}
		}

		// At the root a matching key selects this node, replacing any child found above.
		if(root && this.matchesKey(name)) {
			next = this;
		}

		// Navigation stops when the tokens run out or a step finds nothing, and null is returned
		// on failure.
		if(tokenizer.hasMoreTokens() && next != null) {
			return next.navigatePath(tokenizer, false, arrays);
		} else {
			return next;
		}
	}

	public JsonPathNode navigateTo(PathParser2 path) {
		Object result = null;
		String name = path.next();
		JsonPathNode next;
		// "@" and "$" stay on the current node; ".." is not supported and gives null.
		if(!name.equals("@") && !name.equals("$")) {
			if(name.equals("..")) {
				return null;
			}

			int fromEnd = 0;
			int matched = 0;
			String[] indexHolder = new String[]{""};
			name = splitIndex(name, indexHolder);
			String indexText = indexHolder[0];
			int position;
			if(indexText.length() > 0 && this.firstChild != null) {
				if(isNumeric(indexText)) {
					position = toInt(indexText);
					// Indexes here are 0-based: the range is 0 to childCount-1, and counting
					// matches down until position goes below zero makes [0] the first match.
					if(position < 0 || position >= this.childCount) {
						return null;
					}

					next = this.firstChild;

					while(next != null) {
						if(next.matchesKey(name)) {
							position--;
						}

						if(position < 0) {
							break;
						}

						next = next.nextSibling;
					}

					if(next != null) {
						next.selectedIndex = toInt(indexText);
					}
				} else {
					if(!indexText.startsWith("last()")) {
						return null;
					}

					fromEnd = 0;
					if((position = indexText.indexOf("-")) > -1) {
						String offsetText = indexText.substring(position + 1).trim();
						if(!isNumeric(offsetText)) {
							return null;
						}

						fromEnd = toInt(offsetText);
					}

					next = this.lastChild;
					// Unlike navigatePath, the recorded index is 0-based: last() with 5 children
					// records 4.
					position = next.parent.childCount - 1 - fromEnd;

					while(next != null) {
						if(next.matchesKey(name)) {
							if(fromEnd == 0) {
								break;
							}

							--fromEnd;
						}

						next = next.previousSibling;
					}

					if(next != null) {
						next.selectedIndex = position;
					}
				}
			} else {
				next = this.firstChild;

				while(next != null && !next.matchesKey(name)) {
					next = next.nextSibling;
				}
			}
		} else {
			next = this;
		}

		if(path.hasNext() && next != null) {
			return next.navigateTo(path);
		} else {
			return next;
		}
	}

	public boolean matchesKey(String name) {
		// An empty name or "*" matches any node; otherwise keys are compared ignoring case.
		return name.length() != 0 && !name.equals("*") ? this.key.equalsIgnoreCase(name) : true;
	}

	// Splits "name[index]" into the name (returned) and the index text (stored in indexOut[0]).
	// Backslash escapes '[', ']' and '\' in the name.
	private static String splitIndex(String text, String[] indexOut) {
		int closePos;
		// Only the first bracket pair is read and any text after it is dropped. For example,
		// a\[b[2] gives the name a[b and the index 2.
		if(text.contains("\\")) {
			StringBuffer buffer = new StringBuffer();

			for(int pos = 0; pos < text.length(); ++pos) {
				char ch = text.charAt(pos);
				char escaped;
				if(ch == 92 && pos + 1 < text.length() && ((escaped = text.charAt(pos + 1)) == 91 || escaped == 93 || escaped == 92)) {
					buffer.append(text.charAt(++pos));
					continue;
				} else if(ch == 91 && (closePos = text.indexOf("]", pos)) > pos) {
					indexOut[0] = text.substring(pos + 1, closePos);
					break;
				}

				buffer.append(ch);
			}

			return buffer.toString();
		} else {
			if(text.contains("[")) {
				int openPos = text.indexOf("[");
				if((closePos = text.indexOf("]", openPos)) > openPos) {
					indexOut[0] = text.substring(openPos + 1, closePos);
					return text.substring(0, openPos);
				}
			}

			return text;
		}
	}

	/**
	 * An empty string passes as numeric.
	 */
	private static boolean isNumeric(String text) {
		for(int pos = 0; pos < text.length(); ++pos) {
			if(!Character.isDigit(text.charAt(pos))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Accumulates base-10 digits with no sign handling; callers check isNumeric first.
	 */
	private static int toInt(String text) {
		int result = 0;

		for(int pos = 0; pos < text.length(); ++pos) {
			result = result * 10 + (text.charAt(pos) - 48);
		}

		return result;
	}

	/**
	 * The parent is set before the node is linked after the current last child.
	 */
	public void addChild(JsonPathNode child) {
		child.parent = this;
		this.insertAfter(this.lastChild, child);
	}

	public boolean insertAt(JsonPathNode node, int position) {
		// For positions 0 and 1 the node goes into this node's parent, which becomes its parent.
		node.parent = position == 0 || position == 1 ? this.parent : this;
		// 0 inserts before this node and 1 after it, both as siblings, and both fail if there is
		// no parent. 2 makes the node the first child and 3 the last child. Any other value links
		// nothing but still returns true.
		switch(position) {
		case 0:
			if(this.parent == null) {
				return false;
			}

			this.parent.insertAfter(this.previousSibling, node);
			break;
		case 1:
			if(this.parent == null) {
				return false;
			}

			this.parent.insertAfter(this, node);
			break;
		case 2:
			// The count is raised here because prependChild does not count.
			++this.childCount;
			this.prependChild(node);
			break;
		case 3:
			this.insertAfter(this.lastChild, node);
		}

		return true;
	}

	/**
	 * Every call counts one child. With no children or a null previous node, the node goes to the
	 * front, which is how position 0 before the first child works.
	 */
	private void insertAfter(JsonPathNode previous, JsonPathNode node) {
		++this.childCount;
		if(this.firstChild != null && this.lastChild != null && previous != null) {
			JsonPathNode following = previous.nextSibling;
			previous.nextSibling = node;
			node.previousSibling = previous;
			node.nextSibling = following;
			if(following == null) {
				this.lastChild = node;
			} else {
				following.previousSibling = node;
			}

		} else {
			this.prependChild(node);
		}
	}

	/**
	 * This never changes childCount; each caller counts on its own.
	 */
	private void prependChild(JsonPathNode node) {
		if(this.firstChild == null) {
			this.lastChild = this.firstChild = node;
			node.nextSibling = null;
			node.previousSibling = null;
		} else {
			node.nextSibling = this.firstChild;
			this.firstChild.previousSibling = node;
			this.firstChild = node;
		}

	}

	/**
	 * Only this node's links and count are reset; the former children keep their parent and
	 * sibling fields.
	 */
	public void clearChildren() {
		this.childCount = 0;
		this.lastChild = this.firstChild = null;
	}

	public void removeChild(JsonPathNode child) {
		// A node with another parent is ignored. A removed node keeps its own sibling and parent
		// fields.
		if(child.parent == this) {
			--this.childCount;
			JsonPathNode previous = child.previousSibling;
			JsonPathNode following = child.nextSibling;
			if(previous == null) {
				this.firstChild = following;
			} else {
				previous.nextSibling = following;
			}

			if(following == null) {
				this.lastChild = previous;
			} else {
				following.previousSibling = previous;
			}

		}
	}

	public JsonPathNode findChild(String name) {
		JsonPathNode child = this.firstChild;

		while(child != null) {
			if(child.matchesKey(name)) {
				return child;
			}

			child = child.nextSibling;
		}

		return null;
	}

	/**
	 * 0-based: a position past the end gives null, and a negative position gives the first child.
	 */
	public JsonPathNode getChildAt(int position) {
		JsonPathNode child;
		for(child = this.firstChild; position-- > 0 && child != null; child = child.nextSibling) {
			;
		}

		return child;
	}

	public String getValue() {
		return this.value.toString();
	}

	public void setValue(String text) {
		this.value.setLength(0);
		this.value.append(text);
	}

	/**
	 * A shallow copy that shares parent, sibling and child links with the original. Only the value
	 * buffer is duplicated, so setValue on one node does not change the other.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		JsonPathNode copy = (JsonPathNode)super.clone();
		copy.value = new StringBuffer(this.value.toString());
		return copy;
	}
}
