/*
 * A BER element that accepts whatever tag it meets: tag validation is off and the decoded tag is
 * adopted.
 */
package JalraTor;

class Asn1Any extends BerElement {
    public Asn1Any() {
        this.validateTag = false;
    }

    @Override
    protected void onDecoded() {
        this.adoptActualTag();
    }
}
