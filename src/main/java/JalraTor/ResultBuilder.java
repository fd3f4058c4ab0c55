package JalraTor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Builds rows from an XML document as it is read: each element at the row path begins a row,
 * element text and attributes inside it are written to the row's columns, under the column name
 * that the mappings give their path or, when values are collected, under their path below the row.
 * The row is committed to the session when its element ends.
 */
public class ResultBuilder {
	protected OperationContext context;
	protected XmlReader xmlReader;
	protected PathIndex pathConfig;
	protected DocumentPath documentPath;
	protected IndexStack indexStack = new IndexStack();
	protected Attributes attributes = new Attributes();
	protected Result result = new Result();
	protected Hashtable mappings = new Hashtable();
	protected boolean useMappings = false;
	protected boolean collectValues = true; // Unmapped values in a row are written by path
	protected boolean useAllPaths = false;
	protected boolean omitText = false;
	protected StringBuilder textBuffer = new StringBuilder();
	protected String elementName = "";
	// Paths of elements met more than once under one parent, and the one being read.
	protected Hashtable<String, String> arrayPaths = new Hashtable<String, String>();
	protected String activeArray = null;
	protected Exception error = null; // The first error a callback met; parseDocument throws it
	private Hashtable<String, String> attributePaths = new Hashtable<String, String>();

	public ResultBuilder(OperationContext ctx) throws ConnectorException {
		if (ctx == null) {
			throw new ConnectorException("ResultBuilder", "The context must be specified for ResultBuilder to create items.");
		}
		this.context = ctx;
		this.pathConfig = new PathIndex(StringUtils3.parseIntOr(ctx.getStringValue("XPathHashingAlgorithm"), 2), 1);
		this.documentPath = new DocumentPath(pathConfig);
	}

	public void setRowPath(String rowPath) { result.rowPath = rowPath; }
	public void setCollectValues(boolean collectValues) { this.collectValues = collectValues; }
	public void setUseAllPaths(boolean useAllPaths) { this.useAllPaths = useAllPaths; }
	public void setOmitText(boolean omitText) { this.omitText = omitText; }

	public void loadMappings(Hashtable mappingList) throws ConnectorException {
		initMappings(mappingList, true);
	}

	/**
	 * Takes the mappings of paths to column names; with normalizeKeys a key such as "a/b/" is
	 * turned into the path form "/a/b".
	 */
	protected void initMappings(Hashtable mappingList, boolean normalizeKeys) throws ConnectorException {
		mappings = new Hashtable();
		if (mappingList != null) {
			for (Enumeration e = mappingList.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				String path = key;
				if (normalizeKeys) {
					path = key.trim();
					while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
					if (!path.startsWith("/")) path = "/" + path;
				}
				mappings.put(path, mappingList.get(key));
			}
		}
		useMappings = mappings.size() > 0;
	}

	public void parseDocument(String document) throws ConnectorException {
		xmlReader = new XmlReader(new Listener());
		xmlReader.setBuildDom(false);
		xmlReader.config("CacheContent=False");
		xmlReader.config("DisableEvalEntityEvent=True");
		try {
			xmlReader.loadString(document);
		}
		catch (Exception e) {
			throw new ConnectorException("500", StringUtils3.messageOf(e));
		}
		if (error instanceof ConnectorException) throw (ConnectorException) error;
		if (error != null) throw new ConnectorException("ResultBuilder", StringUtils3.messageOf(error), error);
	}

	/**
	 * Called by the parser when a new element is encountered.
	 */
	public void startElement(String name, String uri, String qName, boolean nil) {
		if (error != null) return;
		try {
			int colon = name.indexOf(':');
			elementName = colon > 0 ? name.substring(colon + 1) : name;
			indexStack.push(elementName);
			documentPath.push(elementName);
			String path = documentPath.toString();
			if (indexStack.current() > 0) arrayPaths.put(path, "");
			if (arrayPaths.containsKey(path)) activeArray = path;
			textBuffer.setLength(0);
			if (PathBuilder.pathsEqual(path, result.rowPath)) result.beginRow();
			flushPending();
		}
		catch (Exception e) {
			error = e;
		}
	}

	/**
	 * Called by the parser when an element ends: the text of an element with no child elements
	 * is written, and a row element commits its row.
	 */
	public void endElement(String tagName, String uri, String qName, boolean nil) {
		if (error != null) return;
		try {
			String path = documentPath.toString();
			if (!indexStack.hasChildren()) writeValue(textBuffer.toString());
			if (PathBuilder.pathsEqual(path, activeArray)) activeArray = null;
			if (PathBuilder.pathsEqual(path, result.rowPath)) {
				result.endRow(context);
				attributePaths.clear();
			}
			documentPath.pop();
			indexStack.pop();
			textBuffer.setLength(0);
		}
		catch (Exception e) {
			error = e;
		}
	}

	/**
	 * Writes the attributes of the element just started.
	 */
	protected void flushPending() throws ConnectorException {
		for (int i = 0; i < attributes.count(); i++) {
			documentPath.pushAttribute(attributes.nameAt(i));
			String path = documentPath.toString();
			documentPath.pop();
			registerAttribute(path, i);
			emitAttribute(path, attributes.nameAt(i), attributes.valueAt(i));
		}
	}

	/**
	 * An attribute path met again in the same row belongs to a repeated element, whose path joins
	 * the array paths.
	 */
	protected void registerAttribute(String path, int index) {
		if (attributePaths.containsKey(path)) {
			arrayPaths.put(path.substring(0, path.lastIndexOf('@')), "");
		}
		attributePaths.put(path, attributes.nameAt(index));
	}

	protected void writeValue(String val) throws ConnectorException {
		emitValue(val, false);
	}

	/**
	 * Writes the element's text under the mapped column of the document path, or under the path
	 * when values are collected; written says that the value has been written already.
	 */
	protected void emitValue(String val, boolean written) throws ConnectorException {
		if (written) return;
		String path = documentPath.toString();
		String text = omitText ? null : textBuffer.toString();
		if (useMappings && mappings.containsKey(path)) {
			result.putMappedValue(path, (String) mappings.get(path), text);
		}
		else if (collectValues && result.inRow()) {
			result.putValue(path, text);
		}
	}

	protected void emitAttribute(String path, String attrName, String value) throws ConnectorException {
		addAttributeValue(path, attrName, value, false);
	}

	/**
	 * Writes an attribute by its document path; with mappedOnly, only a mapped one is written.
	 */
	protected void addAttributeValue(String fullPath, String attrName, String value, boolean mappedOnly) throws ConnectorException {
		if (useMappings && mappings.containsKey(fullPath)) {
			result.putMappedValue(fullPath, (String) mappings.get(fullPath), value);
		}
		else if (!mappedOnly && collectValues && result.inRow()) {
			result.putValue(fullPath, value);
		}
	}

	/**
	 * The path of the element being read; it is mapped when the mappings name it.
	 */
	protected class DocumentPath extends PathBuilder {
		DocumentPath(PathIndex index) {
			super(index);
		}

		public boolean isMapped() {
			return mappings.containsKey(toString());
		}
	}

	/**
	 * For each open element, its position among the siblings of the same name just before it
	 * (from 0), and whether it has child elements.
	 */
	protected static class IndexStack {
		private static class Level {
			final int index;
			int children = 0;
			String lastChild = null;
			int lastChildIndex = 0;

			Level(int index) {
				this.index = index;
			}
		}

		private final List<Level> levels = new ArrayList<Level>();

		void push(String name) {
			int index = 0;
			if (levels.size() > 0) {
				Level parent = levels.get(levels.size() - 1);
				parent.children++;
				index = name.equals(parent.lastChild) ? parent.lastChildIndex + 1 : 0;
				parent.lastChild = name;
				parent.lastChildIndex = index;
			}
			levels.add(new Level(index));
		}

		void pop() {
			if (levels.size() > 0) levels.remove(levels.size() - 1);
		}

		public int depth() {
			return levels.size();
		}

		public int indexAt(int depth) {
			return depth >= 0 && depth < levels.size() ? levels.get(depth).index : 0;
		}

		public int current() {
			return indexAt(levels.size() - 1);
		}

		boolean hasChildren() {
			return levels.size() > 0 && levels.get(levels.size() - 1).children > 0;
		}
	}

	/**
	 * The attributes of the element being read, in document order.
	 */
	protected static class Attributes {
		private final List<String> names = new ArrayList<String>();
		private final List<String> values = new ArrayList<String>();

		public int count() { return names.size(); }
		public String nameAt(int i) { return names.get(i); }
		public String valueAt(int i) { return values.get(i); }
	}

	/**
	 * The row being built, its columns in the order first written; values read outside a row
	 * are not written.
	 */
	protected static class Result {
		private String rowPath = "";
		private boolean inRow = false;
		private final List<String> columns = new ArrayList<String>();
		private final Hashtable<String, String> values = new Hashtable<String, String>();

		public boolean inRow() { return inRow; }
		public String getRowPath() { return rowPath; }

		void beginRow() {
			inRow = true;
			columns.clear();
			values.clear();
		}

		void endRow(OperationContext context) throws ConnectorException {
			inRow = false;
			for (String column : columns) {
				context.putString(column, values.get(column));
			}
			context.commit();
		}

		public void putMappedValue(String path, String column, String value) {
			if (inRow) put(column, value);
		}

		/**
		 * A value under its path below the row element, such as "item[1]/name" or "@id".
		 */
		public void putValue(String path, String value) {
			String column = path.startsWith(rowPath) ? path.substring(rowPath.length()) : path;
			if (column.startsWith("/")) column = column.substring(1);
			if (inRow) put(column, value);
		}

		private void put(String column, String value) {
			if (!columns.contains(column)) columns.add(column);
			if (value != null) values.put(column, value);
		}
	}

	private class Listener implements XmlEventListener {
		public void onStartElement(String ns, String local, String qName, boolean isEmpty) {
			attributes.names.clear();
			attributes.values.clear();
			for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
				attributes.names.add(xmlReader.getAttributeName(i));
				attributes.values.add(xmlReader.getAttributeValue(i));
			}
			startElement(local, ns, qName, isEmpty);
		}

		public void onEndElement(String ns, String local, String qName, boolean isEmpty) {
			endElement(local, ns, qName, isEmpty);
		}

		public void onText(String value) {
			textBuffer.append(value);
		}

		public void onCdata(String value) {
			textBuffer.append(value);
		}

		public void onIgnorableWhitespace(String ws) { }
		public void onProcessingInstruction(String target) { }
		public void onError(int code, String message) { }
		public void onAttributes(String qName, String[] attributes) { }
		public void onComment(String text) { }
		public void onEntity(String val) { }
		public void onNotation(String val1, String val2) { }
		public void onDocType(String val1, String val2) { }
	}
}
