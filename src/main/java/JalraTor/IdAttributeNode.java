/*
 * Rewrites the URIs of its signature references into ID attribute selectors chosen by mode, then
 * moves its parent reference one level up the XML tree.
 */
package JalraTor;

class IdAttributeNode extends ReferenceSet {

    int mode;
    XmlNode parent;

    public IdAttributeNode(Object d, Object n, int mode) {
        super(d, n);
        this.mode = mode;
    }

    public void setParent(XmlNode parent) {
        this.parent = parent;
    }

    @Override
    public void applyPrefixes(String prefix, boolean flag) {

        // rewrite each "#id" reference as an ID attribute selector
        for (int i = 0; i < getReferences().size(); i++) {
            SignatureReference reference = (SignatureReference) getReferences().elementAt(i);

            if (this.mode == 0) {
                // The first character is dropped, so "#abc" becomes "@AssertionID=abc" in mode 0
                // and "@ID=abc" in mode 1. Other modes leave the URI unchanged, and an empty URI
                // makes substring throw.
                reference.setUri("@AssertionID=" + reference.getUri().substring(1));
            } else if (this.mode == 1) {
                reference.setUri("@ID=" + reference.getUri().substring(1));
            }
        }

        if (this.parent != null && this.parent.getParent() != null) {
            setParent(this.parent.getParent());
        }
    }
}
