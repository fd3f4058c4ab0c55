/*
 * Element with expected tag 2, encoded by writing its content under that tag.
 */
package JalraTor;

class DerBigInteger extends BerElement {
    public DerBigInteger() {
        expectedTag = 2;
    }
    
    @Override
    public void encodeTo(DerWriter encoder) throws ProtocolException {
        encoder.write(content, expectedTag);
    }
}
