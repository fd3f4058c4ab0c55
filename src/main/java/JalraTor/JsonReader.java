package JalraTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into a tree and moves a cursor over it by path. A path that starts with "/"
 * names the root "json" and addresses array items 1-based, as "/json/items/[1]"; any other path
 * is read as "$.items[0]['name']", with items 0-based. A name matches its own case first, then
 * any case. Node types: 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null. A sink, when
 * given, receives a member's name as it opens (writeDebug), a leaf's text (appendText) and the
 * name again as it closes (appendLine); an array item is unnamed and only a leaf item closes, with
 * "". With FireEventsOnBrackets=True the brackets of objects and arrays are sent too, "{" or "["
 * opening and "}" or "]" closing.
 */
public class JsonReader {
	public static final int TYPE_OBJECT = 0;
	public static final int TYPE_ARRAY = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_NUMBER = 3;
	public static final int TYPE_BOOLEAN = 4;
	public static final int TYPE_NULL = 5;

	private static final String ROOT_NAME = "json";

	private MessageSink2 sink;
	private final Map<String, String> options = new HashMap<>();
	private boolean strict = true;
	private boolean buildDom = true;
	private String input;
	private int pos;
	private Node root;
	private Node current;
	private final List<Entry> stack = new ArrayList<>();
	private int tokenType = -1;
	private final StringBuilder pending = new StringBuilder();
	private int pendingDepth;
	private char pendingQuote;

	private static class Entry {
		final String token;
		int index;

		Entry(String token) {
			this.token = token;
		}
	}

	private static class Node {
		final String name;
		final Node parent;
		int type;
		int start;
		int end;
		final List<Node> children = new ArrayList<>();

		Node(String name, Node parent) {
			this.name = name;
			this.parent = parent;
		}
	}

	public JsonReader() {
		this(null);
	}

	public JsonReader(MessageSink2 sink) {
		this.sink = sink;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public void setBuildDom(boolean buildDom) {
		this.buildDom = buildDom;
	}

	/**
	 * Takes a "Name=Value" setting, such as "StringProcessingOptions=1"; names are not case
	 * sensitive.
	 */
	public void setOption(String setting) {
		int eq = setting.indexOf('=');
		if (eq < 0) {
			throw new IllegalArgumentException("Invalid setting: " + setting);
		}
		this.options.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
	}

	public String getOption(String name) {
		return this.options.get(name.toLowerCase());
	}

	public void setInput(String input) {
		this.input = input;
	}

	public void reset() {
		this.input = null;
		this.root = null;
		this.current = null;
		this.options.clear();
		this.strict = true;
		this.buildDom = true;
		beginParse();
	}

	public void parse() {
		if (this.input == null) {
			throw new IllegalArgumentException("Invalid JSON: no input.");
		}
		this.pos = 0;
		this.stack.clear();
		this.root = null;
		this.current = null;
		Node top = parseValue(ROOT_NAME, null);
		skipSpace();
		if (this.strict && this.pos < this.input.length()) {
			throw error("unexpected text after the end of the document");
		}
		if (this.buildDom) {
			this.root = top;
			this.current = top;
		}
	}

	private Node parseValue(String name, Node parent) {
		skipSpace();
		if (this.pos >= this.input.length()) {
			throw error("unexpected end of input");
		}
		Node node = new Node(name, parent);
		node.start = this.pos;
		boolean element = parent != null && parent.type == TYPE_ARRAY;
		boolean brackets = "true".equalsIgnoreCase(getOption("FireEventsOnBrackets"));
		char c = this.input.charAt(this.pos);
		if (!element) {
			open(name, -1);
		}
		if (c == '{' || c == '[') {
			node.type = c == '{' ? TYPE_OBJECT : TYPE_ARRAY;
			this.pos++;
			if (brackets) {
				open(String.valueOf(c), node.type);
			}
			char close = c == '{' ? '}' : ']';
			if (!consume(close)) {
				do {
					this.stack.get(this.stack.size() - 1).index = node.children.size();
					if (c == '{') {
						skipSpace();
						String key = readName();
						if (!consume(':')) {
							throw error("':' expected");
						}
						node.children.add(parseValue(key, node));
					} else {
						node.children.add(parseValue("", node));
					}
				} while (consume(','));
				if (!consume(close)) {
					throw error("'" + close + "' expected");
				}
			}
			this.tokenType = node.type;
			if (brackets) {
				close(String.valueOf(close));
			}
		} else {
			if (c == '"' || c == '\'' && !this.strict) {
				node.type = TYPE_STRING;
				readString();
			} else {
				node.type = readWord(c);
			}
			this.tokenType = node.type;
			if (this.sink != null) {
				this.sink.appendText(this.input.substring(node.start, this.pos));
			}
			if (element && this.sink != null) {
				this.sink.appendLine(name);
			}
		}
		node.end = this.pos;
		if (!element) {
			close(name);
		}
		return node;
	}

	private int readWord(char c) {
		int begin = this.pos;
		while (this.pos < this.input.length() && ",:]}".indexOf(this.input.charAt(this.pos)) < 0
				&& !Character.isWhitespace(this.input.charAt(this.pos))) {
			this.pos++;
		}
		String word = this.input.substring(begin, this.pos);
		if (word.equals("true") || word.equals("false")) {
			return TYPE_BOOLEAN;
		} else if (word.equals("null")) {
			return TYPE_NULL;
		} else if (word.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
			return TYPE_NUMBER;
		} else if (!this.strict && word.length() > 0) {
			return TYPE_STRING;
		}
		this.pos = begin;
		throw error("unexpected character '" + c + "'");
	}

	private void open(String token, int type) {
		this.stack.add(new Entry(token));
		if (type >= 0) {
			this.tokenType = type;
		}
		if (this.sink != null) {
			this.sink.writeDebug(token);
		}
	}

	/**
	 * Sends the end event and pops the token; with FireEndElementBeforeStackUpdate=True the event
	 * still sees the token on the stack.
	 */
	private void close(String token) {
		boolean before = "true".equalsIgnoreCase(getOption("FireEndElementBeforeStackUpdate"));
		if (!before) {
			this.stack.remove(this.stack.size() - 1);
		}
		if (this.sink != null) {
			this.sink.appendLine(token);
		}
		if (before) {
			this.stack.remove(this.stack.size() - 1);
		}
	}

	/**
	 * The number of tokens open while an event is sent: member names, and "{" or "[" when
	 * FireEventsOnBrackets=True. The root "json" is token 0.
	 */
	public int getDepth() {
		return this.stack.size();
	}

	public String tokenAt(int level) {
		return level >= 0 && level < this.stack.size() ? this.stack.get(level).token : "";
	}

	/**
	 * The position, from 0, of the item or member being read inside the token at that level.
	 */
	public int getIndexAt(int level) {
		return this.stack.get(level).index;
	}

	/**
	 * The node type of the value the last event concerns.
	 */
	public int getTokenType() {
		return this.tokenType;
	}

	public void setHandler(MessageSink2 sink) {
		this.sink = sink;
	}

	public void beginParse() {
		this.pending.setLength(0);
		this.pendingDepth = 0;
		this.pendingQuote = 0;
	}

	/**
	 * Takes the next piece of a document; each top-level object or array is parsed, and its events
	 * sent, as soon as its closing bracket arrives.
	 */
	public void write(char[] chars, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			char c = chars[i];
			this.pending.append(c);
			if (this.pendingQuote != 0) {
				if (c == '\\') {
					if (++i < offset + length) {
						this.pending.append(chars[i]);
					}
				} else if (c == this.pendingQuote) {
					this.pendingQuote = 0;
				}
			} else if (c == '"' || c == '\'' && !this.strict) {
				this.pendingQuote = c;
			} else if (c == '{' || c == '[') {
				this.pendingDepth++;
			} else if ((c == '}' || c == ']') && --this.pendingDepth == 0) {
				endParse();
			}
		}
	}

	/**
	 * Parses what write has taken since the last complete document.
	 */
	public void endParse() {
		String text = this.pending.toString();
		beginParse();
		if (text.trim().length() > 0) {
			setInput(text);
			parse();
		}
	}

	private String readName() {
		if (this.pos < this.input.length()) {
			char c = this.input.charAt(this.pos);
			if (c == '"' || c == '\'' && !this.strict) {
				int begin = this.pos;
				readString();
				return decode(this.input.substring(begin, this.pos));
			}
			if (!this.strict) {
				int begin = this.pos;
				while (this.pos < this.input.length() && ":".indexOf(this.input.charAt(this.pos)) < 0
						&& !Character.isWhitespace(this.input.charAt(this.pos))) {
					this.pos++;
				}
				if (this.pos > begin) {
					return this.input.substring(begin, this.pos);
				}
			}
		}
		throw error("name expected");
	}

	private void readString() {
		char quote = this.input.charAt(this.pos++);
		while (this.pos < this.input.length()) {
			char c = this.input.charAt(this.pos++);
			if (c == '\\') {
				this.pos++;
			} else if (c == quote) {
				return;
			}
		}
		throw error("unterminated string");
	}

	private boolean consume(char c) {
		skipSpace();
		if (this.pos < this.input.length() && this.input.charAt(this.pos) == c) {
			this.pos++;
			return true;
		}
		return false;
	}

	private void skipSpace() {
		while (this.pos < this.input.length() && Character.isWhitespace(this.input.charAt(this.pos))) {
			this.pos++;
		}
	}

	private IllegalArgumentException error(String detail) {
		return new IllegalArgumentException("Invalid JSON: " + detail + " at position " + this.pos + ".");
	}

	private static String decode(String quoted) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < quoted.length() - 1; i++) {
			char c = quoted.charAt(i);
			if (c != '\\' || i + 1 >= quoted.length() - 1) {
				sb.append(c);
				continue;
			}
			char e = quoted.charAt(++i);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(quoted.substring(i + 1, i + 5), 16));
				i += 4;
				break;
			default: sb.append(e);
			}
		}
		return sb.toString();
	}

	/**
	 * Finds the node a path names, or null. An empty path or "/" names the root.
	 */
	private Node resolve(String path) {
		if (this.root == null || path == null) {
			return null;
		}
		if (path.startsWith("/")) {
			Node node = this.root;
			String[] segments = path.split("/");
			boolean first = true;
			for (String segment : segments) {
				if (segment.isEmpty()) {
					continue;
				}
				if (first && segment.equals(ROOT_NAME)) {
					first = false;
					continue;
				}
				first = false;
				if (segment.startsWith("[") && segment.endsWith("]")) {
					node = childAt(node, parseIndex(segment.substring(1, segment.length() - 1)) - 1);
				} else {
					node = childNamed(node, segment);
				}
				if (node == null) {
					return null;
				}
			}
			return node;
		}
		Node node = this.root;
		int i = path.startsWith("$") ? 1 : 0;
		while (i < path.length() && node != null) {
			char c = path.charAt(i);
			if (c == '.') {
				i++;
			} else if (c == '[') {
				int close = path.indexOf(']', i);
				if (close < 0) {
					return null;
				}
				String inside = path.substring(i + 1, close).trim();
				if (inside.length() >= 2 && (inside.charAt(0) == '\'' || inside.charAt(0) == '"')) {
					close = path.indexOf(inside.charAt(0) + "]", i + 2) + 1;
					if (close <= 0) {
						return null;
					}
					node = childNamed(node, path.substring(i + 2, close - 1));
				} else {
					node = childAt(node, parseIndex(inside));
				}
				i = close + 1;
			} else {
				int end = i;
				while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[') {
					end++;
				}
				node = childNamed(node, path.substring(i, end));
				i = end;
			}
		}
		return node;
	}

	private static int parseIndex(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Node childAt(Node node, int index) {
		return index >= 0 && index < node.children.size() ? node.children.get(index) : null;
	}

	private static Node childNamed(Node node, String name) {
		if (node.type != TYPE_OBJECT) {
			return null;
		}
		Node match = null;
		for (Node child : node.children) {
			if (child.name.equals(name)) {
				return child;
			}
			if (match == null && child.name.equalsIgnoreCase(name)) {
				match = child;
			}
		}
		return match;
	}

	public boolean hasPath(String path) {
		return resolve(path) != null;
	}

	/**
	 * Moves the cursor to the node the path names. Returns false, leaving the cursor where it was,
	 * when no node has that path.
	 */
	public boolean setPath(String path) {
		Node node = resolve(path);
		if (node == null) {
			return false;
		}
		this.current = node;
		return true;
	}

	/**
	 * The cursor's path in the "/json/name/[1]" form.
	 */
	public String getPath() {
		if (this.current == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Node node = this.current; node != null; node = node.parent) {
			String segment = node.parent == null ? ROOT_NAME
					: node.parent.type == TYPE_ARRAY ? "[" + (node.parent.children.indexOf(node) + 1) + "]" : node.name;
			sb.insert(0, "/" + segment);
		}
		return sb.toString();
	}

	public String getElementName() {
		return this.current == null ? null : this.current.name;
	}

	public int getNodeType() {
		return this.current == null ? -1 : this.current.type;
	}

	public int getChildCount() {
		return this.current == null ? 0 : this.current.children.size();
	}

	public String getChildName(int index) {
		return this.current.children.get(index).name;
	}

	public int getChildType(int index) {
		return this.current.children.get(index).type;
	}

	/**
	 * The JSON text of the cursor's node. A string keeps its quotes and escapes unless bit 1 of
	 * the StringProcessingOptions setting is set.
	 */
	public String getText() {
		return this.current == null ? null : textOf(this.current);
	}

	public String getValue(int index) {
		return textOf(this.current.children.get(index));
	}

	private String textOf(Node node) {
		String text = this.input.substring(node.start, node.end);
		String processing = getOption("StringProcessingOptions");
		if (node.type == TYPE_STRING && processing != null && (parseIndex(processing) & 1) == 1
				&& text.length() >= 2 && (text.charAt(0) == '"' || text.charAt(0) == '\'')) {
			return decode(text);
		}
		return text;
	}
}
