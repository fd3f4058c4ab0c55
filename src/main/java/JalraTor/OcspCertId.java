package JalraTor;

/**
 * DER sequence made of an algorithm identifier, two tagged octet strings and a trailing raw
 * element; a new instance starts with all three byte parts empty.
 */
class OcspCertId {
    AlgorithmIdentifier header;
    byte[] partOne;
    byte[] partTwo;
    byte[] partThree;

    public OcspCertId() {
        this.header = new AlgorithmIdentifier();
        this.partOne = SettingsBase.EMPTY_BYTES;
        this.partTwo = SettingsBase.EMPTY_BYTES;
        this.partThree = SettingsBase.EMPTY_BYTES;
    }

    public OcspCertId(AlgorithmIdentifier header, byte[] partOne, byte[] partTwo, byte[] partThree) {
        this.header = header;
        this.partOne = partOne;
        this.partTwo = partTwo;
        this.partThree = partThree;
    }

    /**
     * toBytes and fromBytes must keep the same order: header, tag-4 part one, tag-4 part two, raw
     * part three.
     */
    public byte[] toBytes() {
        DerWriter writer = new DerWriter();
        writer.beginSequence();
        writer.write(this.header.getValueBytes());
        writer.write(this.partOne, 4);
        writer.write(this.partTwo, 4);
        writer.write(this.partThree);
        writer.endSequence();
        return writer.toByteArray();
    }

    public static OcspCertId fromBytes(byte[] data) {
        DerWriter der = new DerWriter(data);
        der.parse();
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
        algorithm.decodeFrom(der.getChild(0).encoded, 0);
        byte[] partOne = der.getChild(1).getContent();
        byte[] partTwo = der.getChild(2).getContent();
        // The last element is read through getValue, unlike the tagged parts, to mirror the raw
        // write in toBytes.
        byte[] partThree = der.getChild(3).getValue().data;
        return new OcspCertId(algorithm, partOne, partTwo, partThree);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof OcspCertId))
            return false;
        OcspCertId frame = (OcspCertId) object;
        // Headers are compared only by algorithm id; any other header fields are ignored.
        return this.header.algorithm.value.equals(frame.header.algorithm.value) &&
                ByteUtil.bytesEqual(this.partOne, frame.partOne) &&
                ByteUtil.bytesEqual(this.partTwo, frame.partTwo) &&
                ByteUtil.bytesEqual(this.partThree, frame.partThree);
    }

    @Override
    public int hashCode() {
        // Identity hash, so equal frames can still hash differently.
        return super.hashCode();
    }
}
