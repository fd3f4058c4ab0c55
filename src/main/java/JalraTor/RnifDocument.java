/*
 * Base for RNIF header documents kept both as cached text and as parsed XML. setText loads and
 * parses new text and leaves the document clean. Subclass writers mark it dirty, and getText
 * rebuilds the text through buildText only while it is dirty. Fields are read by XPath through
 * checkField and writeField, and the tag helpers append indented XML to a TextBuffer. One lock
 * guards getText, setText and checkField.
 */
package JalraTor;

public abstract class RnifDocument extends XmlResponseParser {
	protected String value = "";
	/**
	 * True when value no longer matches the fields; getText rebuilds value only then.
	 */
	protected boolean dirty = false;
	private String elementName = "";
	/**
	 * Only 0 and 1 pass validateVersion.
	 */
	private int version = 1;
	protected final Object lock = new Object();

	
	public RnifDocument(Object context, String rootTag) {
		super(null, context);

		this.elementName = rootTag;
	}	

	protected abstract void parse() throws ProtocolException;

	/**
	 * Hook run at the start of getText under the lock; it does nothing here.
	 */
	protected void ensureLoaded() {
	}

	/**
	 * Marks the fields as matching the cached text, as after a subclass has set its defaults.
	 */
	protected void clearDirty() {
		dirty = false;
	}

	protected abstract String buildText();

	public String getText() {
		synchronized (lock) {
			this.ensureLoaded();
			if (dirty) {
				value = buildText();
				dirty = false;
			}
			return value;
		}
	}

	public byte[] getBytes() {
		return ByteUtil.toBytes(this.getText());
	}

	protected int getCheckedVersion() throws ProtocolException {
		this.validateVersion();
		return version;
	}

	public void setVersion(int value) throws ProtocolException {
		this.version = value;
		this.validateVersion();
	}

	/**
	 * For example, 2 or -1 throws error 3004.
	 */
	private void validateVersion() throws ProtocolException {
		if (this.version < 0 || this.version >= 2)
			throw new ProtocolException(3004, "Invalid RNIF version value.");
	}

	public void setText(String value, boolean commit) throws ProtocolException {
		synchronized (lock) {
			// Order matters: reset the parser, load and parse the new text, then clear dirty so
			// the next getText returns this text even if parse wrote fields through writeText.
			this.beginUpdate();
			this.setModified(true);
			this.value = value;
			this.notifyTextSet(value);
			this.parse();
			// With commit, the parser is reset again after parsing.
			if (commit)
				super.reset();

			this.dirty = false;
		}
	}

	protected boolean checkField(String name, boolean required) throws ProtocolException {
		synchronized (lock) {
			// A field that is present becomes the current node, so currentFieldValue and any
			// following relative path read from it.
			if (hasField(name)) {
				consumeField(name);
				return true;
			}

			// A missing optional field returns false; a missing required one throws 3007 naming
			// the root tag.
			if (required) {
				String message = this.elementName + " header is missing the required field \"" + name + "\".";
				throw new ProtocolException(3007, message);
			} else
				return false;
		}
	}

	protected void writeField(TextBuffer target, String name, boolean required) throws ProtocolException {
		// A missing optional field still appends an empty value.
		target.appendValue(checkField(name, required) ? currentFieldValue() : "");
	}

	protected void writeField(TextBuffer target, String value, String defaultValue, boolean required) throws ProtocolException {
		this.writeField(target, value, required);
		// The second name is then checked as required and becomes the current node; if it is
		// absent, the call throws after the first value has already been appended.
		this.checkField(defaultValue, true);
	}

	/**
	 * The fields are XPaths into the parsed document; a relative one starts at the field
	 * consumed last.
	 */
	private boolean hasField(String path) {
		return hasXPath(path);
	}

	private void consumeField(String path) throws ProtocolException {
		setXPath(path);
	}

	private String currentFieldValue() {
		return current.getText();
	}

	private void beginUpdate() {
		super.reset();
	}

	private void setModified(boolean modified) {
		this.dirty = modified;
	}

	private void notifyTextSet(String text) throws ProtocolException {
		loadString(text);
	}

	private int textLength(String text) {
		return text == null ? 0 : text.length();
	}

	protected boolean isYes(TextBuffer targetId) {
		// Empty text is false; otherwise the result is decided by matchesText against Yes.
		if (targetId.length() == 0)
			return false;
		return targetId.matchesText("Yes");
	}

	protected void writeText(TextBuffer target, String content) {
		target.appendValue(content);
		// Any written text marks the document dirty, so getText will rebuild.
		this.dirty = true;
	}

	protected void writeBoolean(TextBuffer target, boolean value) {
		this.writeText(target, value ? "Yes" : "No");
	}

	protected void openTag(TextBuffer target, String name, int depth, boolean underMaster) {
		this.openTag(target, name, "", depth, underMaster);
	}

	protected void openTag(TextBuffer target, String value, String activeOnly, int depth, boolean forXml) {
		// Two spaces per depth level; non-empty attribute text follows after one space, and forXml
		// adds a line break after the tag.
		for (int i = 0; i < depth; i++)
			target.append("  ");

		target.append("<" + value);

		if (this.textLength(activeOnly) > 0)
			target.append(" " + activeOnly);

		target.append(">" + (forXml ? "\r\n" : ""));
	}

	protected void closeTag(TextBuffer target, String tagName, int depth) {
		// A closing tag at depth 0 gets no trailing line break.
		closeTag(target, tagName, depth, depth > 0);
	}

	protected void closeTag(TextBuffer target, String element, int depth, boolean readOnly) {
		for (int i = 0; i < depth; i++)
			target.append("  ");

		target.append("</" + element + ">");

		if (readOnly)
			target.append("\r\n");

	}

	protected void writeElement(TextBuffer target, String elementName, TextBuffer targetId, int depth) {
		this.writeElement(target, elementName, targetId.toText(), depth);
	}

	protected void writeElement(TextBuffer target, String element, String scope, int depth) {
		this.writeElement(target, element, "", scope, depth);
	}

	protected void writeElement(TextBuffer target, String element, String attrs, String scope, int depth) {
		// The opening tag is indented to depth, while the closing tag has no indent and always
		// ends the line.
		this.openTag(target, element, attrs, depth, false);
		target.append(scope);
		this.closeTag(target, element, 0, true);
	}

	protected void writeNested(TextBuffer target, String outerElement, String innerElement, TextBuffer targetId, int indent) {
		this.writeNested(target, outerElement, innerElement, "", targetId, indent);
	}
	
	/**
	 * Example at indent 1: two spaces, <outer> and a break; four spaces, <inner>text</inner> and a
	 * break; two spaces, </outer> and a break.
	 */
	protected void writeNested(TextBuffer target, String outerElement, String innerElement, String attrs, TextBuffer targetId, int indent) {
		this.openTag(target, outerElement, indent, true);
		this.writeElement(target, innerElement, attrs, targetId.toText(), indent + 1);
		this.closeTag(target, outerElement, indent);
	}
}
