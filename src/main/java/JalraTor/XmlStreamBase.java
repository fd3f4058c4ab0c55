package JalraTor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of the XML stream readers that write a row for each row element: it runs the XML reader
 * over the document, keeps the path, name, namespace, text and attributes of the element being
 * read, and hands the element events on to the subclass. The subclass fills rowWriter; each row
 * is committed to the session when the next document (row) begins.
 */
public class XmlStreamBase {
	protected OperationContext context;
	protected XmlReader xmlReader;
	protected RowWriter rowWriter = new RowWriter();
	protected PathBuilder currentPath;
	protected String currentName = "";
	protected String currentNamespace = "";
	protected StringBuilder currentText = new StringBuilder();
	protected boolean emptyText = true; // No text at all was read inside the element
	protected Attributes attributes = new Attributes();
	protected boolean includeAttributes = true;
	protected boolean bufferedInput = false;
	protected Exception error = null; // The first error a callback met; finish throws it
	protected String charset = "utf-8";

	public XmlStreamBase(OperationContext ctx) throws ConnectorException {
		if (ctx == null) {
			throw new ConnectorException("XmlStream", "The context must be specified for XmlStream to create items.");
		}
		this.context = ctx;
		int hashAlgorithm = StringUtils3.parseIntOr(ctx.getStringValue("XPathHashingAlgorithm"), 2);
		this.currentPath = new PathBuilder(new PathIndex(hashAlgorithm, 1));
	}

	/**
	 * The path of the row elements, such as /rows/row; each element at that depth starts a row.
	 */
	public void setRootPath(String rootPath) { rowWriter.setRootPath(rootPath); }
	public void setIncludeAttributes(boolean includeAttributes) { this.includeAttributes = includeAttributes; }
	public void setBufferedInput(boolean bufferedInput) { this.bufferedInput = bufferedInput; }

	public void parseDocument(String document) throws ConnectorException {
		initParser();
		try {
			xmlReader.loadString(document);
		}
		catch (Exception e) {
			throw parseError(e);
		}
		finish();
	}

	/**
	 * Streams a chunk of the document; the parser starts on the first one.
	 */
	public void parseChars(char[] chars, int offset, int length) throws ConnectorException {
		checkError();
		if (xmlReader == null) initParser();
		try {
			xmlReader.writeChars(chars, offset, length);
		}
		catch (Exception e) {
			throw parseError(e);
		}
	}

	protected void initParser() throws ConnectorException {
		xmlReader = new XmlReader(new Listener());
		xmlReader.setBuildDom(false);
		xmlReader.config("CacheContent=False");
		xmlReader.config("Charset=" + charset);
		xmlReader.config("DisableEvalEntityEvent=True");
	}

	/**
	 * Ends the document: the last row is committed and any error kept by a callback is thrown.
	 */
	public void finish() throws ConnectorException {
		checkError();
		onDocumentBegin();
		onDocumentEnd();
	}

	private void checkError() throws ConnectorException {
		if (error == null) return;
		if (error instanceof ConnectorException) throw (ConnectorException) error;
		throw new ConnectorException("XmlStream", StringUtils3.messageOf(error), error);
	}

	private ConnectorException parseError(Exception e) {
		if (StringUtils3.messageOf(e).contains("Invalid XML")) {
			return ErrorMessages.createException("500", "{0} Expected xml, but could not parse the response.", new Object[] { StringUtils3.messageOf(e) });
		}
		return new ConnectorException("500", StringUtils3.messageOf(e));
	}

	/**
	 * The values of the row being written.
	 */
	public Hashtable<String, String> getValueMap() throws ConnectorException {
		return rowWriter.getValues();
	}

	/**
	 * The columns left out of the rows; the base leaves none out.
	 */
	public Hashtable<String, String> getSkippedElements() throws ConnectorException {
		return new Hashtable<String, String>();
	}

	/**
	 * Element paths and the paths they were read under; the base renames none.
	 */
	public Hashtable<String, String> getPathMap() throws ConnectorException {
		return new Hashtable<String, String>();
	}

	public void rejectElementMap(Hashtable elementMap) throws ConnectorException {
		throw new ConnectorException("XmlStream", "ElementMap is not available here.");
	}

	/**
	 * An element starts: its name, without a prefix, goes on the path, and its text and attributes
	 * start over. An element at the depth of the row path begins a new document (row).
	 */
	public void onStartElement(String namespaceUri, String localName, String qName, boolean skipLevel) {
		if (error != null) return;
		try {
			int colon = localName.indexOf(':');
			currentName = colon > 0 ? localName.substring(colon + 1) : localName;
			currentNamespace = namespaceUri;
			currentPath.push(currentName);
			currentText.setLength(0);
			emptyText = true;
			attributes.clear();
			if (includeAttributes) {
				for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
					attributes.add(xmlReader.getAttributeName(i), xmlReader.getAttributeValue(i));
				}
			}
			if (rowWriter.hasRootPath() && currentPath.length() == rowWriter.getRootPath().length()) {
				onDocumentBegin();
			}
			if (skipLevel) {
				onEmptyElement(namespaceUri, localName, qName, skipLevel);
			}
		}
		catch (Exception e) {
			error = e;
		}
	}

	public void onEndElement(String namespaceUri, String localName, String qName, boolean skipLevel) {
		if (error != null) return;
		currentPath.pop();
		currentText.setLength(0);
		emptyText = true;
	}

	/**
	 * Commits the row written so far, when it holds values, and starts the next one.
	 */
	protected void onDocumentBegin() throws ConnectorException {
		if (!rowWriter.hasValues()) return;
		for (Enumeration<String> columns = rowWriter.getColumns(); columns.hasMoreElements(); ) {
			String column = columns.nextElement();
			context.putString(column, rowWriter.getValues().get(column));
		}
		context.commit();
		rowWriter.clear();
	}

	/**
	 * Starts the row of the element at path.
	 */
	protected void beginRow(String path, String name) throws ConnectorException {
		rowWriter.clear();
		rowWriter.setCurrentPath(path);
	}

	protected void onDocumentEnd() throws ConnectorException {
	}

	protected void onComment(String comment) throws ConnectorException {
	}

	protected void onEmptyElement(String namespaceUri, String localName, String qName, boolean skipLevel) throws ConnectorException {
	}

	/**
	 * The attributes of the element being read, in document order.
	 */
	protected static class Attributes {
		private final List<String> names = new ArrayList<String>();
		private final List<String> values = new ArrayList<String>();

		void clear() {
			names.clear();
			values.clear();
		}

		void add(String name, String value) {
			names.add(name);
			values.add(value);
		}

		public int getCount() { return names.size(); }
		public String getName(int i) { return names.get(i); }
		public String getValue(int i) { return values.get(i); }
	}

	/**
	 * The columns of the row being written. A column is named by its path below the row element,
	 * such as "address/city", "item@id" or "tag[1]"; the row element's own text is named by the
	 * element. With case-insensitive names, a name met again in other letter case goes to the
	 * column first written.
	 */
	protected static class RowWriter {
		private String rootPath = "";
		private String currentPath = "";
		private boolean caseInsensitive = false;
		private final Hashtable<String, String> values = new Hashtable<String, String>();
		private final List<String> columns = new ArrayList<String>();
		private final Hashtable<String, String> names = new Hashtable<String, String>();

		public void setRootPath(String rootPath) { this.rootPath = rootPath == null ? "" : rootPath; }
		public boolean hasRootPath() { return rootPath.length() > 0; }
		public String getRootPath() { return rootPath; }
		public void setCurrentPath(String path) { this.currentPath = path; }
		public void setCaseInsensitive(boolean caseInsensitive) { this.caseInsensitive = caseInsensitive; }
		public boolean hasValues() { return columns.size() > 0; }
		public Hashtable<String, String> getValues() { return values; }

		Enumeration<String> getColumns() {
			return java.util.Collections.enumeration(columns);
		}

		public void putValue(String path, String value) {
			put(columnName(path, null), value);
		}

		/**
		 * A value of the row element itself, named by the element name.
		 */
		public void putTypedValue(String path, String name, String value) {
			put(columnName(path, name), value);
		}

		/**
		 * Back to the row path for the next row; the values wait for the row to be committed.
		 */
		public void reset() {
			currentPath = rootPath;
		}

		void clear() {
			values.clear();
			columns.clear();
			names.clear();
		}

		private String columnName(String path, String name) {
			String column = path;
			if (currentPath.length() > 0 && path.startsWith(currentPath)) {
				column = path.substring(currentPath.length());
			}
			while (column.startsWith("/")) {
				column = column.substring(1);
			}
			return column.length() == 0 && name != null ? name : column;
		}

		private void put(String column, String value) {
			String key = caseInsensitive ? column.toLowerCase() : column;
			if (names.containsKey(key)) {
				column = names.get(key);
			} else {
				names.put(key, column);
				columns.add(column);
			}
			if (value != null) {
				values.put(column, value);
			}
		}
	}

	private class Listener implements XmlEventListener {
		public void onStartElement(String ns, String local, String qName, boolean isEmpty) {
			XmlStreamBase.this.onStartElement(ns, local, qName, isEmpty);
		}

		public void onEndElement(String ns, String local, String qName, boolean isEmpty) {
			XmlStreamBase.this.onEndElement(ns, local, qName, isEmpty);
		}

		public void onText(String value) {
			if (error != null) return;
			currentText.append(value);
			emptyText = false;
		}

		public void onCdata(String value) {
			onText(value);
		}

		public void onComment(String text) {
			if (error != null) return;
			try {
				XmlStreamBase.this.onComment(text);
			}
			catch (Exception e) {
				error = e;
			}
		}

		public void onIgnorableWhitespace(String ws) { }
		public void onProcessingInstruction(String target) { }
		public void onError(int code, String message) { }
		public void onAttributes(String qName, String[] attributes) { }
		public void onEntity(String val) { }
		public void onNotation(String systemId, String publicId) { }
		public void onDocType(String name, String publicId) { }
	}
}
