package JalraTor;

import java.util.Vector;

/**
 * A node of a parsed JSON document: a value, an object whose children are its named members, or
 * an array whose children are its items. The class also names the kinds of JSON token that the
 * stream readers report.
 */
public class ValueType {
	public static final int VALUE = 0;
	public static final int OBJECT = 1;
	public static final int ARRAY = 2;

	/** How a value was written: bare (numbers, true, false, null) or as a quoted string. */
	public static final int UNQUOTED = 0;
	public static final int QUOTED = 1;

	/** Token kinds: a scalar value, or the end of an object or an array. */
	public static final int SCALAR = 0;
	public static final int OBJECT_END = 1;
	public static final int ARRAY_END = 2;

	/** The value reported for an object that has no members. */
	public static final String EMPTY_OBJECT = "{}";

	private int type;
	private String name;
	private String value;
	private int valueType = UNQUOTED;
	private ValueType parent;
	private final Vector<ValueType> children = new Vector<ValueType>();

	public ValueType(int type) throws ConnectorException {
		this(type, "", null, UNQUOTED);
	}

	public ValueType(int type, String name) throws ConnectorException {
		this(type, name, null, UNQUOTED);
	}

	public ValueType(int type, String name, String value) throws ConnectorException {
		this(type, name, value, UNQUOTED);
	}

	public ValueType(int type, String name, String value, int valueType) throws ConnectorException {
		setType(type);
		this.name = name == null ? "" : name;
		this.value = value;
		setValueType(valueType);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) throws ConnectorException {
		if (type != VALUE && type != OBJECT && type != ARRAY) {
			throw new ConnectorException("JsonElement Error", "Invalid JsonElement node type.");
		}
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValueType(int valueType) throws ConnectorException {
		if (valueType != UNQUOTED && valueType != QUOTED) {
			throw new ConnectorException("JsonElement Error", "Invalid JsonElement value type.");
		}
		this.valueType = valueType;
	}

	public ValueType getParent() {
		return parent;
	}

	public void setParent(ValueType parent) {
		this.parent = parent;
	}

	public Vector<ValueType> getChildren() {
		return children;
	}

	public ValueType getChild(int i) {
		return children.get(i);
	}

	public void addChild(ValueType child) {
		children.add(child);
	}

	/**
	 * Writes the node as JSON text; with pretty set, members and items go on lines of their own,
	 * indented two spaces deeper than indent.
	 */
	public void appendTo(String indent, StringBuilder sb, boolean pretty) {
		String inner = pretty ? indent + "  " : "";
		String newline = pretty ? "\n" : "";
		if (type == VALUE) {
			if (value == null) {
				sb.append("null");
			} else if (valueType == QUOTED) {
				appendQuoted(value, sb);
			} else {
				sb.append(value);
			}
			return;
		}
		sb.append(type == OBJECT ? '{' : '[');
		for (int i = 0; i < children.size(); i++) {
			ValueType child = children.get(i);
			sb.append(i > 0 ? "," : "").append(newline).append(inner);
			if (type == OBJECT) {
				appendQuoted(child.getName(), sb);
				sb.append(pretty ? ": " : ":");
			}
			child.appendTo(inner, sb, pretty);
		}
		if (!children.isEmpty()) {
			sb.append(newline).append(pretty ? indent : "");
		}
		sb.append(type == OBJECT ? '}' : ']');
	}

	private static void appendQuoted(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		sb.append('"');
	}
}
