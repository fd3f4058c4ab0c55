/*
 * Parses OPML text into callbacks. parse resets the shared XML parser to build a validated DOM,
 * loads the content and checks that the root is opml. It passes each head child's name and text to
 * handleMeta, then walks body outlines depth first through readOutline, calling handleOutline for
 * each with its nesting level. Navigation uses relative XPath moves on the one parser, so each
 * step down with setXPath is matched by "..". Callbacks go to the OpmlHandler given at
 * construction, and subclasses may override the two handle methods.
 */
package JalraTor;

import java.util.Vector;

public class OpmlReader extends TimedSession {
	private XmlResponseParser parser = null;
	private OpmlHandler handler = null;
	
	public OpmlReader(Object handler, Object logger){
		super(logger);
		// Any other handler type leaves handler null, so callbacks are then dropped without error.
		if (handler instanceof OpmlHandler) this.handler = (OpmlHandler) handler;
		parser = new XmlResponseParser(null, logger);
	}
	
	@Override
	public void onStateChanged(boolean newState){
		// A state change resets the parser, discarding any loaded document before the base class
		// handles the change.
		if (parser != null) parser.reset();
		super.onStateChanged(newState);
	}
	
	public void parse(String content) throws ProtocolException{ 	
		prepare();
		
		parser.setBuildDom(true);
		parser.loadString(content);
		readDocument();
	}

	/**
	 * Moves the parser's current position to name, so later relative navigation starts from there.
	 */
	public String getValue(String name) throws ProtocolException {
		parser.setXPath(name);
		return parser.getText();
	}
	
	public void begin() throws ProtocolException {
		prepare();
	}
	
	private void prepare() throws ProtocolException {
		parser.reset();		
		parser.setBuildDom(true);
		parser.setValidating(true);
	}
	
	private void readDocument() throws ProtocolException {
		// OPML <childs>
		parser.setXPath("/");
		if (!isElement("opml")) throw new ProtocolException(800, "Missing OPML root element.");
		
		// OPML <head><childs>
		if (parser.hasXPath("head")){
			parser.setXPath("head");
			Vector children = parser.getChildren(); 
			for (int i = 0; i < children.size(); i++){
				XmlElement element = (XmlElement) children.get(i);
				handleMeta(element.getName(), element.getText());
			}
			parser.setXPath("..");
		}
		
		// OPML  <body><childs>
		if (parser.hasXPath("body")){	
			parser.setXPath("body");
			// XPath child indexes are 1-based; the child count is re-read each pass, after ".."
			// has returned the position to body.
			for (int i = 1; i <= parser.getChildren().size(); i++){
				parser.setXPath("[" + i + "]");
				if (isElement("outline")) {
					// <outline><childs>
					readOutline(0);
				}
				
				// back to <body>
				parser.setXPath("..");
			}
			
			// </body><childs>
			parser.setXPath("..");
		}
	}
	
	private void readOutline(int level) throws ProtocolException {
		StringBuffer other = new StringBuffer();
		String text = "", type = "", title = "", url = "", xmlUrl = "", htmlUrl = "", created = "", description = "";

		// Reads the attributes of the current outline element. Recognised names fill the matching
		// parameters and any left unset stay "". Other names are comma-joined, so attributes a and
		// b give "a,b".
		int attribCount = parser.attributes.size();
		for (int i = 0 ; i < attribCount; i++){
			AtomAttribute attrib = (AtomAttribute) parser.attributes.elementAt(i);
			if (attrib.getName().equals("text")){
				text = attrib.getValue();
			} else if (attrib.getName().equals("type")){
				type = attrib.getValue();
			} else if (attrib.getName().equals("title")){
				title = attrib.getValue();
			} else if (attrib.getName().equals("url")){
				url = attrib.getValue();
			} else if (attrib.getName().equals("xmlUrl")){
				xmlUrl = attrib.getValue();
			} else if (attrib.getName().equals("htmlUrl")){
				htmlUrl = attrib.getValue();
			} else if (attrib.getName().equals("created")){
				created = attrib.getValue();
			} else if (attrib.getName().equals("description")){
				description = attrib.getValue();
			} else {
				if (other.length() > 0) other.append(",");
				other.append(attrib.getName());		
			}
		}
		
		// The outline is reported before its children, giving pre-order callbacks; outlines
		// directly under body are level 0.
		handleOutline(level, text, type, title, url, xmlUrl, htmlUrl, created, description, other.toString());
	
		// <outline><childs>
		for (int i = 1; i <= parser.getChildren().size(); i++){
			// <outline1>
			parser.setXPath("[" + i + "]");
			
			if (isElement("outline")) {
				// <outline2><childs>
				readOutline(level + 1);
			}

			// </outline1><childs>
			parser.setXPath("..");
		}
	}
	
	/**
	 * Compares the current node's name exactly, including case.
	 */
	private boolean isElement(String name) throws ProtocolException{
		return (parser.getCurrentName().equals(name));
	}

	protected void handleMeta(String element, String text){
		if (handler != null) handler.onHeadElement(element, text);
	}

	protected void handleOutline(int level, String text, String type, String title, String url, String xmlUrl, String htmlUrl, String created, String description, String others){
		if (handler != null) handler.onOutline(level, text, type, title, url, xmlUrl, htmlUrl, created, description, others);
	}
}
