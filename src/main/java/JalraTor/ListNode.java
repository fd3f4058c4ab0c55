/*
 * Base node of a tree that select walks one path step at a time, reading the steps from a
 * Tokenizer. Each node keeps links to its parent and to both siblings. The child and attribute
 * accessors here return nothing, so subclasses supply children and attributes. select resolves a
 * step against this node or its children and then recurses into the match. getPath and buildPath
 * go the other way and produce name[index] steps from the root.
 */
package JalraTor;

class ListNode extends ElementBase {
	private ListNode parent = null;
	private ListNode nextSibling = null;
	private ListNode prevSibling = null;

	public ListNode getParent() {
		return this.parent;
	}

	public void setParent(ListNode node) {
		this.parent = node;
	}

	public int getChildCount() {
		return 0;
	}

	public ListNode getFirstChild() {
		return null;
	}

	public ListNode getLastChild() {
		return null;
	}

	public String getName() {
		return "";
	}

	public String getPrefix() {
		return "";
	}

	public int getNodeType() {
		return 0;
	}

	public ListNode getNextSibling() {
		return this.nextSibling;
	}

	/**
	 * Sets the back link on node as well, so the pair stays consistent. The former neighbours of
	 * either node keep their old links.
	 */
	public void setNextSibling(ListNode node) {
		this.nextSibling = node;
		if (node != null)
			node.prevSibling = this;
	}

	public void setPreviousSibling(ListNode node) {
		this.prevSibling = node;
		if (node != null)
			node.nextSibling = this;
	}

	public void onChildAdded(ListNode node) {
	}

	public void onChildInserted(ListNode node, int index) {
	}

	public Segment getAttributes() {
		return null;
	}

	public Segment getAttributeList() {
		return null;
	}

	/**
	 * Compares the attribute's current value ignoring case. Returns false when the node has no
	 * attribute list or no such attribute, and value must not be null.
	 */
	public boolean hasAttributeValue(String name, String value) {
		Segment ed = getAttributeList();
		if (ed == null)
			return false;
		ElementField elem = ed.findElement(name);
		if (elem == null)
			return false;
		return value.equalsIgnoreCase(elem.getCurrentValue());
	}

	public boolean hasAttributeValueOrAny(String name, String value) {
		Segment ed = getAttributeList();
		if (ed == null)
			return false;
		ElementField elem = ed.findElement(name);
		if (elem == null)
			return false;
		// A null value means any value of an attribute that exists counts as a match.
		if (value == null)
			return true;
		return value.equalsIgnoreCase(elem.getCurrentValue());
	}

	public boolean matchesName(String name) {
		// A null, empty or "*" name matches every node. Otherwise the node's name or prefix must
		// equal it, ignoring case.
		if ((name == null) || (name.length() == 0) || (name.equals("*")))
			return true;
		if (name.equalsIgnoreCase(getName()))
			return true;
		if (name.equalsIgnoreCase(getPrefix()))
			return true;
		return false;
	}

	// Resolves one path step ("name[qualifier]") and recurses while tokens remain.
	public ListNode select(Tokenizer tokenizer, boolean self) {
		ListNode match = null;
		// When self is true, the step is tested against this node itself and resolves to it.
		// Recursive calls pass false, so later steps search children.
		String token = tokenizer.scanNextToken();
		if (token.equals(".")) {
			match = this;
		} else if (token.equals("..")) {
			match = this.parent;
		} else {
			String name = token;
			String qualifier = "";
			String position = "";
			String comparisonName = "";
			String comparisonValue = "";
			int pos = 0;
			int qpos = 0;
			int oqpos = 0;
			if ((pos = token.indexOf("[")) > -1) {
				// For the token item[2], qualifier becomes 2 and name becomes item.
				qualifier = name.substring(pos + 1, token.indexOf("]", pos)).trim();
				name = name.substring(0, pos).trim();
			}
			if ((name.length() > 0) && (self) && (!matchesName(name)))
				return null;
			// With no qualifier, or no children, the first child with a matching name is taken.
			if ((qualifier.length() <= 0) || (getFirstChild() == null)) {
				if (!self)
					for (match = getFirstChild(); (match != null)
							&& (!match.matchesName(name)); match = match.nextSibling)
						;
			} else if (isNumeric(qualifier)) {
				// Only children with a matching name are counted. For b[2] over children a, b, c,
				// b, the counter drops to 1 at the first b and to 0 at the second b, which is
				// returned. The bound is the total child count, so an index past the matching
				// children leaves match null.
				int matchPos = parseIndex(qualifier);
				if ((matchPos < 1) || (matchPos > getChildCount()))
					return null;
				if (!self) {
					for (match = getFirstChild(); match != null; match = match.nextSibling) {
						if (match.matchesName(name))
							matchPos--;
						if (matchPos == 0)
							break;
					}
				} else if (matchPos != 1)
					return null;
			} else if (qualifier.startsWith("@")) {
				// At least one character must lie between @ and =. For @id='x', comparisonName is
				// id and comparisonValue is x; without =, the compared value stays empty.
				if ((pos = qualifier.indexOf("=", 1)) > 1) {
					comparisonName = qualifier.substring(1, pos).trim();
					pos++;
					qpos = qualifier.length() - 1;
					// strip the quotes around the compared value
					oqpos = qualifier.charAt(qpos);
					// Codes 34 and 39 are the double and single quote. Leading quotes are skipped
					// only when they are the same character as the final one.
					if ((oqpos == 34) || (oqpos == 39))
						while ((pos <= qpos) && (qualifier.charAt(pos) == oqpos))
							pos++;
					oqpos = qualifier.charAt(qpos);
					if ((oqpos == 34) || (oqpos == 39))
						while ((qpos >= pos) && (qualifier.charAt(qpos) == oqpos))
							qpos--;
					comparisonValue = qualifier.substring(pos, qpos + 1).trim();
				} else {
					comparisonName = qualifier.substring(1).trim();
				}

				if (!self) {
					for (match = getFirstChild(); match != null; match = match.nextSibling)
						if ((match.matchesName(name))
								&& (match.hasAttributeValue(comparisonName,
										comparisonValue)))
							break;
				} else if (!hasAttributeValue(comparisonName, comparisonValue))
					return null;
			} else if (qualifier.startsWith("last()")) {
				// last() takes the last matching child, and last()-N steps back N matches. For
				// children b, a, b, b, last()-1 gives the third child.
				int matchPos = 0;
				if ((pos = qualifier.indexOf("-")) > -1) {
					// A bare last()- leaves position empty, which passes isNumeric and parses to
					// 0, so it acts like last().
					position = qualifier.substring(pos + 1).trim();
					if (!isNumeric(position))
						return null;
					matchPos = parseIndex(position);
				}
				for (match = getLastChild(); match != null; match = match.prevSibling) {
					if (match.matchesName(name)) {
						if (matchPos == 0)
							break;
						matchPos--;
					}
				}
			} else {
				// A bare "[attr]" matches any value of that attribute, because the compared value
				// is left null; this path uses hasAttributeValueOrAny. The "@" form always compares
				// the value.
				if ((pos = qualifier.indexOf("=")) > 0) {
					// Same quote stripping as the @ form, except here a single character before =
					// is enough for the name.
					comparisonName = qualifier.substring(0, pos).trim();
					pos++;
					qpos = qualifier.length() - 1;
					// strip the quotes around the compared value
					oqpos = qualifier.charAt(qpos);
					if ((oqpos == 34) || (oqpos == 39))
						while ((pos <= qpos) && (qualifier.charAt(pos) == oqpos))
							pos++;
					oqpos = qualifier.charAt(qpos);
					if ((oqpos == 34) || (oqpos == 39))
						while ((qpos >= pos) && (qualifier.charAt(qpos) == oqpos))
							qpos--;
					comparisonValue = qualifier.substring(pos, qpos + 1).trim();
				} else {
					comparisonName = qualifier.trim();
					comparisonValue = null;
				}
				if (!self) {
					for (match = getFirstChild(); match != null; match = match.nextSibling)
						if (match.matchesName(name))
							if (match
									.hasAttributeValueOrAny(comparisonName,
											comparisonValue))
								break;
				} else if (!hasAttributeValueOrAny(comparisonName,
						comparisonValue)) {
					return null;
				}
			}
		}

		// In self mode the step resolves to this node, whatever match the search above found.
		if (self) {
			match = this;
		}
		// Remaining tokens are resolved against the children of the match. A null match stops the
		// walk and is returned.
		if ((tokenizer.hasMoreTokens()) && (match != null)) {
			return match.select(tokenizer, false);
		}
		return match;
	}

	public String getPath() {
		if (this.parent != null) {
			return this.parent.buildPath(this);
		}
		return "";
	}

	/**
	 * Counts same-named siblings up to atnode, ignoring case, so indexes start at 1 like the
	 * numeric qualifier in select. For the second b under the root's child a, the path is
	 * /a[1]/b[2]. If atnode is not found among the children, only this node's path is returned.
	 */
	protected String buildPath(ListNode atnode) {
		String path = getPath();
		int index = 0;
		String nodeName = atnode.getName();

		for (ListNode node = getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (nodeName.equalsIgnoreCase(node.getName())) {
				index++;
			}
			if (node == atnode) {
				path = path + "/" + nodeName + "[" + index + "]";
				break;
			}
		}
		return path;
	}

	private static boolean isNumeric(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Expects digits only, as checked by isNumeric; a very long digit string overflows int without
	 * any error.
	 */
	private static int parseIndex(String chars) {
		int index = 0;
		for (int i = 0; i < chars.length(); i++) {
			index = index * 10 + (chars.charAt(i) - '0');
		}
		return index;
	}
}
