package JalraTor;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * What an EncryptedData or EncryptedKey element (XML Encryption) says: its Id, Type and MimeType,
 * the EncryptionMethod algorithm with the DigestMethod, MGF and OAEPparams under it, the KeyName of
 * its KeyInfo and, for a key, the CipherValue and the ids its ReferenceList points at. Prefixes are
 * ignored, since the namespaces may be declared outside the element.
 */
class EncryptionInfo {
	static class KeyInfo {
		TextBuffer keyName = new TextBuffer();
	}

	TextBuffer id = new TextBuffer();
	TextBuffer type = new TextBuffer();
	TextBuffer mimeType = new TextBuffer();
	TextBuffer encryptionMethod = new TextBuffer();
	TextBuffer digestMethod = new TextBuffer();
	TextBuffer mgfAlgorithm = new TextBuffer();
	TextBuffer oaepParams = new TextBuffer();
	TextBuffer cipherValue = new TextBuffer();
	KeyInfo keyInfo = new KeyInfo();
	Vector referenceList = new Vector();

	public void appendEncryptedElement(String xml, boolean isKey) {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (Exception ex) {
			throw new ProtocolException(609, "Invalid encrypted element: " + ex.getMessage());
		}
		id.setText(root.getAttribute("Id"));
		type.setText(root.getAttribute("Type"));
		mimeType.setText(root.getAttribute("MimeType"));
		Element method = child(root, "EncryptionMethod");
		if (method != null) {
			encryptionMethod.setText(method.getAttribute("Algorithm"));
			Element digest = child(method, "DigestMethod");
			if (digest != null)
				digestMethod.setText(digest.getAttribute("Algorithm"));
			Element mgf = child(method, "MGF");
			if (mgf != null)
				mgfAlgorithm.setText(mgf.getAttribute("Algorithm"));
			Element oaep = child(method, "OAEPparams");
			if (oaep != null)
				oaepParams.setText(oaep.getTextContent().trim());
		}
		Element keyName = child(child(root, "KeyInfo"), "KeyName");
		if (keyName != null)
			keyInfo.keyName.setText(keyName.getTextContent().trim());
		if (!isKey)
			return;
		Element value = child(child(root, "CipherData"), "CipherValue");
		if (value != null)
			cipherValue.setText(value.getTextContent().replaceAll("\\s", ""));
		Element references = child(root, "ReferenceList");
		for (Node n = references == null ? null : references.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName((Element)n).equals("DataReference")) {
				String uri = ((Element)n).getAttribute("URI");
				referenceList.add(uri.startsWith("#") ? uri.substring(1) : uri);
			}
		}
	}

	private static String localName(Element element) {
		String name = element.getTagName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName((Element)n).equals(name))
				return (Element)n;
		}
		return null;
	}
}
