/*
 * Holds the parts of an XML-DSig KeyInfo element in text buffers, filling them from a parsed
 * document and writing them back as XML. parseKeyInfo reads the id, KeyName, RetrievalMethod,
 * X509Data, KeyValue, X509Certificate texts and transform algorithms under a given XPath prefix,
 * and can load the key material into a Certificate2, recording the outcome in valid. writeKeyInfo
 * rebuilds the element from the buffers unless cachedXml is set. reset clears every buffer but
 * extraXml.
 */
package JalraTor;

class XmlKeyInfo extends DigestAlgorithmUtil {

	public XmlKeyInfo() {
		reset();
	}

	public TextBuffer keyInfoId = new TextBuffer();
	public TextBuffer keyName = new TextBuffer();
	public TextBuffer keyValue = new TextBuffer();
	public TextBuffer x509Data = new TextBuffer();
	public TextBuffer retrievalType = new TextBuffer();
	public TextBuffer retrievalUri = new TextBuffer();
	public TextBuffer transforms = new TextBuffer();
	public TextBuffer cachedXml = new TextBuffer();
	/**
	 * Written after X509Data; reset leaves it as it is.
	 */
	public TextBuffer extraXml = new TextBuffer();

	public StringList certificates = new StringList();

	/**
	 * Changed by parseKeyInfo only when a certificate is passed: true once key material loads,
	 * false on a load error or on missing material in verifySignatureOnly mode.
	 */
	public boolean valid;

	@Override
	public void reset() {
		keyInfoId.clear();
		keyName.clear();
		keyValue.clear();
		x509Data.clear();
		retrievalType.clear();
		retrievalUri.clear();
		transforms.clear();
		cachedXml.clear();
		certificates.clear();
		valid = false;
	}

	public void parseKeyInfo(TransformSettings settings, XmlDocument xml, String basePath, String url, Certificate2 certificate, boolean verifySignatureOnly) {

		log("Parsing KeyInfo element:");
		log(basePath);

		xml.setBuildDom(true);
		xml.parse(basePath);

		if (xml.hasXPath(formatPair("{0}{1}", url, "/KeyInfo/PGPData")) == true)
			throw new ProtocolException(602, "PGPData format is not supported.");

		readAttribute(xml, formatPair("{0}{1}", url, "/KeyInfo"), "id", keyInfoId);
		readText(xml, formatPair("{0}{1}", url, "/KeyInfo/KeyName"), keyName);
		readAttribute(xml, formatPair("{0}{1}", url, "/KeyInfo/RetrievalMethod"), "URI", retrievalUri);
		readAttribute(xml, formatPair("{0}{1}", url, "/KeyInfo/RetrievalMethod"), "Type", retrievalType);
		readXml(xml, formatPair("{0}{1}", url, "/KeyInfo/X509Data"), x509Data);
		readXml(xml, formatPair("{0}{1}", url, "/KeyInfo/KeyValue"), keyValue);

		// The inner XML is wrapped back in an X509Data element before storing.
		if (x509Data.length() > 0)
			x509Data.setValue(formatValue("<X509Data>{0}</X509Data>", x509Data.value()));

		certificates.clear();

		// XPath positions are 1-based: with two certificates [1] and [2] are read, and the loop
		// stops at the missing [3].
		if (xml.hasXPath(formatPair("{0}{1}", url, "/KeyInfo/X509Data/X509Certificate"))) {

			int i = 1;
			String loc = formatTriple("{0}{1}[{2}]", url, "/KeyInfo/X509Data/X509Certificate", i);

			while (xml.hasXPath(loc) == true) {

				xml.setXPath(loc);
				certificates.add(xml.getText());

				i++;
				loc = formatTriple("{0}{1}[{2}]", url, "/KeyInfo/X509Data/X509Certificate", i);
			}
		}

		// Stays -1 without a Transforms element, so the loop below is skipped.
		int index = -1;
		if (xml.hasXPath(formatPair("{0}{1}", url, "/KeyInfo/RetrievalMethod/Transforms"))) {
			xml.setXPath(formatPair("{0}{1}", url, "/KeyInfo/RetrievalMethod/Transforms"));
			index = xml.getChildCount();
		}

		TextBuffer path = new TextBuffer();
		path.setValue(formatPair("{0}{1}", url, "/KeyInfo/RetrievalMethod/Transforms"));
		int offset = path.length();

		for (int i = 0; i < index; i++) {

			// Cut back to the Transforms path each pass, giving .../Transforms/[1],
			// .../Transforms/[2] and so on.
			path.truncate(offset);
			path.append(formatNumber("/[{0}]", i + 1));

			xml.setXPath(path.value());

			String value = xml.getAttribute("Algorithm");
			TextBuffer method = new TextBuffer();
			mapAlgorithm(value, method);

			// Mapped names are joined with commas, appended to whatever transforms already holds.
			if (transforms.length() > 0)
				transforms.append(",");

			transforms.append(method.value());
		}

		if (certificate != null) {

			// X509Data is preferred over KeyValue when both are present.
			if (x509Data.length() > 0 || keyValue.length() > 0) {

				TextBuffer cert = new TextBuffer();
				if (x509Data.length() > 0)
					cert.append(x509Data.value());
				else
					cert.append(keyValue.value());

				try {
					certificate.setStore(ByteUtil.toBytes(cert.value()));
					certificate.setStoreType(17);
					certificate.setSubject("*");
				} catch (Exception ex) {
					// Reported as 611 only when settings is given; valid becomes false and parsing
					// stops.
					if (settings != null)
						settings.reportError(611, "Failed to parse certificate: " + ProtocolException.messageOf(ex));

					valid = false;
					return;
				}

				valid = true;
			} else if (verifySignatureOnly == true) {
				if (settings != null)
					settings.reportError(611, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");

				valid = false;
				return;
			}
		}
	}

	public void writeKeyInfo(TextBuffer buffer, boolean reset) {

		// A cached KeyInfo element is written out as it is.
		if (cachedXml.length() > 0) {

			buffer.appendBuffer(cachedXml);

			if (reset == true)
				cachedXml.clear();

			return;
		}

		TextBuffer start = new TextBuffer();
		TextBuffer end = new TextBuffer();
		TextBuffer body = new TextBuffer();

		// With an Id the opening tag goes into body, otherwise into start, so an Id alone is
		// enough to emit the element; without one it is written only when a child is present.
		if (keyInfoId.length() > 0)
			body.append(formatPair("<KeyInfo xmlns=\"{0}\" Id=\"{1}\">", "http://www.w3.org/2000/09/xmldsig#", keyInfoId.value()));
		else
			start.append(formatValue("<KeyInfo xmlns=\"{0}\">", "http://www.w3.org/2000/09/xmldsig#"));

		if (keyName.length() > 0)
			body.append(formatValue("<KeyName>{0}</KeyName>", keyName.value()));

		if (keyValue.length() > 0)
			body.append(formatValue("<KeyValue>{0}</KeyValue>", keyValue.value()));

		if (retrievalUri.length() > 0 || retrievalType.length() > 0 || transforms.length() > 0) {

			// Gets a Transforms child only when transforms is set; otherwise it closes as an empty
			// element.
			body.append("<RetrievalMethod");

			if (retrievalUri.length() > 0)
				body.append(formatValue(" URI=\"{0}\"", retrievalUri.value()));

			if (retrievalType.length() > 0)
				body.append(formatValue(" Type=\"{0}\"", retrievalType.value()));

			if (transforms.length() > 0) {

				body.append(">");

				StringList values = new StringList();
				// Each stored name passes through mapAlgorithm again for the Algorithm attribute.
				split(transforms.value(), ",", values);

				if (values.count() > 0) {

					body.append("<Transforms>");

					for (int i = 0; i < values.count(); i++) {

						TextBuffer val = new TextBuffer();
						mapAlgorithm(values.get(i), val);

						body.append(formatValue("<Transform Algorithm=\"{0}\"></Transform>", val.value()));
					}

					body.append("</Transforms>");
				}

				body.append("</RetrievalMethod>");
			} else
				body.append("/>");
		}

		if (x509Data.length() > 0)
			body.append(x509Data.value());

		if (extraXml.length() > 0)
			body.append(extraXml.value());

		end.append("</KeyInfo>");

		if (body.length() > 0) {

			buffer.append(start.value());
			buffer.append(body.value());
			buffer.append(end.value());
		}
	}
}
