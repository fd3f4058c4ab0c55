/*
 * Holds the four parts of a certificate identifier: the hash algorithm, the issuer name hash, the
 * issuer key hash and the serial number. toBytes encodes them as a DER sequence, and fromBytes
 * reads them back by child position. equals compares the algorithm id and the byte contents of the
 * three arrays.
 */
package JalraTor;

class OcspCertId {
    AlgorithmIdentifier hashAlgorithm;
    byte[] issuerNameHash;
    byte[] issuerKeyHash;
    byte[] serialNumber;

    /**
     * The default instance has a fresh algorithm identifier and empty arrays, so toBytes works
     * without any setup.
     */
    public OcspCertId() {
        this.hashAlgorithm = new AlgorithmIdentifier();
        this.issuerNameHash = SettingsBase.EMPTY_BYTES;
        this.issuerKeyHash = SettingsBase.EMPTY_BYTES;
        this.serialNumber = SettingsBase.EMPTY_BYTES;
    }

    public OcspCertId(AlgorithmIdentifier hashAlgorithm, byte[] issuerNameHash, byte[] issuerKeyHash, byte[] serialNumber) {
        this.hashAlgorithm = hashAlgorithm;
        this.issuerNameHash = issuerNameHash;
        this.issuerKeyHash = issuerKeyHash;
        this.serialNumber = serialNumber;
    }

    /**
     * toBytes and fromBytes must keep the same order: hash algorithm, tag-4 issuer name hash,
     * tag-4 issuer key hash, raw serial number.
     */
    public byte[] toBytes() {
        DerWriter writer = new DerWriter();
        writer.beginSequence();
        writer.write(this.hashAlgorithm.getValueBytes());
        writer.write(this.issuerNameHash, 4);
        writer.write(this.issuerKeyHash, 4);
        writer.write(this.serialNumber);
        writer.endSequence();
        return writer.toByteArray();
    }

    public static OcspCertId fromBytes(byte[] data) {
        // The same writer class parses when it is built over existing bytes; parse runs first so
        // the children can be read by index.
        DerWriter der = new DerWriter(data);
        der.parse();
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
        // The algorithm is decoded from child 0's full encoding starting at offset 0, while the
        // two hashes below take only their content bytes.
        algorithm.decodeFrom(der.getChild(0).encoded, 0);
        byte[] issuerNameHash = der.getChild(1).getContent();
        byte[] issuerKeyHash = der.getChild(2).getContent();
        // The serial number is read from the child's value data rather than from its content.
        byte[] serialNumber = der.getChild(3).getValue().data;
        return new OcspCertId(algorithm, issuerNameHash, issuerKeyHash, serialNumber);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof OcspCertId))
            return false;
        OcspCertId frame = (OcspCertId) object;
        // Hash algorithms are compared only by algorithm id; any other of their fields are ignored.
        return this.hashAlgorithm.algorithm.value.equals(frame.hashAlgorithm.algorithm.value) &&
                ByteUtil.bytesEqual(this.issuerNameHash, frame.issuerNameHash) &&
                ByteUtil.bytesEqual(this.issuerKeyHash, frame.issuerKeyHash) &&
                ByteUtil.bytesEqual(this.serialNumber, frame.serialNumber);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
