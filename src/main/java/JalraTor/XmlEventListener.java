package JalraTor;

/**
 * Interface for receiving notifications from an XML reader.
 * Events are delivered as each one is encountered.
 */
public interface XmlEventListener {


	/**
	 * Called when the parser encounters text content.
	 * 
	 * @param value the text to read.
	 */
	public void onText(String value);

	/**
	 * Called when the parser encounters a block of whitespace not
	 * appearing between two elements.
	 * 
	 * @param ws the whitespace to read.
	 */
	public void onIgnorableWhitespace(String ws);

	/**
	 * Called when the parser encounters an end tag.
	 * 
	 * @param ns prefix for the namespace
	 * @param local local name for the name value referenced
	 * @param qName fully qualified name associated with the element
	 * @param isEmpty true if the element is empty
	 */
	public void onEndElement(String ns, String local, String qName, boolean isEmpty);

	/**
	 * Called when the parser encounters a processing instruction.
	 * 
	 * @param target the name of the target.
	 */
	public void onProcessingInstruction(String target);

	/**
	 * Called when the parser encounters an error when trying to
	 * read the XML information.
	 * 
	 * @param code error code.
	 * @param message error message.
	 */
	public void onError(int code, String message);

	/**
	 * Called when attributes are encountered while parsing an 
	 * open tag.
	 * 
	 * @param qName the qualified name of the tag.
	 * @param attributes all key/value pairs describing the attributes.
	 */
	public void onAttributes(String qName, String[] attributes);

	/**
	 * Called when the parser encounters a comment.
	 * 
	 * @param text the text of the comment.
	 */
	public void onComment(String text);

	/**
	 * Called when the parser encounters a CDATA section.
	 * 
	 * @param val the text contained in the CDATA section.
	 */
	public void onCdata(String val);

	/**
	 * Called when the parser encounters an entity.
	 * 
	 * @param val the text of the entity.
	 */
	public void onEntity(String val);

	/**
	 * Called when a notation is encountered while parsing a DTD.
	 * 
	 * @param systemId the system specific ID for the notation.
	 * @param publicId the public ID for the notation.
	 */
	public void onNotation(String systemId, String publicId);

	/**
	 * Called when the parser encounters a start tag.
	 * 
	 * @param ns name of the namespace for the tag.
	 * @param local name of the tag.
	 * @param qName fully qualified name for the tag.
	 * @param isEmpty true if the tag is declared empty.
	 */
	public void onStartElement(String ns, String local, String qName, boolean isEmpty);

	/**
	 * Called when the doc type element is encountered.
	 * 
	 * @param name the name of the document type.
	 * @param publicId the public ID for the document type.
	 */
	public void onDocType(String name, String publicId);
}
