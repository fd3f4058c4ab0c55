package JalraTor;

import java.util.ArrayList;
import java.util.List;

/**
 * One element kept in a BatchNode: its name, its path, which is also its column name, the texts
 * it held, its attributes and the elements below it.
 */
class ValueNode {
	private final String name;
	private final String columnName;
	private final boolean multiLine;
	private final List<String> values = new ArrayList<String>();
	private final List<String> attributeNames = new ArrayList<String>();
	private final List<String> attributeValues = new ArrayList<String>();
	private final List<ValueNode> children = new ArrayList<ValueNode>();

	public ValueNode(String columnName, String name, boolean multiLine) {
		this.columnName = columnName;
		this.name = name;
		this.multiLine = multiLine;
	}

	public String getName() {
		return name;
	}

	public String getColumnName() {
		return columnName;
	}

	public void addValue(String value) {
		values.add(value);
	}

	public List<String> getValues() {
		return values;
	}

	/**
	 * The texts of the element, one a line in multi-line mode and else separated by spaces; null
	 * when the element held a single null text.
	 */
	public String getText() {
		if (values.size() == 1) {
			return values.get(0);
		}
		StringBuilder text = new StringBuilder();
		for (String value : values) {
			if (value == null) {
				continue;
			}
			if (text.length() > 0) {
				text.append(multiLine ? "\r\n" : " ");
			}
			text.append(value);
		}
		return text.toString();
	}

	public void addAttribute(String name, String value) {
		attributeNames.add(name);
		attributeValues.add(value);
	}

	public boolean hasAttributes() {
		return attributeNames.size() > 0;
	}

	public List<String> getAttributeNames() {
		return attributeNames;
	}

	public List<String> getAttributeValues() {
		return attributeValues;
	}

	public void addChild(ValueNode child) {
		children.add(child);
	}

	public boolean hasChildren() {
		return children.size() > 0;
	}

	public List<ValueNode> getChildren() {
		return children;
	}
}
