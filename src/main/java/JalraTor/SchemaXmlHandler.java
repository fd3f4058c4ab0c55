/*
 * Turns schema XML into SchemaElement trees and registers them with a SymbolTable. startElement
 * opens data, composite and top-level segment elements, copying their attributes into a new
 * current element. endElement closes them: named data and composite elements are registered as
 * definitions, unnamed ones are attached to the enclosing element, and finished segments go to
 * addSegment. A stack of node-type codes (0 base, 1 data, 2 composite, 3 segment) and a stack of
 * saved parents track nesting, and parse resets both before each document.
 */
package JalraTor;

import java.util.Vector;

class SchemaXmlHandler extends XmlDocument {
	private SymbolTable handler;
	private Vector nodeTypes = new Vector();
	private SchemaElement current = null;
	private  SchemaElement parent = null;
	private Vector parents = new Vector();

	/**
	 * Returns null on an empty stack, which is the parent of a top-level element.
	 */
	private SchemaElement popParent() {
		if (parents.size() == 0)
			return null;

		return (SchemaElement)parents.remove(parents.size() -1);
	}

	public SchemaXmlHandler(SymbolTable handler) {
		super(null, new Object());

		this.handler = handler;
		current = null;
		parent = null;
	}

	public void parse(String xmlDocument) {
		nodeTypes.clear();
		// The base code 0 lets startElement accept a segment only when it is not nested inside
		// another opened element.
		pushNodeType(0);

		current = null;
		parent = null;
		parents.clear();

		reset();
		setValidating(false);

		parseDocument(xmlDocument);
	}

	/**
	 * Returns 0 on an empty stack, the same value as the base level.
	 */
	public int peekNodeType() {
		if (nodeTypes.size() == 0)
			return 0;

		return ((Integer)nodeTypes.get(nodeTypes.size() -1)).intValue();
	}

	public void pushNodeType(int type) {
		nodeTypes.add(new Integer(type));
	}

	public void popNodeType() {
		if (nodeTypes.size() > 0)
			nodeTypes.setSize(nodeTypes.size() -1);
	}

	/**
	 * Unknown attribute names are ignored, and numeric ones go through EdiUtils.parseInt.
	 */
	private void applyAttributes() {
		for (int i =0; i < attributes.size(); i++) {
			AtomAttribute attr = (AtomAttribute)attributes.get(i);

			if (attr.nameEquals("name"))
				current.setName(attr.getValue());
			else if (attr.nameEquals("info"))
				current.setInfo(attr.getValue());
			else if (attr.nameEquals("type"))
				current.setType(attr.getValue());
			else if (attr.nameEquals("minLength"))
				current.setMinLength(EdiUtils.parseInt(attr.getValue()));
			else if (attr.nameEquals("maxLength"))
				current.setMaxLength(EdiUtils.parseInt(attr.getValue()));
			else if (attr.nameEquals("ref"))
				current.setRef(attr.getValue());
			else if (attr.nameEquals("nodeName"))
				current.setNodeName(attr.getValue());
			else if (attr.nameEquals("mergedEntries"))
				current.setMergedEntries(EdiUtils.parseInt(attr.getValue()));
			else if (attr.nameEquals("minOccurs"))
				current.setMinOccurs(EdiUtils.parseInt(attr.getValue()));
			else if (attr.nameEquals("maxOccurs")) {
				String val = attr.getValue();

				// "unbounded" is stored as -1
				if (val.equalsIgnoreCase("unbounded"))
					current.setMaxOccurs(-1);
				else
					current.setMaxOccurs(EdiUtils.parseInt(val));
			}
		}
	}

	@Override
	public void startElement(String url, String tag, String localTag, boolean namespaceAware) {
		int type = peekNodeType();
		String element = EdiUtils.localName(tag);

		if (element.equals("data")) {
			// Saves the grandparent so endElement can restore it; for example, in segment >
			// composite > data, opening data leaves the stack as [null, segment] and makes the
			// composite the parent.
			parents.add(parent);
			parent = current;
			current = new SchemaElement();
			pushNodeType(1);

			applyAttributes();
		} 
		else if (element.equals("composite")) {
			parents.add(parent);
			parent = current;
			current = new SchemaElement();
			pushNodeType(2);

			applyAttributes();
		} 
		else if (element.equals("segment") && type == 0) {
			// A segment starts a fresh tree, discarding any saved parents.
			parent = null;
			parents.clear();
			current = new SchemaElement();
			pushNodeType(3);

			applyAttributes();
		}
	}

	@Override
	public void endElement(String url, String tag, String localTag, boolean namespaceAware) {
		String element = EdiUtils.localName(localTag);

		if (element.equals("data")) {
			if (current != null) {
				// A name marks a reusable definition, while an unnamed element becomes a child of
				// the element enclosing it.
				if (!StringUtils3.isNullOrEmpty(current.getName()))
					handler.addDefinition(current);
				else 
					parent.addChild(current);

				// Earlier parents are kept on a stack, so the next level up is restored.
				current = parent;
				parent = popParent();
				popNodeType();
			}
		}
		else if (element.equals("composite")) {
			if (current != null) {
				if (!StringUtils3.isNullOrEmpty(current.getName()))
					handler.addDefinition(current);
				else
					parent.addChild(current);
	
				current = parent;
				parent = popParent();
				popNodeType();
			}
		}
		else if (element.equals("segment")) {
			// Ending a segment pops its type code and clears current and parent so the next
			// segment starts empty.
			handler.addSegment(current);
			popNodeType();

			parent = null;
			current = null;
		}
	}
}
