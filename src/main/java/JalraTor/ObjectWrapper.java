/*
 * MimeEncoder for one value, built with a null first argument, whose part is a BinaryParameter.
 */
package JalraTor;

class ObjectWrapper extends MimeEncoder {
    public ObjectWrapper (Object value) {
        super(null, value);
    }

    @Override
    protected MimePart createPart() {
        return new BinaryParameter(false, this);
    }
}
