/*
 * Streams XML through to another writer while inserting a signature element at the first matching
 * event for a target XPath. At the match, the signature XML is digested together with the
 * namespace prefixes in scope, and the digest is stored back into the signature data. The
 * regenerated signature is then written before or after that event. appendSignature sets up this
 * state and drives the pass, and it fails if nothing matched.
 */
package JalraTor;

class SignatureXmlAppender extends XmlStreamWriter {
	private XmlStreamWriter context;
	private XmlSignature signatureData;
	private TextBuffer xmlBuffer = new TextBuffer();
	private Certificate2 reference;
	private BinaryBuffer transforms = new BinaryBuffer();
	private boolean found = false;
	/**
	 * Holds the method argument: 0 writes the signature before the matched tag, and 1 writes it
	 * after.
	 */
	private int position;
	private boolean inclusive = false;
	private boolean withComments = true;
	public SignatureXmlAppender() {
		super(null, new Object());
		transforms.clear();
		position = 0;
	}

	public void appendSignature(XmlStreamWriter context, String signatureXPath,
			int method, boolean inc, boolean withComments,
			XmlSignature signatureData, Certificate2 reference,
			BinaryBuffer transformECBytes) {
		this.context = context;
		this.reference = reference;
		this.signatureData = signatureData;
		found = false;
		this.position = method;
		this.inclusive = inc;
		this.withComments = withComments;
		// Transform bytes are inserted at the front of the transform buffer, which the constructor
		// cleared.
		transforms.insertBytesPrefix(transformECBytes.getBytes(), transformECBytes.length());
		setTargetXPath(signatureXPath);
		setParseMode(2);
		xmlBuffer.setText(signatureXPath);
		log("Starting to append Signature XML element.");
		logDebug(format("XPath: {0}", signatureXPath));
		reportProgress(0, 0);
		flushPending();
		reportProgress(100, 0);
		log("Append of Signature XML element done.");
		// Only handleEvent sets found, so if it is still false here the XPath matched no element.
		if (!found) {
			throw new ProtocolException(608,"Invalid SignatureXPath value.");
		}
	}

	@Override
	protected void handleEvent(int xmlType, String value, String prefix,
			String ns, String typeAttr) {
		// Every event's byte length counts toward progress, whether or not a signature is
		// inserted.
		long newArrayLen = ByteUtil.toBytes(value).length;
		addBytesProcessed(newArrayLen, 0);
		if(!found){
			// An empty XPath or "/" selects the root instead; in that case the signature goes
			// right after the type 2 event seen at depth 1.
			if ((xmlBuffer.length()!=0)&&(!xmlBuffer.textEquals("/"))) {
				if (xmlType == 2 && getCurrentScope().isMatch()) {
					found = true;
					logDebug("XPath found, appending signature element.");
					// The signature must be digested and regenerated before it is written, so
					// writeEvent sends the completed XML.
					insertSignatureElement();
					logDebug(format("Signature element: {0}",signatureData.signatureXml
							.getValue()));
					if (position == 0) {
						writeEvent(0, this.signatureData.signatureXml.getValue());
						super.handleEvent(xmlType, value, prefix, ns, typeAttr);
					} else if (position == 1) {
						super.handleEvent(xmlType, value, prefix, ns, typeAttr);
						writeEvent(0, this.signatureData.signatureXml.getValue());
					}
					return;
				}
			} else {
				if (xmlType == 2 && getDepth() == 1) {
					found = true;
					logDebug("XPath found, appending signature element.");
					insertSignatureElement();
					logDebug(format("Signature element: {0}", signatureData.signatureXml.getValue()));
					// In the root case the signature follows the root start tag written here.
					super.handleEvent(xmlType, value, prefix, ns, typeAttr);
					writeEvent(0, signatureData.signatureXml.getValue());
					return;
				}
			}
		}
		super.handleEvent(xmlType, value, prefix, ns, typeAttr);
	}

	private void insertSignatureElement() {
		StringList names = new StringList();
		TextBuffer buffer = new TextBuffer();
		KeyValueStore scope = getCurrentScope();
		reportProgress(40, 0);
		collectNamespacePrefixes(names);
		scope.copyNames(names);
		// The signature text is wrapped in a doc element that redeclares each prefix in scope, so
		// prefixes it takes from its ancestors still resolve when it is digested on its own.
		if(names.size()>0){
			buffer.append("<doc ");
			for(int x=0;x<names.size();x++){
				String key=names.getItem(x);
				buffer.append(format("{0}=\"{1}\" ", key, lookupNamespace(key, true)));
			}
			buffer.append(">");
			buffer.append(signatureData.signatureXml.getValue());
			buffer.append("</doc>");
		}else{
			buffer.append(signatureData.signatureXml.getValue());
		}
		TextBuffer output = new TextBuffer();
		SignatureDigester signer = new SignatureDigester();
		MllpListener listener = getMllpListener();
		boolean nodeEnabled = false;
		// The listener is turned off while digesting and then set back to the state it had before.
		if (listener != null) {
			nodeEnabled = listener.isEnabled();
			listener.setEnabled(false);
		}
		signer.setListener(listener);
		signer.computeDigest(buffer.getText(), this.signatureData.algorithm.getValue(), inclusive,
				withComments, this.signatureData.referenceId.getValue(), this.reference,
				transforms, output);
		this.signatureData.digestValue.setValue(output.getText());
		this.signatureData.generateXml();
		reportProgress(80, 0);
		if (listener != null) {
			listener.setEnabled(nodeEnabled);
		}
	}

	@Override
	protected void finishWrite() {
		super.finishWrite();
		// Finishing also finishes the wrapped writer, since writeEvent sends all output there.
		context.finishWrite();
	}

	@Override
	protected void writeEvent(int xmlType, String d) {
		context.writeEvent(xmlType, d);
	}
}
