/*
 * Output accumulates in one StringBuffer, and flushBuffer sends it after each item, error and the
 * footer, so the feed streams out piece by piece. The feed start tag is written once, lazily, by
 * whichever of writeItem, writeError or writeFooter runs first. beginOperation, called before
 * that, supplies the feed row and the operation the header shows. The namespaces table built for
 * the header is read by every RowWriter, and only writeFooter closes the feed.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes operation results and errors to the response as an ATOM feed.
 */
public class AtomFeedWriter2 implements ResponseWriter {
	public static final String ATOM_CONTENT_TYPE = "application/atom+xml";
	public static final int HTTP_NOT_IMPLEMENTED = 501;
	public static final String GENERATOR_NAME = "Vendor - http://www.vendor.example";

	/**
	 * flushBuffer swaps in a fresh buffer after writing, and also when no stream is available, in
	 * which case the text is dropped.
	 */
	private StringBuffer buffer = new StringBuffer();
	private boolean headerWritten = false;
	private RowKey feed = null;
	public java.io.OutputStream outputStream = null;
	public boolean autoFlush = true;
	private XmlNamespaceDeclaration namespaceWriter = new XmlNamespaceDeclaration();
	/**
	 * Maps each prefix to its full declaration text; a prefix found here is never declared again,
	 * which keeps duplicate attributes off the root tag.
	 */
	private Hashtable namespaces = new Hashtable();
	private Operation currentOperation = null;
	/**
	 * Every xmlns attribute must be appended before the start tag is closed, in this order: the
	 * fixed rsb, dc and x prefixes, the feed row's map entries, prefixes in the feed row's names,
	 * then those of namespacesElement. Only then come the operation XML and either the feed row or
	 * a default generator.
	 */
	private void writeHeader(RequestContext operationData, RowKey namespacesElement) throws ConnectorException {

		this.headerWritten = true;
		this.buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		//<feed>
		this.buffer.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");
		this.buffer.append("xmlns:rsb=\"http://www.vendor.example/ns?RsbOps/v2/\" ");
		this.buffer.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
		this.namespaces.put("rsb", "xmlns:rsb=\"http://www.vendor.example/ns?RsbOps/v2/\"");

		this.buffer.append("xmlns:x=\"http://www.vendor.example/ns?RsbOps/v2/anonymous/\" ");
		this.namespaces.put("x", "xmlns:x=\"http://www.vendor.example/ns?RsbOps/v2/anonymous/\"");

		this.namespaces.put("dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");

		if (operationData != null && this.feed == null) {
			this.feed = operationData.getRow();
		}


		if (this.feed != null) {
			this.feed.put("rss:generator", StringUtils3.escapeXml(AtomFeedWriter2.GENERATOR_NAME));

			// explicit namespaces
			HashMap map = this.feed.asMap();

			// Each map entry is read as prefix to URI; namespaceWriter.declaration holds the text
			// from the last declareNamespace call, and it is appended only for prefixes not yet in
			// the table.
			for(Enumeration e = StringUtils3.keys(map); e.hasMoreElements();) {
				String prefix = (String)e.nextElement();
				String uri = (String)map.get(prefix);
				this.namespaceWriter.declareNamespace(prefix, uri);
				if (this.namespaces.get(prefix) == null) {
					this.namespaces.put(prefix, this.namespaceWriter.declaration);
					this.buffer.append(" " + this.namespaceWriter.declaration);
				}
			}

			this.declareNamespaces(this.feed);
		}
		
		if (namespacesElement != null) {
			// For writeItem this is the first item row, so its prefixes are declared on the root
			// and stay in scope for later rows.
			this.declareNamespaces(namespacesElement);
		}

		this.buffer.append(">");

		// operation
		if (this.currentOperation != null) {
			this.buffer.append(this.currentOperation.toXml());
		}

		if (this.feed != null) {
			RowWriter rowWriter = new RowWriter(this.namespaces, true, this.feed);
			rowWriter.complete = true;
			rowWriter.indented = false;
			this.buffer.append(rowWriter.render());
		} else {
			this.buffer.append("<generator uri=\"http://www.vendor.example\" version=\"v2\">" + StringUtils3.escapeXml(AtomFeedWriter2.GENERATOR_NAME) + "</generator>");
		}

	}

	/**
	 * Splits each name at its first colon, so "a:b" gives prefix "a". The rss prefix and prefixes
	 * already in the table are skipped, and a prefix whose URI the row cannot resolve is bound to
	 * the same URI as x.
	 */
	private void declareNamespaces(RowKey namespacesElement) {
		Vector namespaceNames = namespacesElement.listNames(null, false);
		for(int i = 0; i < namespaceNames.size(); i++) {
			String fqName = (String)namespaceNames.elementAt(i);
			int delim = 0;
			if ((delim = fqName.indexOf(':')) != -1) {
				String prefix = fqName.substring(0, delim);
				if (!prefix.equals("rss") && this.namespaces.get(prefix) == null) {
					String uri = namespacesElement.getUri(prefix);
					if (uri != null) {
						this.namespaceWriter.declareNamespace(prefix, uri);
						this.namespaces.put(prefix, this.namespaceWriter.declaration);
						this.buffer.append(" " + this.namespaceWriter.declaration);
					} else {
						this.namespaces.put(prefix, "xmlns:" + prefix + "=\"" + "http://www.vendor.example/ns?RsbOps/v2/anonymous/" + "\"");
						this.buffer.append(" " + "xmlns:" + prefix + "=\"" + "http://www.vendor.example/ns?RsbOps/v2/anonymous/" + "\"");
					}
				}
			} else {
				// Names without a prefix need the x namespace declaration
				if (this.namespaces.get("x") == null) {
					this.namespaces.put("x", "xmlns:x=\"http://www.vendor.example/ns?RsbOps/v2/anonymous/\"");
					this.buffer.append(" xmlns:x=\"http://www.vendor.example/ns?RsbOps/v2/anonymous/\"");
				}
			}
		}
	}

	@Override
	public void writeItem(RequestContext operationData, RowKey row) throws ConnectorException {
		if (!this.headerWritten) {
			this.writeHeader(operationData, row);
			this.headerWritten = true;
		}
		RowWriter rowWriter = new RowWriter(this.namespaces, false, row);
		rowWriter.complete = true;
		this.buffer.append(rowWriter.render());
		this.flushBuffer(operationData);
	}

	/**
	 * Writing the header here lets a run with no items still produce a complete feed element.
	 */
	@Override
	public void writeFooter(RequestContext operationData) throws ConnectorException {
		if (!this.headerWritten) {
			this.writeHeader(operationData, null);
			this.headerWritten = true;
		}

		this.buffer.append("</feed>\n");
		this.flushBuffer(operationData);
	}

	/**
	 * Uses outputStream, or else the request's responseStream, so operationData is read only when
	 * outputStream is null. Any failure, including the byte conversion, becomes a
	 * ConnectorException and leaves the buffer unchanged.
	 */
	private void flushBuffer(RequestContext operationData) throws ConnectorException {

			try {
				java.io.OutputStream os = null;
				os = this.outputStream;
				byte[] data = StringUtils3.toBytes(this.buffer.toString());
				if (os == null  && operationData.responseStream != null)
					os = operationData.responseStream;
				if (os != null) {
					os.write(data);
					os.flush();
				}
				this.buffer = new StringBuffer();
			} catch (Exception wtfEx) {
				throw new ConnectorException("rsb:atom_repsonse", "Unable to write an ATOM feed to the response stream." + "The write failed because of the following error." + DataException.messageOf(wtfEx));
			}
	}
	@Override
	public void writeError(RequestContext operationData, ConnectorException xte) throws ConnectorException {
		String emessage = "" + xte.getMessage();
		if (!this.headerWritten) {
			boolean logRepairedErrorCode = false;
			LogSession imc = CurrentContext.getContext();
			if (imc != null) {
				if (logRepairedErrorCode) {
					try {
						imc.getLogger().log(AtomFeedWriter2.HTTP_NOT_IMPLEMENTED, emessage);
					} catch (Exception nope) {
					}
				}
			}

			if (operationData != null && this.feed == null) {
				this.feed = operationData.getRow();
			}

			// Before the header exists, the error text goes into the feed row's title and
			// description so the header renders it.
			if (this.feed != null) {
				this.feed.set("rss:title", "Error code: " + xte.getMessage() );
				this.feed.set("rss:description", "Error : " + xte.getMessage() );
			}

			this.writeHeader(operationData, null);
			this.headerWritten = true;
		}

		// These land inside the open feed element; the closing tag still comes only from
		// writeFooter.
		this.buffer.append("<rsb:ecode>" + StringUtils3.escapeXml(xte.getCode()) + "</rsb:ecode>");
		this.buffer.append("<rsb:emessage>" + StringUtils3.escapeXml(emessage) + "</rsb:emessage>");

		this.flushBuffer(operationData);
	}

	/**
	 * Must run before the header for the operation to appear. The top of the runtime element stack
	 * wins; otherwise the feed row's _opname value is looked up in the runtime operations map, so
	 * getRow must then return a row.
	 */
	@Override
	public void beginOperation(RequestContext operationData) throws ConnectorException {

		if (this.feed == null) {
			this.feed = operationData.getRow();
		}

		if (operationData.runtime.elements.size() > 0) {
			ElementKind el = (ElementKind)operationData.runtime.elements.peek();
			if (el != null)
				this.currentOperation = el.getOperation();
		} else {
			String opname = this.feed.getValue("_opname", false);
			if (opname != null) {
				this.currentOperation = (Operation)operationData.runtime.operations.get(opname);
			}
		}

	}

}
