package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the values of an item as XML elements for the RSS and ATOM writers. An attribute
 * "prefix:name" becomes the element prefix:name, the rss prefix stands for the feed's own
 * elements and is dropped, and a name without a prefix goes in the anonymous x namespace. An
 * attribute "element@name" is written as an attribute of that element, and an attribute holding
 * several values is written as one element per value.
 */
public class RowWriter {
	static final String ANONYMOUS_NAMESPACE = "http://www.vendor.example/ns?RsbOps/v2/anonymous/";

	/**
	 * Writes the item as an ATOM entry instead of an RSS item.
	 */
	public boolean complete = false;
	/**
	 * Puts each element on a line of its own.
	 */
	public boolean indented = true;
	/**
	 * Repeats on the item the declarations of the namespaces its elements use.
	 */
	public boolean declareNamespaces = true;

	private Hashtable namespaces;
	private boolean channel;
	private RowKey row;

	/**
	 * The namespaces table maps each prefix declared on the document to its declaration. The
	 * elements of a channel are written bare, those of an item inside an item or entry element.
	 */
	public RowWriter(Hashtable namespaces, boolean channel, RowKey row) {
		this.namespaces = namespaces == null ? new Hashtable() : namespaces;
		this.channel = channel;
		this.row = row;
	}

	public String render() {
		StringBuffer sb = new StringBuffer();
		if (this.row == null) {
			return "";
		}
		Vector names = this.row.getAttributeNames(null, true);
		String wrapper = this.complete ? "entry" : "item";
		if (!this.channel) {
			sb.append("<" + wrapper);
			if (this.declareNamespaces) {
				appendDeclarations(sb, names);
			}
			sb.append(">");
			if (this.indented) {
				sb.append("\n");
			}
		}
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			if (name.indexOf('@') != -1) {
				continue;
			}
			appendElements(sb, name, names);
		}
		if (!this.channel) {
			sb.append("</" + wrapper + ">");
			if (this.indented) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	private void appendElements(StringBuffer sb, String name, Vector names) {
		String tag = elementName(name);
		Vector values = this.row.getValues(name, false);
		int count = values == null ? 0 : values.size();
		for (int index = 0; index < count; index++) {
			if (this.indented) {
				sb.append(this.channel ? "" : "\t");
			}
			sb.append("<" + tag);
			for (int j = 0; j < names.size(); j++) {
				String attribute = (String) names.elementAt(j);
				if (attribute.startsWith(name + "@")) {
					Vector attributeValues = this.row.getValues(attribute, false);
					if (attributeValues != null && index < attributeValues.size() && attributeValues.elementAt(index) != null) {
						sb.append(" " + attribute.substring(name.length() + 1) + "=\""
								+ StringUtils3.xmlEncode((String) attributeValues.elementAt(index), true) + "\"");
					}
				}
			}
			Object value = values.elementAt(index);
			if (value == null) {
				sb.append("/>");
			} else {
				sb.append(">" + StringUtils3.xmlEncode(value.toString(), false) + "</" + tag + ">");
			}
			if (this.indented) {
				sb.append("\n");
			}
		}
	}

	private static String elementName(String name) {
		int colon = name.indexOf(':');
		if (colon == -1) {
			return "x:" + name;
		}
		if (name.substring(0, colon).equals("rss")) {
			return name.substring(colon + 1);
		}
		return name;
	}

	/**
	 * Declares again each prefix the item's elements use, as the document declared it, else with
	 * the URI the item gives it or the anonymous namespace.
	 */
	private void appendDeclarations(StringBuffer sb, Vector names) {
		Hashtable declared = new Hashtable();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			int colon = name.indexOf(':');
			String prefix = colon == -1 ? "x" : name.substring(0, colon);
			if (prefix.equals("rss") || declared.get(prefix) != null) {
				continue;
			}
			String uri = this.row.namespaceOf(prefix);
			String declaration = (String) this.namespaces.get(prefix);
			if (declaration == null) {
				declaration = "xmlns:" + prefix + "=\"" + (uri == null ? ANONYMOUS_NAMESPACE : uri) + "\"";
			}
			declared.put(prefix, declaration);
			sb.append(" " + declaration);
		}
	}
}
