/*
 * Holds the parts of an XML signature as text buffers and converts between them and signature XML
 * kept in xmlOutput. parseSignature reads xmlOutput into the id, methods, value and references,
 * converts algorithm URIs to short names, and then hands the document to keyInfo. generateXml goes
 * the other way: it turns the short names back into URIs and writes the built element into
 * xmlOutput. reset restores the default method names and empties everything else, optionally
 * keeping keyInfo.
 */
package JalraTor;

import java.util.Vector;

class XmlSignature extends DigestAlgorithmUtil {
    /**
     * Working buffer reused by localName and buildXPath; each call overwrites it.
     */
    private TextBuffer scratch = new TextBuffer();
    public TextBuffer id;
    public TextBuffer canonicalizationMethod;
    public TextBuffer signatureMethod;
    public TextBuffer signatureValue;
    public TextBuffer xmlOutput;
    public TextBuffer inclusiveNamespacePrefixes;
    public boolean omitNamespacePrefix;
    /**
     * ReferenceInfo entries, one for each Reference element read or to be written, in order.
     */
    public Vector references;

    public XmlSignature() {
        id = new TextBuffer();
        canonicalizationMethod = new TextBuffer();
        signatureMethod = new TextBuffer();
        signatureValue = new TextBuffer();
        xmlOutput = new TextBuffer();
        references = new Vector();
        inclusiveNamespacePrefixes = new TextBuffer();
        // keyInfo must exist before reset runs, because reset(false) calls keyInfo.reset().
        this.keyInfo = new XmlKeyInfo();
        
        this.reset();
    }

    public XmlKeyInfo keyInfo;

    @Override
    public void reset() {
        this.reset(false);
    }
    
    /**
     * Passing true keeps the current key information while every other field returns to its
     * default.
     */
    public void reset(boolean keepKeyInfo) {
        this.id.clear();
        this.canonicalizationMethod.setText("C14N");
        this.signatureMethod.setText("RSA-SHA1");
        this.signatureValue.clear();
        this.xmlOutput.clear();
        this.references.clear();
        this.inclusiveNamespacePrefixes.clear();
        
        if (!keepKeyInfo) {
            this.keyInfo.reset();
        }
        
        this.omitNamespacePrefix = false;
    }
    
    public void parseSignature(TransformSettings settings, Certificate2 certificate) {
        XmlDocument doc = new XmlDocument(null, new Object());

        this.log("Parsing signature element:");
        this.log(this.xmlOutput.getText());
        doc.setBuildDom(true);
        doc.setInput(this.xmlOutput.getText());
        this.readAttribute(doc, "/Signature", "id", this.id);
        this.readAttribute(doc, "/Signature/SignedInfo/CanonicalizationMethod", "Algorithm", this.canonicalizationMethod);
        this.readAttribute(doc, "/Signature/SignedInfo/CanonicalizationMethod/InclusiveNamespaces", "PrefixList", this.inclusiveNamespacePrefixes);
        this.readAttribute(doc, "/Signature/SignedInfo/SignatureMethod", "Algorithm", this.signatureMethod);
        this.readValue(doc, "/Signature/SignatureValue", this.signatureValue);
        this.parseReferences(doc);
        // The URI conversions run only after all reads and convert each buffer's text in place to
        // the short name form that generateXml expects.
        this.canonicalizationFromUri(this.canonicalizationMethod.getText(), this.canonicalizationMethod);
        this.signatureMethodFromUri(this.signatureMethod.getText(), this.signatureMethod);
        this.log("Finished parsing signature element:");
        this.log(this.concat("SignatureId            =", this.id.getText()));
        this.log(this.concat("CanonicalizationMethod =", this.canonicalizationMethod.getText()));
        this.log(this.concat("SignatureMethod        =", this.signatureMethod.getText()));
        this.log(this.concat("SignatureValue         =", this.signatureValue.getText()));
        this.logReferences();
        // The final flag is false only when the converted signature method is HMAC-SHA1, which is
        // why the check comes after signatureMethodFromUri.
        this.keyInfo.parseKeyInfo(settings, doc, this.xmlOutput.getText(), "/Signature", certificate, 
                !this.sameText(this.signatureMethod.getText(), "HMAC-SHA1"));
    }
    
    public void generateXml() {
        TextBuffer signatureXml = new TextBuffer();
        TextBuffer idAttribute = new TextBuffer();
        TextBuffer canonicalizationUri = new TextBuffer();
        TextBuffer signatureMethodUri = new TextBuffer();
        TextBuffer keyInfoXml = new TextBuffer();
        
        // The Id attribute is written only for a non-empty id.
        if (this.id.length() > 0) {
            idAttribute.setText(this.format("Id=\"{0}\"", this.id.getText()));
        }
        
        this.canonicalizationToUri(this.canonicalizationMethod.getText(), canonicalizationUri);
        this.signatureMethodToUri(this.signatureMethod.getText(), signatureMethodUri);
        
        // Key info XML is built first and appended after SignatureValue; its flag tells whether a
        // signature value is present.
        this.keyInfo.writeKeyInfo(keyInfoXml, this.signatureValue.length() > 0);
        signatureXml.append(this.format("<ds:Signature {0}xmlns:ds=\"{1}\">", 
                idAttribute.getText(), "http://www.w3.org/2000/09/xmldsig#"));
        signatureXml.append("<ds:SignedInfo>");
        signatureXml.append(this.format("<ds:CanonicalizationMethod Algorithm=\"{0}\"></ds:CanonicalizationMethod>", canonicalizationUri.getText()));
        signatureXml.append(this.format("<ds:SignatureMethod Algorithm=\"{0}\"></ds:SignatureMethod>", signatureMethodUri.getText()));
        
        // Each reference's comma-separated transforms are split and converted to URIs, and its
        // prefix lists are split alongside them.
        for (int i = 0; i < this.references.size(); i++) {
            ReferenceInfo ref = (ReferenceInfo)this.references.get(i);
            StringList transformList = new StringList();
            StringList transformParams = new StringList();
            TextBuffer digestMethodUri = new TextBuffer();

            this.split(ref.getTransforms(), ",", transformList);
            this.splitAll(ref.getPrefixLists(), ",", transformParams);

            for (int k = 0; k < transformList.size(); k++) {
                TextBuffer tempBuffer = new TextBuffer();
                this.transformToUri(transformList.getItem(k), tempBuffer);
                transformList.setItem(k, tempBuffer.getText());
            }

            this.digestMethodToUri(ref.getDigestAlgorithm(), digestMethodUri);
            
            // An empty URI gives URI="". An external URI is written as is, and any other gets a
            // '#' prefix, so "body" becomes "#body".
            if (this.textLength(ref.getUri()) > 0) {
                if (ref.isExternalUri()) {
                    signatureXml.append(this.format("<ds:Reference URI=\"{0}\">", ref.getUri()));
                } else {
                    signatureXml.append(this.format("<ds:Reference URI=\"#{0}\">", ref.getUri()));
                }
            } else {
                signatureXml.append("<ds:Reference URI=\"\">");
            }
            
            signatureXml.append("<ds:Transforms>");
            
            // The enveloped-signature transform is written first unless omitNamespacePrefix is
            // set.
            if (!this.omitNamespacePrefix) {
                signatureXml.append(this.format("<ds:Transform Algorithm=\"{0}\"></ds:Transform>", 
                        "http://www.w3.org/2000/09/xmldsig#enveloped-signature"));
            }

            for (int j = 0; j < transformList.size(); j++) {
                // Listed enveloped-signature entries are skipped, so that transform appears at
                // most once per reference.
                if (!sameText(transformList.getItem(j), "http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
                    signatureXml.append(this.format("<ds:Transform Algorithm=\"{0}\">", transformList.getItem(j)));
                    // Prefix lists are paired with transforms by position only when both lists
                    // have the same length. The trimmed copy decides whether to write an
                    // InclusiveNamespaces element, but the untrimmed text is what gets written.
                    if (transformList.size() == transformParams.size()) {
                        TextBuffer prefixList = new TextBuffer();
                        prefixList.setText(transformParams.getItem(j));
                        prefixList.trim();
                        
                        if (prefixList.length() > 0) {
                            signatureXml.append(this.format("<ec:InclusiveNamespaces xmlns:ec=\"http://www.w3.org/2001/10/xml-exc-c14n#\" PrefixList=\"{0}\"/>", 
                                    transformParams.getItem(j)));
                        }
                    }
                    signatureXml.append("</ds:Transform>");
                }
            }
            
            signatureXml.append("</ds:Transforms>");

            signatureXml.append(this.format("<ds:DigestMethod Algorithm=\"{0}\"></ds:DigestMethod>", digestMethodUri.getText()));
            signatureXml.append(this.format("<ds:DigestValue>{0}</ds:DigestValue>", ref.getDigestValue()));
            signatureXml.append("</ds:Reference>");
        }
        
        signatureXml.append("</ds:SignedInfo>");
        signatureXml.append(this.format("<ds:SignatureValue>{0}</ds:SignatureValue>", this.signatureValue.getText()));
        signatureXml.append(keyInfoXml.getText());
        signatureXml.append("</ds:Signature>");
        this.xmlOutput.setText(signatureXml.getText());

        // The replacements turn the ds declaration into xmlns and strip the ds: prefix, for
        // example turning <ds:Reference> into <Reference>.
        if (this.omitNamespacePrefix) {
            this.xmlOutput.replace("xmlns:ds", "xmlns");
            this.xmlOutput.replace("ds:", "");
        }
    }
    
    public void logReferences() {
        this.log(this.format("{0} references in the signature:", this.references.size()));

        for (int i = 0; i < this.references.size(); i++) {
            ReferenceInfo ref = (ReferenceInfo)this.references.get(i);
            this.log(this.format("Reference {0}:", i));
            this.log(this.concat("XMLElement      =", ref.getXmlElement()));
            this.log(this.concat("URI             =", ref.getUri()));
            this.log(this.concat("DigestAlgorithm =", ref.getDigestAlgorithm()));
            this.log(this.concat("DigestValue     =", ref.getDigestValue()));
            this.log(this.concat("Transforms      =", ref.getTransforms()));
        }
    }
    
    /**
     * Builds a ReferenceInfo for each SignedInfo child whose local name is Reference and skips
     * other children such as SignatureMethod. Nothing is added when SignedInfo is absent.
     */
    private void parseReferences(XmlDocument doc) {
        String signedInfo = "/Signature/SignedInfo";
        
        if (!doc.hasXPath(signedInfo)) {
            return;
        }
        
        doc.setXPath(signedInfo);
        // The count covers all SignedInfo children, so indexes here are child positions, not
        // reference positions.
        int referenceCount = doc.getChildCount();

        for (int refIndex = 0; refIndex < referenceCount; refIndex++) {
            // The cursor is set back to SignedInfo on every pass, because the body moves it to
            // transform paths and localName reads the children at the cursor.
            doc.setXPath(signedInfo);
            
            if (this.sameText(this.localName(doc, refIndex), "Reference")) {
                ReferenceInfo reference = new ReferenceInfo();
                TextBuffer currentRefXPath = new TextBuffer();
                TextBuffer referenceUri = new TextBuffer();
                TextBuffer digestMethodUri = new TextBuffer();
                TextBuffer digestValue = new TextBuffer();
                TextBuffer transformMethods = new TextBuffer();
                TextBuffer transformParameters = new TextBuffer();
                TextBuffer currentTransformMethod = new TextBuffer();
                TextBuffer currentTransformParam = new TextBuffer();

                // Addresses the child by its 1-based position; index 2 gives
                // "/Signature/SignedInfo/[3]".
                currentRefXPath.setText(this.buildXPath(signedInfo, "/", refIndex));
                this.readAttribute(doc, currentRefXPath.getText(), "URI", referenceUri);
                this.readAttribute(doc, this.concat(currentRefXPath.getText(), "/DigestMethod"), "Algorithm", digestMethodUri);
                this.readValue(doc, this.concat(currentRefXPath.getText(), "/DigestValue"), digestValue);
                // Converts the digest URI in place to the short name stored in the reference.
                this.digestMethodFromUri(digestMethodUri.getText(), digestMethodUri);
                String transformsXPath = this.concat(currentRefXPath.getText(), "/Transforms");
                
                if (doc.hasXPath(transformsXPath)) {
                    doc.setXPath(transformsXPath);
                    int transformCount = doc.getChildCount();

                    for (int transformIndex = 0; transformIndex < transformCount; transformIndex++) {
                        // Reset to the Transforms element on each pass, since the previous pass
                        // moved the cursor to a single transform.
                        doc.setXPath(this.concat(currentRefXPath.getText(), "/Transforms"));

                        if (this.sameText(this.localName(doc, transformIndex), "Transform")) {
                            TextBuffer transformXPath = new TextBuffer();
                            transformXPath.setText(this.buildXPath(currentRefXPath.getText(), "/Transforms/", transformIndex));
                            doc.setXPath(transformXPath.getText());
                            this.readAttribute(doc, transformXPath.getText(), "Algorithm", currentTransformMethod);
                            this.transformFromUri(currentTransformMethod.getText(), currentTransformMethod);

                            // Adds a comma to both lists together, keeping the n-th prefix list
                            // aligned with the n-th method.
                            if (transformIndex > 0) {
                                transformMethods.append(",");
                                transformParameters.append(",");
                            }
                            
                            transformMethods.append(currentTransformMethod.getText());
                            transformXPath.append("/InclusiveNamespaces");
                            // Cleared so that a transform without InclusiveNamespaces contributes
                            // an empty entry instead of the previous transform's list.
                            currentTransformParam.clear();
                            this.readAttribute(doc, transformXPath.getText(), "PrefixList", currentTransformParam);
                            transformParameters.append(currentTransformParam.getText());
                        }
                    }
                }

                reference.setUri(referenceUri.getText());
                reference.setDigestAlgorithm(digestMethodUri.getText());
                reference.setDigestValue(digestValue.getText());
                reference.setTransforms(transformMethods.getText());
                reference.setPrefixLists(transformParameters.getText());
                this.references.add(reference);
            }
        }
    }
    
    /**
     * Returns the child's element name without any namespace prefix, so "ds:Reference" gives
     * "Reference"; the text comes from the shared scratch buffer.
     */
    private String localName(XmlDocument doc, int idx) {
        XmlElement elem = (XmlElement)doc.getChildren().get(idx);
        this.scratch.setText(elem.getName());
        int colonPos = this.scratch.indexOf(":");

        if (colonPos >= 0) {
            this.scratch.removeFirst(colonPos + 1);
        }

        return this.scratch.getText();
    }

    /**
     * Builds base, separator and "[idx+1]", so ("/a", "/", 0) gives "/a/[1]". It overwrites the
     * scratch buffer that localName also uses.
     */
    private String buildXPath(String basePath, String separator, int idx) {
        this.scratch.setText(basePath);
        this.scratch.append(separator);
        this.scratch.append("[");
        this.scratch.append(idx + 1);
        this.scratch.append("]");
        return this.scratch.getText();
    }
}
