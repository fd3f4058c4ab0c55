package JalraTor;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a message schema in the XML .config layout: Format names the standard, Message the
 * message type, Group elements are loops of Segment references, and the Segment, Composite and
 * Data definitions stand in the file itself or in the files that its Include elements name,
 * relative to it.
 */
class ConfigSchemaParser extends ElementBase {

	private Hashtable segments = new Hashtable();
	private Hashtable composites = new Hashtable();
	private Hashtable dataElements = new Hashtable();
	private Hashtable included = new Hashtable();
	private Hashtable segmentIndexes = new Hashtable();

	public DataModel parse(String schemaLocation) throws ProtocolException {
		File file = new File(schemaLocation);
		Element root = read(file);
		collectDefinitions(root, file.getParentFile());

		DataModel model = new DataModel();
		Element format = firstChild(root, "Format");
		model.setSpecName(format == null ? "" : format.getAttribute("standard"));
		model.setVersion(format == null ? "" : format.getAttribute("version"));
		Element message = firstChild(root, "Message");
		Element type = (message == null) ? null : firstChild(message, "MessageType");
		model.setDocType(type == null ? "" : type.getTextContent().trim());
		model.setName(model.getDocType() + "_" + model.getVersion() + "_" + model.getSpecName());

		Element group = firstChild(root, "Group");
		if (group == null)
			throw new ProtocolException(1044, "No message structure (Group) in " + schemaLocation + ".");
		// The outermost group is the message itself; its members hang directly under the model.
		addMembers(model, group);
		return model;
	}

	private Element read(File file) throws ProtocolException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);
			return doc.getDocumentElement();
		} catch (Exception ex) {
			throw new ProtocolException(ex, 1044, "Cannot read schema " + file.getPath() + ": " + ex.getMessage());
		}
	}

	private void collectDefinitions(Element element, File folder) throws ProtocolException {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element child = (Element) n;
			String tag = localName(child);
			String name = child.getAttribute("name");
			if (tag.equals("Include")) {
				File include = new File(folder, child.getAttribute("href"));
				String key = include.getAbsolutePath();
				if (included.put(key, key) == null)
					collectDefinitions(read(include), include.getParentFile());
			} else if (tag.equals("Segment") && name.length() > 0) {
				segments.put(name, child);
			} else if (tag.equals("Composite") && name.length() > 0) {
				composites.put(name, child);
			} else if (tag.equals("Data") && name.length() > 0) {
				dataElements.put(name, child);
			} else if (!tag.equals("Group")) {
				collectDefinitions(child, folder);
			}
		}
	}

	private void addMembers(SchemaNode2 parent, Element group) throws ProtocolException {
		for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element child = (Element) n;
			String tag = localName(child);
			if (tag.equals("Group")) {
				LoopSegment loop = new LoopSegment();
				loop.setName(child.getAttribute("name"));
				loop.setMinOccurs(minOccurs(child));
				loop.setMaxOccurs(maxOccurs(child));
				parent.addChild(loop);
				addMembers(loop, child);
			} else if (tag.equals("Segment")) {
				parent.addChild(buildSegment(child));
			}
		}
	}

	private Segment2 buildSegment(Element reference) throws ProtocolException {
		String name = reference.getAttribute("ref");
		if (name.length() == 0)
			name = reference.getAttribute("name");
		Element definition = reference.hasAttribute("ref") ? (Element) segments.get(name) : reference;
		if (definition == null)
			throw EdiUtils.error("Could not find segment " + name);
		Segment2 segment = new Segment2();
		segment.setName(name);
		segment.setTag(name);
		segment.setMinOccurs(minOccurs(reference));
		segment.setMaxOccurs(maxOccurs(reference));
		segment.setIndex((int) EdiUtils.getIndex(segmentIndexes, name, false));
		segment.setNotes(definition.getAttribute("info"));
		for (Node n = definition.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				addField(segment, (Element) n);
		}
		return segment;
	}

	private void addField(Segment2 segment, Element field) throws ProtocolException {
		String tag = localName(field);
		if (tag.equals("Data")) {
			segment.addField(buildData(field));
		} else if (tag.equals("Composite")) {
			segment.addField(buildComposite(field));
		}
	}

	private SequenceParticle buildComposite(Element reference) throws ProtocolException {
		Element definition = resolve(reference, composites, "composite");
		SequenceParticle composite = new SequenceParticle();
		((ColumnSpec) composite).setName(definition.getAttribute("name"));
		((ColumnSpec) composite).setDescription(definition.getAttribute("info"));
		composite.setMinOccurs(minOccurs(reference));
		composite.setMaxOccurs(maxOccurs(reference));
		// A size of 0 marks an optional member, as in the other schema readers.
		((ColumnSpec) composite).setSize(minOccurs(reference) > 0 ? 1 : 0);
		for (Node n = definition.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element child = (Element) n;
			if (localName(child).equals("Data"))
				composite.addParticle(buildData(child));
			else if (localName(child).equals("Composite"))
				composite.addParticle(buildComposite(child));
		}
		return composite;
	}

	private SdeElement buildData(Element reference) throws ProtocolException {
		Element definition = resolve(reference, dataElements, "data element");
		SdeElement data = new SdeElement();
		((ColumnSpec) data).setName(definition.getAttribute("name"));
		((ColumnSpec) data).setDescription(definition.getAttribute("info"));
		data.setType(dataType(definition.getAttribute("type")));
		data.setMinLength(intAttribute(definition, "minLength", 0));
		data.setMaxLength(intAttribute(definition, "maxLength", 0));
		data.setMinOccurs(minOccurs(reference));
		data.setMaxOccurs(maxOccurs(reference));
		((ColumnSpec) data).setSize(minOccurs(reference) > 0 ? 1 : 0);
		return data;
	}

	private Element resolve(Element reference, Hashtable definitions, String kind) throws ProtocolException {
		if (!reference.hasAttribute("ref"))
			return reference;
		Element definition = (Element) definitions.get(reference.getAttribute("ref"));
		if (definition == null)
			throw EdiUtils.error("Could not find " + kind + " " + reference.getAttribute("ref"));
		return definition;
	}

	/**
	 * The schema's type names mapped to the EDI type codes: dates, times, decimals and integers,
	 * and text for the rest.
	 */
	private static int dataType(String type) {
		if (type.equals("date"))
			return 5;
		if (type.equals("time"))
			return 6;
		if (type.equals("decimal"))
			return 7;
		if (type.equals("integer"))
			return 4;
		return 3;
	}

	private static int minOccurs(Element element) {
		return intAttribute(element, "minOccurs", 1);
	}

	/**
	 * "unbounded" is encoded as -1; a missing value is 1.
	 */
	private static int maxOccurs(Element element) {
		if ("unbounded".equals(element.getAttribute("maxOccurs")))
			return -1;
		return intAttribute(element, "maxOccurs", 1);
	}

	private static int intAttribute(Element element, String name, int missing) {
		String value = element.getAttribute(name);
		if (value.length() == 0)
			return missing;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			throw new ProtocolException(1044, "Invalid " + name + " '" + value + "' in " + localName(element) + ".");
		}
	}

	private static Element firstChild(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName((Element) n).equals(tag))
				return (Element) n;
		}
		return null;
	}

	private static String localName(Element element) {
		return element.getLocalName() == null ? element.getTagName() : element.getLocalName();
	}
}
