/*
 * Collects the text of XML elements whose path matches one registered with addPath. The path grows
 * by "/" plus the element name, with any namespace prefix stripped, on each start tag and shrinks
 * on each end tag. A start tag whose path equals a registered one, ignoring case, turns capturing
 * on. While capturing, text, decoded bytes and notations accumulate and are stored at the next end
 * tag under the lower-cased path current there, one entry per occurrence in document order. Reader
 * errors and unescaping failures go to errors, which decides the result of parse.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

public class XmlContentHandler implements XmlEventListener {
	protected StringBuilder path = new StringBuilder();
	protected StringBuilder text = new StringBuilder();
	protected boolean capturing = false;
	protected StringBuilder errors = new StringBuilder();

	protected XmlReader parser;
	/**
	 * Registered paths; duplicates are allowed, and matching stops at the first hit.
	 */
	private Vector<String> paths = new Vector<String>();
	/**
	 * Captured values, keyed by the lower-cased element path.
	 */
	private Hashtable<String, Vector<String>> valuesByPath = new Hashtable<String, Vector<String>>();
	private String encoding = "utf-8";

	public void addPath(String xpath) {
		paths.add(xpath);
	}

	public boolean parse(String xml) {
		// A fresh reader is created on each call, but captured values and errors are kept, so
		// repeated parses add to them.
		parser = new XmlReader(this);
		parser.setBuildDom(false);
		parser.setValidating(false);
		parser.config("CacheContent=false");
		parser.config("CheckPendingException=false");
		parser.loadString(xml);

		// The result reflects errors gathered by the text callbacks and by onError.
		return errors.length() == 0;
	}

	public String getErrors() {
		return errors.toString();
	}

	public String getFirstValue(String xpath) {
		return getValue(xpath, 0);
	}

	public int getValueCount(String xpath) {
		int result = 0;
		Vector values = getValues(xpath);
		if (values != null) {
			result = values.size();
		}

		return result;
	}

	public String getValue(String xpath, int index) {
		String result = null;
		Vector values = getValues(xpath);
		// An unknown path or an index outside 0 to size-1 gives null.
		if (values != null && index >= 0 && index < values.size()) {
			result = (String) values.get(index);
		}

		return result;
	}

	public Vector<String> getValues(String xpath) {
		// Keys are the lower-cased path, so a lookup ignores case as matching does.
		xpath = xpath.toLowerCase();
		if (valuesByPath.containsKey(xpath)) {
			return valuesByPath.get(xpath);
		}
		else {
			return null;
		}
	}

	@Override
	public void onStartElement(String namespace, String qualifiedName, String localName,
		boolean isProcessingInstruction) {
		String name = stripNamespace(qualifiedName);
		path.append("/").append(name);
		String pathStr = path.toString();
		for (String xpath : paths) {
			if (xpath.equalsIgnoreCase(pathStr)) {
				capturing = true;
				break;
			}
		}
	}

	@Override
	public void onEndElement(String namespace, String qualifiedName, String localName,
		boolean isProcessingInstruction) {
		String name = stripNamespace(qualifiedName);
		if (capturing) {
			try {
				String pathStr = path.toString().toLowerCase();
				if (valuesByPath.containsKey(pathStr)) {
					valuesByPath.get(pathStr).add(text.toString());
				}
				else {
					Vector values = new Vector();
					values.add(text.toString());
					valuesByPath.put(pathStr, values);
				}
			}
			finally {
				// This runs even if storing fails, so the next capture starts with empty text.
				capturing = false;
				text = new StringBuilder();
			}
		}

		// Removes "/" plus the name: for "/a/bb" ending bb, 5 - 3 = 2 leaves "/a".
		int newSize = path.length() - (1 + name.length());
		path.setLength(newSize);
	}

	@Override
	public void onText(String buffer) {
		if (capturing) {
			// Unescaping failures are recorded in errors instead of thrown, which makes parse
			// return false.
			try {
				text.append(StringUtils3.unescapeXml(buffer));
			} catch (Exception e) {
				errors.append(StringUtils3.exceptionMessage(e));
			}
		}
	}

	public void onBytes(byte[] bytes) {
		if (capturing) {
			try {
				// Bytes are decoded with the encoding field, utf-8, before they are unescaped.
				text.append(StringUtils3.unescapeXml(
					StringUtils3.bytesToString(bytes, encoding)));
			} catch (Exception e) {
				errors.append(StringUtils3.exceptionMessage(e));
			}
		}
	}

	@Override
	public void onIgnorableWhitespace(String buffer) {}

	@Override
	public void onProcessingInstruction(String buffer) {}

	@Override
	public void onError(int code, String ex) {
		errors.append(ex);
	}

	@Override
	public void onAttributes(String tag, String[] names) {}

	@Override
	public void onComment(String buffer) {}

	@Override
	public void onCdata(String buffer) {}

	@Override
	public void onEntity(String entity) {}

	@Override
	public void onNotation(String entity, String notation) {
		if (capturing) {
			text.append(notation);
		}
	}

	@Override
	public void onDocType(String buffer, String decl) {}

	protected String stripNamespace(String name) {
		int colon = name.indexOf((int) ':');

		if (colon > -1) {
			return name.substring(colon + 1);
		}

		return name;
	}
}
