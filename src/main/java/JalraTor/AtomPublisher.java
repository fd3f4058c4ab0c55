/*
 * Keeps an Atom feed or single entry in memory as a DOM built by XmlDocument, exchanges it with a
 * server through the inherited RestClient request methods, and renders it back to XML bytes.
 * Incoming bodies pass through load and parseDocument, which rebuild feed, entries and namespaces
 * from the parsed tree. Edits mark the feed or an entry dirty, and getOutput serializes again only
 * while something is dirty. Request methods first push the stored headers, slug and content type
 * into the base client, because the overridden setters here only keep local copies. Parser
 * callbacks are forwarded to an optional ParameterWriter.
 */
package JalraTor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class AtomPublisher extends RestClient {

    /**
     * Namespace declarations written on the feed element; replaced by the parsed ones on each
     * load, and given an Atom default by ensureAtomNamespace.
     */
    private Vector namespaces = new Vector();
    private AtomFeed feed = new AtomFeed();
    private FeedEntryList entries = null;
    private FeedEntry entry = new FeedEntry();
    /**
     * Last raw response, loaded body or serialized feed; getOutput returns it unchanged while
     * nothing is dirty.
     */
    private byte[] output = EMPTY_BYTES;
	private String fileName = "";
	private String slug = "";
	private String headers = "";
	private String contentType = "";
	/**
	 * Upper bound on entries collected while parsing a feed; -1 means no bound.
	 */
	private int maxEntries = -1;
	/**
	 * Set only when the schema passed to the constructor is a ParameterWriter; every on* callback
	 * does nothing while it is null.
	 */
	private ParameterWriter writer = null;
	
    /**
     * parser holds the loaded document; responseParser is used only to read the reply of
     * createMedia and createMediaEntry.
     */
    protected XmlDocument parser = null;
    protected XmlDocument responseParser = null;
    
    /**
     * The UTF-8 byte order mark, skipped before decoding a body.
     */
    private static final byte[] BYTE_ORDER_MARK = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    /**
     * Prefix value that marks the default namespace: serialize writes it as a bare xmlns attribute
     * instead of xmlns:prefix.
     */
    private static String xmlnsName = "xmlns";
    
    public AtomPublisher(Object schema, Object owner) {
    	super(schema, owner);
    	
    	if (schema instanceof ParameterWriter) {
        	writer = (ParameterWriter) schema;
        }
    	
    	setInitialValue(0L);
    	// Both parsers must exist before reset runs, because reset reconfigures them.
    	parser = new XmlDocument(this, owner);
        responseParser = new XmlDocument(this, owner);
        // Charset used by mimeConfig when decoding response bytes and encoding error text.
        mimeConfig.setCharset("UTF-8");
        try {
        	// A ProtocolException from reset is ignored, so construction always completes.
        	reset();
        } catch(ProtocolException ex) {}
    }
    
	/**
	 * Releases the parsed documents before the base class handles the state change.
	 */
	@Override
	public void onStateChanged(boolean isNew) {
		if (parser != null)
			parser.release();
		if (parser != null)
			responseParser.release();
			
		super.onStateChanged(isNew);
	}
    
    /**
     * Discards feed, entries, current entry, output and namespaces, then resets both parsers to
     * build a DOM with Atom as the default namespace, so unprefixed XPath steps such as
     * /feed/title resolve to Atom elements.
     */
    @Override
    public void reset() throws ProtocolException {
    	feed = new AtomFeed();
    	// entries is bound to the new feed's element, so the list and the feed start out on the
    	// same tree.
    	entries = new FeedEntryList(feed.getFeed());
    	entry = new FeedEntry();
    	output = EMPTY_BYTES;
    	namespaces.clear();
    	parser.reset();
    	parser.setBuildDom(true);
    	responseParser.reset();
    	responseParser.setBuildDom(true);
    	parser.setDefaultNamespace(ATOM_NS);
    	responseParser.setDefaultNamespace(ATOM_NS);
    }
    
    /**
     * Parses the given bytes as the current document, replacing whatever was loaded.
     */
    public void setBody(byte[] body) throws ProtocolException {
    	load(ByteUtil.copy(body));
    }

    /**
     * Serializes lazily: dirty data rebuilds output, and if serializing fails the output becomes
     * the encoded error message, so the caller still receives bytes.
     */
    public byte[] getOutput() {
    	if (isDirty())
    		try {
    			serialize();
    		} catch(ProtocolException ex) {
    			output = mimeConfig.encode(ex.getMessage());
    		}
    		
    	return output;
    }
    
    /**
     * True if the feed or any item in entries reports a change.
     */
    private boolean isDirty() {
    	if (feed.dirty)
    		return true;
    	int i = 0;
    	while (i < entries.size()) {
    		if (((FeedEntry) entries.elementAt(i)).dirty)
    			return true;
    		i = i + 1;
    	}
    	return false;
    }
    
    /**
     * Sets one flag value on the feed and on every item in entries, but not on the separate entry
     * field.
     */
    private void setDirty(boolean dirty) {
    	feed.dirty = dirty;
    	int i = 0;
    	while (i < entries.size()) {
    		((FeedEntry) entries.elementAt(i)).dirty = dirty;
    		i = i + 1;
    	}
    }
    
    public Vector getNamespaces() {
    	return namespaces;
    }
    
    public AtomFeed getFeed() {
    	return feed;
    }
    
    public void setFeed(AtomFeed theFeed) {
    	feed = theFeed;
    	// Marks the new feed dirty so the next getOutput serializes it rather than returning bytes
    	// of the old document.
    	feed.dirty = true;
    }
    
	/**
	 * Only stores the value; the request methods hand it to the base client when they send.
	 */
	@Override
	public void setContentType(String value) {
		contentType = value;
	}
	
	@Override
	public String getContentType() {
		return contentType;
	}
	
	 public FeedEntryList getEntries() {
	 	return entries;
	 }
	 
	/**
	 * Stored normalized; applySlugHeader appends the Slug line to a copy each time, so repeated
	 * requests do not pile up Slug headers.
	 */
	@Override
	public void setOtherHeaders(String value) {
		headers = ByteUtil.normalizeHeaders(value);
	}
	
	@Override
	public String getOtherHeaders() {
		return headers;
	}
	
	public String getSlug() {
		return slug;
	}
	
	public void setSlug(String value) {
		slug = value;
	}
	
    public FeedEntry getEntry() {
    	return entry;
    }
    
    public void setEntry(FeedEntry theEntry) {
    	entry = theEntry;
    }
    
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String value) {
		fileName = value;
	}
	
	/**
	 * Handles the MaxEntries setting: a get returns it as text, such as "-1", and a set parses an
	 * integer; other names go to the base class.
	 */
	@Override
	protected String processConfig(PropertyReader args) throws ProtocolException {
		if (args.nameIs("MaxEntries")) {
			if (args.isGet())
				return "" + maxEntries;
				
			maxEntries = args.getIntValue();
			return "";
		} else {
			return super.processConfig(args);
		}	
	}
    
    /**
     * Appends without a duplicate check; the URI goes first to XmlAttribute2 and the prefix
     * second, as in ensureAtomNamespace.
     */
    public void addNamespace(String prefix, String ns) {
    	XmlAttribute2 attrib = new XmlAttribute2(ns, prefix);
    	namespaces.add(attrib);
    }
    
    /**
     * Sends the base delete request for the given path with the slug header, the content type and
     * an empty body.
     */
    public void postNew(String slug) {
    	applySlugHeader();
    	super.setContentType(contentType);
    	setPostData(EMPTY_BYTES);
    	delete(slug);
    }
    
    /**
     * Builds the outgoing header block from the stored headers plus a Slug line when a slug is
     * set; slug "a b" adds "Slug: a b" followed by CRLF.
     */
    private void applySlugHeader() {
    	StringBuffer theHeaders = new StringBuffer(headers);
    	if (slug.length() > 0)
    		theHeaders.append("Slug: " + slug + "\r\n");
    	super.setOtherHeaders(theHeaders.toString());
    }
	
    public String getProperty(String propName) {
        AtomAttribute attrib;
        String value;
        
        int pos;
        
		// Loads the feed element into the parser when nothing is current yet, for example after
		// setFeed without a parse.
		if (parser.current == null)
			parser.load(feed.getFeed());
		
    	// Absolute paths must lie under /feed/ or /entry/; relative paths are handed to the parser
    	// unchanged.
    	if (propName.startsWith("/") && !propName.startsWith("/feed/") && !propName.startsWith("/entry/"))
			throw new ProtocolException(501, "Invalid property name");
			
    	String prop = "";
    	String attrName = "";
    			
    	// An '@' at position 0 is not split off. Example: "/feed/link@href" splits into path
    	// "/feed/link" and attribute "href".
    	if (propName.indexOf("@") > 0) {
    		pos = propName.indexOf("@");
    		
    		// An '@' right after '[' belongs to an XPath predicate, so the attribute comes from
    		// the next '@': "/feed/link[@rel='self']@href" gives path "/feed/link[@rel='self']"
    		// and attribute "href"; with no later '@' the whole string stays the path.
    		if ("[".equals(ByteUtil.substring(propName, pos - 1, pos)))
    		{
    			if (propName.indexOf("@", pos + 1) > pos)
    			{
    				pos = propName.indexOf("@", pos +1);
    				attrName = ByteUtil.substringFrom(propName, pos + 1);
    				propName = ByteUtil.substring(propName, 0, pos);
    			}
    		} else {
	    		attrName = ByteUtil.substringFrom(propName, pos + 1);
	    		propName = ByteUtil.substring(propName, 0, pos);
	    	}
    	}
    			
		try {
			// Any XPath error is reported as the same 501 invalid-name error.
			parser.setXPath(propName);
		} catch(Exception ex) {
			throw new ProtocolException(501, "Invalid property name");
		}
		
		if (attrName.length() > 0) {
			// Searches only the attributes of the element the XPath selected.
			attrib = findAttribute(parser.attributes, attrName);
			
			if (attrib == null)
				throw new ProtocolException(501, "Invalid property name");
				
			value = attrib.getValue();
		} else {
			value = parser.getText();
		}
			
		// Returns the parser to the root so the next lookup starts there; an exception above skips
		// this step.
		parser.setXPath("/");
	
		return value;
    }
    
    /**
     * Linear search by exact, case-sensitive name; returns the first match, or null.
     */
    private AtomAttribute findAttribute(Vector attribs, String name) {
    	int i = 0;

    	while (i < attribs.size())
    	{
    		if (((AtomAttribute) attribs.elementAt(i)).getName().equals(name))
    			return (AtomAttribute) attribs.elementAt(i);
    		i = i + 1;
    	}
    	return null;
    }
    
    /**
     * Sends the base get request with slug and content type applied and keeps the raw reply as
     * output; it is parsed into the model only when a header named content-type, in any case, has
     * the value application/atom+xml, compared ignoring case.
     */
    public void createEntry(String slug) {
    	applySlugHeader();
    	super.setContentType(contentType);
    	get(slug);
    	
    	output = getResponseBytes();
    	int i = 0;
    	NamedValue headerVal;
    	while (i < responseHeaders.size())
    	{
    		headerVal = (NamedValue) responseHeaders.elementAt(i);
    		// Null header slots are skipped.
    		if (headerVal != null) {
    			if (ByteUtil.equalsIgnoreCase(headerVal.getName(), "content-type")) {
    				if (ByteUtil.equalsIgnoreCase(headerVal.getText(), "application/atom+xml")) {
    					load(getResponseBytes());
    				}
    			}
    		}
    		i = i + 1;
    	}
    }
    
    /**
     * Chooses the upload content type: an explicit contentType wins, otherwise the extension of an
     * existing file decides, and with no file name the type is application/atom+xml.
     */
    private void resolveContentType() {
    	String ext;
    	if (contentType.length() > 0)
    		super.setContentType(contentType);
    	else if (fileName.length() > 0 && new File(fileName).exists()) {
    		// 46 is the char code of '.', so "photo.JPG" gives "jpg" and image/jpg; a name without
    		// a dot uses the whole name, and an extension outside the list leaves the base content
    		// type as it was.
    		ext = fileName.substring(fileName.lastIndexOf(46)+1).toLowerCase();
    		if (ext.equals("htm"))
    			super.setContentType("text/html");
			else if (ext.equals("txt"))
    			super.setContentType("text/plain");
    		else if (ext.equals("jpg"))
    			super.setContentType("image/jpg");
    		else if (ext.equals("gif"))
    			super.setContentType("image/gif");
    		else if (ext.equals("bmp"))
    			super.setContentType("image/bmp");
    		else if (ext.equals("png"))
    			super.setContentType("image/png");
    		else if (ext.equals("exe"))
    			super.setContentType("application/stream");
		} else if (fileName.length() > 0)
			super.setContentType(contentType);
    	else
    		super.setContentType("application/atom+xml");
    }
    
	/**
	 * Posts either the named file or the serialized current entry; in the entry case the server's
	 * reply is parsed and becomes both entry and the only item of entries.
	 */
	public void createMedia(String slug) {
		applySlugHeader();
		ByteQueue temp;
		resolveContentType();
    	
    	if (fileName.length() > 0) {
			// Checked before any request, so a missing file fails with code 303 and nothing is
			// sent.
			if (!new File(fileName).exists())
				throw new ProtocolException(303, "Cannot find file \"" + fileName + "\".");
			setAttachedFile(fileName);
			setPostData(EMPTY_BYTES);
    	
    		post(slug);
    		// Clears the attachment so later requests do not send the file again.
    		setAttachedFile("");
    	} else {
    		ensureAtomNamespace();
    		// The entry gets its own copy of the namespace list, so later addNamespace calls do
    		// not change it.
    		entry.setNamespaces((Vector) namespaces.clone());
    		temp = new ByteQueue();
    		entry.writeTo(temp);
    		setPostData(temp.toBytes());
    		post(slug);
    		// Decoded with the configured charset and parsed into responseParser, leaving parser
    		// and the loaded feed untouched.
    		responseParser.parseDocument(mimeConfig.decode(getResponseBytes()));
    		// Whatever element responseParser has current after parsing is wrapped, with its
    		// parent as container and index -1.
    		entry = new FeedEntry(responseParser.current, responseParser.current.getParent(),
    							-1, responseParser.getCurrentXml());
    
    		entries.clear();
    		entries.add(new FeedEntry(responseParser.current, responseParser.current.getParent(), -1, responseParser.getCurrentXml()));
    	}
		// output holds the raw reply in both branches.
		output = getResponseBytes();
	}
	
    /**
     * Same flow as createMedia, but sent with the base put request.
     */
    public void createMediaEntry(String slug) {
    	applySlugHeader();
		ByteQueue temp;
    	resolveContentType();
    	
    	if (fileName.length() > 0) {
			if (!new File(fileName).exists())
				throw new ProtocolException(303, "Cannot find file \"" + fileName + "\".");
			setAttachedFile(fileName);
 			setPostData(EMPTY_BYTES);
    	
	    	put(slug);
	 	   	setAttachedFile("");
    	} else {
    		ensureAtomNamespace();
    		entry.setNamespaces((Vector) namespaces.clone());
    		temp = new ByteQueue();
    		entry.writeTo(temp);
    		setPostData(temp.toBytes());
    		put(slug);
    		responseParser.parseDocument(mimeConfig.decode(getResponseBytes()));
    		entry = new FeedEntry(responseParser.current, responseParser.current.getParent(),
    							-1, responseParser.getCurrentXml());
    
    		entries.clear();
    		entries.add(new FeedEntry(responseParser.current, responseParser.current.getParent(), -1, responseParser.getCurrentXml()));
    	}
		output = getResponseBytes();
    }
    
    /**
     * Writes a value into the feed by path: "/feed/title" is cut to "title", any other absolute
     * path fails with 501, and relative paths are used as given.
     */
    public void setProperty(String name, String value) {
    	if (name.startsWith("/")) {
    		if (!name.startsWith("/feed/"))
				throw new ProtocolException(501, "Invalid property name");

			name = name.substring("/feed/".length());
		}
		
    	feed.setPathValue(name, value);
    }
	
	/**
	 * Serializes unconditionally, then writes the bytes to the named file; an I/O failure becomes
	 * ProtocolException 304.
	 */
	public void writeToFile(String fileName) {
		serialize();
		try {
	   		OutputStream out = new BufferedOutputStream (new FileOutputStream(fileName));
	   		// serialize has just cleared the dirty flags, so this returns the bytes it built.
	   		byte[] data = getOutput();
	   		 		
	   		out.write(data, 0, data.length);
	   		out.close();
   		} catch(IOException eX) {
    		throw new ProtocolException(304, "Can't write to file \"" + fileName + "\".");
   		}   
	}
    
    /**
     * Parses XML text that is expected to have a feed root; unlike load it leaves output untouched
     * and has no entry-root case.
     */
    public void loadFeedString(String feedXml) {
    	FeedEntry newEntry;
    	XmlElement child;
    	
    	reset();
		setDirty(false);
		parser.loadString(feedXml);
		parser.setXPath("/");
		// Namespaces come from the document root, so serialize later writes them again on the feed
		// element.
		namespaces = parser.getNamespaces();
		parser.setXPath("/feed");
		feed.setFeed(parser.current);
    	
    	entries = new FeedEntryList(parser.current);
    	int index = 0;
    	child = parser.current.getFirstChild();

    	while (child != null)
    	{
    		// Collects entry children until maxEntries is reached.
    		if ("entry".equalsIgnoreCase(child.getName()) && 
    												(maxEntries == -1 || entries.size() < maxEntries)) {
    			newEntry = new FeedEntry(child, parser.current, index, "");
    			entries.addEntry(newEntry);
    		}
    		// index counts every child, not only entries, so it is the position among all feed
    		// children: with title, id, entry, entry the entries get 2 and 3.
    		index = index + 1;
    		child = child.getNextSibling();
    	}
      	 	
	  	// Clears flags that building the model may have set, so a fresh load does not count as
	  	// changed.
	  	setDirty(false);	
    }
    
	/**
	 * Sends the base get request with slug, headers and content type, stores the raw reply, and
	 * parses it only when it is non-empty, so an empty reply keeps the previous model.
	 */
	public void sendRequest(String slug) throws ProtocolException {
		applySlugHeader();
		super.setContentType(contentType);
		get(slug);
		output = getResponseBytes();
		
		if (output != null && output.length > 0) {
			load(output);
		}
	}
	
    /**
     * Resets the model, keeps the raw bytes as output, then decodes and parses them.
     */
    protected void load(byte[] body) throws ProtocolException {
    	reset();
    	output = body;
		// A body starting with the three BOM bytes is decoded from offset 3 with its length cut by
		// 3.
		if (ByteQueue.startsWith(body, BYTE_ORDER_MARK))
			parseDocument(mimeConfig.decodeRange(body, BYTE_ORDER_MARK.length, body.length - BYTE_ORDER_MARK.length));
		else
	    	parseDocument(mimeConfig.decode(body));
    }
    
    /**
     * Builds the model from XML text: an entry root gives a one-item list, otherwise a feed root
     * is required.
     */
    private void parseDocument(String doc) throws ProtocolException {
    	FeedEntry newEntry;
    	XmlElement child;

		setDirty(false); 
		parser.parseDocument(doc);
		
		parser.setXPath("/");
		namespaces = parser.getNamespaces();
	
		// Decides by the name of the root element.
		if (parser.getCurrentName().equals("entry")) {
			parser.setXPath("/entry");
		
	    	entries = new FeedEntryList(parser.current);
			// For a lone entry, the element is both entry and container, at index 0.
			newEntry = new FeedEntry(parser.current, parser.current,
								 0, "");
			entries.addEntry(newEntry);
		} else {
			try {
				// Any XPath failure becomes an invalid-feed error.
				parser.setXPath("/feed");
			} catch(Exception ex) {
				throw new ProtocolException("Invalid feed: feed element not found.");
			}
			feed.setFeed(parser.current);
	    	
	    	entries = new FeedEntryList(parser.current);
	    	int index = 0;
	    	child = parser.current.getFirstChild();
	    		    	
	    	while (child != null)
	    	{
	    		// At most maxEntries entries are kept; with maxEntries 2 a third entry is skipped
	    		// while index still advances.
	    		if ("entry".equalsIgnoreCase(child.getName()) &&
	    													(maxEntries == -1 || entries.size() < maxEntries)) {
	    			newEntry = new FeedEntry(child, parser.current, index, "");
	    			entries.addEntry(newEntry);
	    		}
	    		index = index + 1;
	    		child = child.getNextSibling();
	    	}
		}
		// With no dirty flags, getOutput returns the loaded bytes as they arrived instead of
		// serializing again.
		setDirty(false);
    }
    
    /**
     * Adds the Atom URI as default namespace unless some declaration already uses the Atom URI or
     * the default prefix, so this step never adds a second default declaration.
     */
    private void ensureAtomNamespace() {
    	int i = 0;
    	String val;
    	while (i < namespaces.size())
    	{
    		XmlAttribute2 attrib = (XmlAttribute2) namespaces.get(i);
    		
    		val = attrib.getUri();
    		if (ATOM_NS.equals(val) || xmlnsName.equals(attrib.getPrefix()))
    			return;
    		i = i + 1;
    	}
    	XmlAttribute2 attrib2 = new XmlAttribute2(ATOM_NS, xmlnsName);
    	namespaces.add(attrib2);
    }
  
    /**
     * Writes an XML declaration, a feed start tag carrying each namespace, the content from
     * AtomFeed.writeTo and the closing tag, then stores the bytes and clears the dirty flags.
     */
    private void serialize() throws ProtocolException {
    	ByteQueue w = new ByteQueue();
    	String attribName;
	
		w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<feed");
    	
    	ensureAtomNamespace();
    	
    	int i = 0;
    	
    	while (i < namespaces.size()) {
    		XmlAttribute2 attrib = (XmlAttribute2) namespaces.get(i);
    		
    		// Prefix "xmlns" gives xmlns="uri"; prefix "media" gives xmlns:media="uri".
    		w.append(" xmlns");
    		attribName = attrib.getPrefix();
    		if (!attribName.equals(xmlnsName)) {
    			w.append(":");
				w.append(attribName);
			}
			
			w.append("=\"");
			w.append(attrib.getUri());
			w.append("\"");
			
			i = i + 1;
		}
		
   		w.append(">");
   		
   		feed.writeTo(w);
   		
		w.append("\r\n</feed>");
	
    	output = w.toBytes();
    	
    	setDirty(false);
    }
    

 	/**
 	 * Each callback below forwards to writer when one was supplied and otherwise does nothing.
 	 */
 	@Override
 	public void onStringAt(int i, String value) {
		if (writer != null)
			writer.writeStringAt(i, value);
	}
		
	/**
	 * tableName is not passed on to writer.
	 */
	@Override
	public void onIndexedString(String keyColumn, int rows, String keyValue, String tableName) {
		if (writer != null)
			writer.writeIndexedString(keyColumn, rows, keyValue);
	}
	
	@Override
	public void onNamedStringAt(int index, String text) {
		// The base class handles this callback first; writer is told afterwards.
		super.onNamedStringAt(index, text);
		if (writer != null)
			writer.writeNamedStringAt(index, text);
	}

	@Override
	public void onIntValue(int head) {
		if (writer != null)
			writer.writeIntValue(head);
	}
	
 	/**
 	 * Also passes the value of binding i at startPos along with the buffer.
 	 */
 	@Override
 	public void onLongBlob(int i, long startPos, byte[] buff) {
		if (writer != null)
			writer.writeLongBlob(i, startPos, bindings[i].valueAt(startPos), buff);
	}
	
	@Override
	public void onNullAt(int i) {
		if (writer != null)
			writer.writeNullAt(i);
	}
	
 	/**
 	 * Errors reach writer as typed strings.
 	 */
 	@Override
 	public void onError(int i, String rtrnVal) {
		if (writer != null)
			writer.writeTypedStringAt(i, rtrnVal);
	}
	
	@Override
	public void onStringByName(String propName, String value) {
		if (writer != null)
			writer.writeStringByName(propName, value);
	}
	
	@Override
	public void onFlags(String propName, boolean[] values) {
		if (writer != null)
			writer.writeFlags(propName, values);
	}
	
	@Override
	public void onColumnDetails(String column, String name, String displaySize, String scale, String userDefined, boolean aRaw) {
		if (writer != null)
			writer.writeColumnDetails(column, name, displaySize, scale, userDefined, aRaw);
	}
	
	@Override
	public void onNamedIndexed(String columnName, int index, String value) {
		if (writer != null)
			writer.writeNamedIndexed(columnName, index, value);
	}
	
	@Override
	public void onPairAt(int columnIndex, String key, String value) {
		if (writer != null)
			writer.writePairAt(columnIndex, key, value);
	}
}
