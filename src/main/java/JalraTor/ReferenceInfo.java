package JalraTor;

/**
 * One Reference of an XML signature's SignedInfo: the URI it points at, its digest and the
 * transforms applied before digesting, each list joined by commas. A URI of the form "#id" names
 * an element of the same document and is kept without its '#'; any other URI is external.
 */
public class ReferenceInfo {
    private String uri = "";
    private boolean externalUri;
    private String digestAlgorithm = "";
    private String digestValue = "";
    private String transforms = "";
    private String prefixLists = "";

    public String getUri() {
        return this.uri;
    }

    public void setUri(String value) {
        String v = value == null ? "" : value;
        this.externalUri = v.length() > 0 && v.charAt(0) != '#';
        this.uri = v.length() > 0 && v.charAt(0) == '#' ? v.substring(1) : v;
    }

    public boolean isExternalUri() {
        return this.externalUri;
    }

    /**
     * The id of the referenced element of this document, or "" when the reference is external or
     * covers the whole document.
     */
    public String getXmlElement() {
        return this.externalUri ? "" : this.uri;
    }

    public String getDigestAlgorithm() {
        return this.digestAlgorithm;
    }

    public void setDigestAlgorithm(String value) {
        this.digestAlgorithm = value == null ? "" : value;
    }

    public String getDigestValue() {
        return this.digestValue;
    }

    public void setDigestValue(String value) {
        this.digestValue = value == null ? "" : value;
    }

    public String getTransforms() {
        return this.transforms;
    }

    public void setTransforms(String value) {
        this.transforms = value == null ? "" : value;
    }

    public String getPrefixLists() {
        return this.prefixLists;
    }

    public void setPrefixLists(String value) {
        this.prefixLists = value == null ? "" : value;
    }
}
