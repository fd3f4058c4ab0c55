/*
 * Reads and writes an attribute made of a type followed by a set of values, each handled by its
 * own child element in that order.
 */
package JalraTor;

class CmsAttribute extends BerElement {
    FirstStage attrType = new FirstStage();
    AttributeSetSequence attrValues = new AttributeSetSequence();

    public CmsAttribute() {
        super.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter mainWriter) throws ProtocolException {
        DerWriter writer = new DerWriter();
        this.attrType.encodeTo(writer);
        this.attrValues.encodeTo(writer);
        writer.finish();
        mainWriter.write(writer.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int position) {
        // If a child reports it is not finished, the position it reached is returned at once and
        // the rest is not read.
        int pos = this.attrType.decodeFrom(data, position);
        if (!this.attrType.finished) {
            return pos;
        }
        int pos2 = this.attrValues.decodeFrom(data, pos);
        if (!this.attrValues.finished) {
            return pos2;
        }
        return skipEndOfContents(data, pos2);
    }
}
