/*
 * Script element that records descriptive attributes and builds them into an Operation holding an
 * opening tag, the element's text and a closing tag. Running it does nothing beyond entering and
 * leaving the context. The constructor checks every attribute: unknown names are kept only when
 * they are in the "other" namespace, and any other unknown name fails construction.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;

public class InfoElement implements CompilableNode {
	static final OperatorDef DEFAULT_SPEC = new OperatorDef("info","rsb:info","api:info","arc:info");
	private String name = null;
	/**
	 * Built by the constructor; it can be replaced through setContent.
	 */
	private Operation content = null;

	private XmlNode element;

	public InfoElement(XmlNode element) throws ConfigurationException {
		this.element = element;
		this.name = DEFAULT_SPEC.buildKey(this.element);
		String desc = "";
		String keywords = "";
		String title = "";
		String treatAs = "list";
		String url = "";
		String properties = "";
		// -1 means no validate attribute was given; 1 and 0 record true and false.
		int validate = -1;
		String compileOptions = "";
		String connection = "";
		String restrictUser = "";
		String restrictRole = "";
		Hashtable others = new Hashtable();

		ParserFactory.createParser(element.getParent());
		Enumeration eTag = element.attributes.elements();
		while (eTag.hasMoreElements()) {
			XmlAttribute attribute = (XmlAttribute) eTag.nextElement();
			String attributeName = attribute.getName();
			String attributeValue = attribute.getValue();
			// The first three checks are case-sensitive prefix matches, so both "description" and
			// "descr" set desc. The remaining checks compare the lowercased name, and of those
			// only "prop..." is also a prefix match.
			if (attributeName.startsWith("desc")) {
				desc = attributeValue;
			} else if (attributeName.startsWith("title")) {
				title = attributeValue;
			} else if (attributeName.startsWith("url")) {
				url = attributeValue;
			} else if (attributeName.toLowerCase().equals("treatas")) {
				treatAs = attributeValue;
			} else if (attributeName.toLowerCase().equals("keywords")) {
				keywords = attributeValue;
			} else if (attributeName.toLowerCase().startsWith("prop")) {
				properties = attributeValue;
			} else if (attributeName.toLowerCase().equals("validate")) {
				// Any value other than "true", ignoring case, counts as false.
				validate = (attributeValue.toLowerCase().equals("true")) ? 1 : 0;
			} else if(attributeName.toLowerCase().equals("compileoptions")){
				compileOptions=attributeValue;
			} else if(attributeName.toLowerCase().equals("connection")){
				connection=attributeValue;
			} else if(attributeName.toLowerCase().equals("restrictuser")){
				restrictUser=attributeValue;
			} else if(attributeName.toLowerCase().equals("restrictrole")){
				restrictRole=attributeValue;
			} else {
				if (attribute.getNamespace().equals("other")) {
					// Unknown names in the "other" namespace are kept with an "other:" prefix and
					// written out as extra attributes.
					others.put("other:" + attributeName, attributeValue);
				} else {
					throw new ConfigurationException(getName(),
							"Attribute "+attributeName+" is not recognized by Info keyword.", this.element);
				}
			}
		}

		// Each append closes the previous value's quote before starting the next attribute, so the
		// tag reads <name description="..." keywords="..." and so on; the last quote is closed
		// after the loop.
		StringBuilder xml = new StringBuilder();
		// Values are escaped before being appended to the generated tag.
		xml.append("<").append(getName()).append(" description=\"").append(StringUtils3.escapeXml(desc));
		xml.append("\" keywords=\"").append(StringUtils3.escapeXml(keywords));
		xml.append("\" title=\"").append(StringUtils3.escapeXml(title));
		xml.append("\" treatas=\"").append(StringUtils3.escapeXml(treatAs));
		xml.append("\" url=\"").append(StringUtils3.escapeXml(url));
		xml.append("\" properties=\"").append(StringUtils3.escapeXml(properties));
		xml.append("\" compileoptions=\"").append(StringUtils3.escapeXml(compileOptions));
		xml.append("\" connection=\"").append(StringUtils3.escapeXml(connection));
		xml.append("\" restrictuser=\"").append(StringUtils3.escapeXml(restrictUser));
		xml.append("\" restrictrole=\"").append(StringUtils3.escapeXml(restrictRole));

		// Hashtable key order is unspecified, so the extra attributes may come out in any order.
		Enumeration e = others.keys();
		while (e.hasMoreElements()) {
			String ok = (String) e.nextElement();
			xml.append("\" ").append(ok).append("=\"").append(StringUtils3.escapeXml((String) others.get(ok)));
		}
		xml.append("\" ");

		// The validate attribute is written only when it was present on the source element.
		if (validate != -1) {
			xml.append("validate=\"").append((validate == 1) ? "true" : "false")
					.append("\" ");
		}

		xml.append(">");
		content = new Operation(getName(), StringUtils3
				.normalizePath(element.getScriptPath()));
		// Empty or missing element text is passed as null, and the closing tag is assembled from
		// "</", the name and ">".
		content.setParts(xml.toString(),
				(element.text != null && element.text.length() > 0) ? element.text
						.toString() : null, "</",
				getName(), ">");

	}

	@Override
	public void execute(RequestContext context) throws ConnectorException {
		context.setLocation(element.location);
		context.enter(this);
		// Nothing runs between enter and exit; the content is read through getContent rather than
		// produced here.
		context.exit(this);
	}

	public Operation getContent() {
		return content;
	}

	public void setContent(Operation content) {
		this.content = content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void compile(SourceBuilder visitor) throws ConnectorException {
		if (visitor instanceof CodeBuilder)
			writeSelf((CodeBuilder) visitor);
		else
			visitor.unsupported(getName());
	}

	private void writeSelf(CodeBuilder builder) throws ConnectorException {
		// The source element is emitted first, followed by a comment in place of runtime code.
		if (element != null) {
			builder.appendValue(element).newLine();
		}
		builder.comment("There is nothing to be done when Info Executes").newLine();
	}
}
