/*
 * Builds an RSS 2.0 feed in a string buffer and streams it out in pieces. The first call to
 * writeItem, writeFooter or writeError emits the header once, guarded by io: the XML declaration,
 * the rss element with its namespace declarations, the channel start, list info, the operation's
 * XML and the context row. Each call then appends its own part, and flushOutput sends the buffer
 * on and starts a new one. beginOperation must run before the header is written for its operation
 * to appear in it.
 */
package JalraTor;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class RssWriter implements ResponseWriter { 

	public static final int ERROR_CODE = 501;
	public static final String GENERATOR_NAME = "FeedHub - http://www.feedhub.example";
	public static final String CONTENT_TYPE = "application/xml";
	
	private boolean io = false;
	public RowKey context = null;
	public OutputStream output = null;

	private StringBuffer res = new StringBuffer();

	private Operation operation = null;

	private XmlNamespaceDeclaration n = new XmlNamespaceDeclaration();
	/**
	 * Maps each declared prefix to its xmlns declaration text, so a context prefix already present
	 * is not declared twice; it is also handed to RowWriter and attributesOf.
	 */
	private Hashtable namespaces = new Hashtable();

	/**
	 * Emits an ls:sort for each prefix:local name whose prefix the row maps to a URI and skips the
	 * rest, so dc:title with dc bound gives label title. A null row writes nothing, so headers
	 * built from writeFooter and writeError carry no list info.
	 */
	private void writeListInfo(RowKey key) {
		if (key == null)
			return;
		res.append("<ls:treatAs>list</ls:treatAs>\n");
		res.append("<ls:listinfo>\n");
		
		Vector names = key.getNames("*");
		for (int ix = 0; ix < names.size(); ix++){
			String name = (String) names.elementAt(ix);
			int colon = name.indexOf(':');
			if (colon == -1)
				continue;
			
			String uri = key.namespaceOf(name.substring(0, colon));
			if (uri == null)
				continue;
			String elemName = name.substring(colon + 1);
			res.append("<ls:sort ns=\"" + uri + "\" label=\"" + elemName + "\" RSBCXMLElement=\"" + elemName +"\"/>\n");
		}

		res.append("</ls:listinfo>\n");
	}
	
	private void writeHeader(RequestContext request, RowKey namespaceRow) throws ConnectorException {
		this.io = true;

		//add the xml declaration
		res.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		//add the rss tags
		res.append("<rss version=\"2.0\" ");
		res.append("xmlns:rsb=\"http://www.feedhub.example/ns?RsbOps/v2/\" ");
		res.append("xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005\" ");
		res.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
		namespaces.put("rsb", "xmlns:rsb=\"http://www.feedhub.example/ns?RsbOps/v2/\"");
		res.append("xmlns:x=\"http://www.feedhub.example/ns?RsbOps/v2/anonymous/\" ");
		namespaces.put("x", "xmlns:x=\"http://www.feedhub.example/ns?RsbOps/v2/anonymous/\"");
		namespaces.put("ls", "xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005\"");
		namespaces.put("dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");

		//take the context row from the request if none is set yet
		if (request != null && this.context == null)
			this.context = request.getRow();
		
		// Every attribute from getAttributes is declared as a prefix-to-URI namespace on the rss
		// element unless its prefix is already in namespaces.
		if (this.context != null){
			this.context.putAttribute("rss:generator", StringUtils3.escape(GENERATOR_NAME));
			HashMap prefixes = this.context.getAttributes();
			Enumeration names = StringUtils3.keys(prefixes);
			while (names.hasMoreElements()){
				String name = (String) names.nextElement();
				String uri = (String) prefixes.get(name);
				n.declareNamespace(name, uri);
				if (this.namespaces.get(name) == null){
					this.namespaces.put(name, n.declaration);
					res.append(" " + n.declaration);
				}
			}

			res.append(StringUtils3.attributesOf(this.context, this.namespaces, false));
		}

		if (namespaceRow != null){
			res.append(StringUtils3.attributesOf(namespaceRow, namespaces, false));
		}
		res.append(">");

		//add the channel tag
		res.append("<channel>\n");

		//add the list info and any other context or row values
		if (context != null && context.findAttribute("rss:treatas", false) != null){
			if (context.getAttribute("rss:treatas", false).equals("list"))
				writeListInfo(namespaceRow);
			context.removeAttribute("rss:treatas", (String) null);
		}
		else
			writeListInfo(namespaceRow);

		if (this.operation != null){
			res.append(operation.toXml());
		}

		if (this.context != null){
			RowWriter writer = new RowWriter(this.namespaces, true, this.context);
			writer.declareNamespaces = false;
			res.append(writer.render());
		}
		else{
			res.append("<generator>" + StringUtils3.escape(GENERATOR_NAME) + "</generator>");
		}
	}

	/**
	 * Writes the header first if needed, then the rendered row, and flushes at once so output goes
	 * out row by row.
	 */
	public void writeItem(RequestContext request, RowKey row) throws ConnectorException {
		if (!this.io){
			writeHeader(request, row);
			this.io = true;
		}
		RowWriter writer = new RowWriter(this.namespaces, false, row);

		if (request != null && !request.runtime.prettyPrint){
			writer.declareNamespaces = false;
		}
		res.append(writer.render());

		flushOutput(request);
	}

	/**
	 * With nothing written yet this still produces a header plus the closing tags, an empty but
	 * complete feed.
	 */
	public void writeFooter(RequestContext request) throws ConnectorException {
		if (!this.io){
			writeHeader(request, null);
			this.io = true;
		}

		res.append("</channel>\n");
		res.append("</rss>\n");

		flushOutput(request);
	}

	/**
	 * Writes to output, else to the request's responseStream; the buffer is replaced after any
	 * attempt that does not throw, whether a stream was found or not, and failures are wrapped in
	 * a ConnectorException.
	 */
	private void flushOutput(RequestContext request) throws ConnectorException {
		try{
			OutputStream outputStream = this.output;
			byte [] output = StringUtils3.toBytes(res.toString());

			if (outputStream == null && request != null && request.responseStream != null)
				outputStream = request.responseStream;

			if (outputStream != null) {
				outputStream.write(output);
				outputStream.flush();
			}

			res = new StringBuffer();
		}
		catch(Exception x){
			throw new ConnectorException("rsb:rss_repsonse", "Unable to write RSS to the response." +
																											 "The write failed because of the following error." + DataException.messageOf(x));
		}
	}

	public void writeError(RequestContext request, ConnectorException ex) throws ConnectorException {
		// Concatenation turns a null message into the text null.
		String msg = ex.getMessage() + "";

		// Only before the header exists can the error go into the context row's rss:title and
		// rss:description, so it shows at channel level; later errors just append ecode and
		// emessage.
		if (!this.io){
			int log = 0;
			LogSession t = CurrentContext.getContext();
			if (t != null && log != 0)
				try { t.getLogger().log(ERROR_CODE, msg); }	catch(Exception exx) { }
			
			// With a null request and no context set, there is no context row, so the title and
			// description are not set.
			if (request != null && this.context == null)
				this.context = request.getRow();
			if (this.context != null){
				this.context.setAttribute("rss:title", "Error: " + msg);
				this.context.setAttribute("rss:description", "Error Code: " + ex.getCode() + " -- Error Description: " + msg);
			}

			writeHeader(request, null);
			this.io = true;
		}
		res.append("<rsb:ecode>" + StringUtils3.escape(ex.getCode()) + "</rsb:ecode>");
		res.append("<rsb:emessage>" + StringUtils3.escape(msg) + "</rsb:emessage>");

		flushOutput(request);
	}

	/**
	 * request must not be null. The operation comes from the element on top of the runtime stack,
	 * else from runtime.operations under the context row's _opname attribute.
	 */
	public void beginOperation(RequestContext request) throws ConnectorException {
		if (this.context == null)
			this.context = request.getRow();

		if (request.runtime.elements.size() > 0){
			ElementKind element = (ElementKind) request.runtime.elements.peek();
			if (element != null)
				this.operation = element.getOperation();
		}
		else {
			String name = this.context.getAttribute("_opname", false);
			if (name != null)
				this.operation = (Operation) request.runtime.operations.get(name);
		}
	}
}
