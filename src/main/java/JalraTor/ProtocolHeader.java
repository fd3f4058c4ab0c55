package JalraTor;

/**
 * Record header holding the protocol version, the source and the destination.
 */
class ProtocolHeader extends QuicPacket {
    protected long version = 0L;
    protected byte[] destination = SettingsBase.EMPTY_BYTES;
    protected byte[] source = SettingsBase.EMPTY_BYTES;

    /**
     * Gets the Source as a byte array.
     *
     * @return The byte array representing the Source property.
     */
    public byte[] getSourceConnectionId() {
        return source;
    }

    /**
     * Gets the Destination as a byte array.
     *
     * @return The byte array representing the Destination property.
     */
    public byte[] getDestinationConnectionId() {
        return destination;
    }

    /**
     * Sets the protocol version to be used.
     *
     * @param version Protocol version.
     */
    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Sets the Source as a byte array.
     *
     * @param source The Source represented as a byte array.
     */
    public void setSourceConnectionId(byte[] source) {
        this.source = source;
    }

    /**
     * Sets the Destination as a byte array.
     *
     * @param destination The Destination represented as a byte array.
     */
    public void setDestinationConnectionId(byte[] destination) {
        this.destination = destination;
    }

    protected void readFrom(VarIntBuffer stream) {
        this.flags = stream.readByte() & 0xFF;
        // The version is a 4-byte unsigned value widened to long, so 0xFFFFFFFF reads as
        // 4294967295, not -1.
        this.version = stream.readInt() & 0xFFFFFFFFL; // Read as unsigned integer
        // Each length prefix is one byte, so destination and source can each hold at most 255
        // bytes.
        int destinationSize = stream.readByte() & 0xFF;
        // Zero length gives the shared empty array instead of reading zero bytes.
        if (destinationSize == 0) {
            this.destination = SettingsBase.EMPTY_BYTES;
        } else {
            this.destination = stream.readBytes(destinationSize);
        }
        int sourceSize = stream.readByte() & 0xFF;
        if (sourceSize == 0) {
            this.source = SettingsBase.EMPTY_BYTES;
        } else {
            this.source = stream.readBytes(sourceSize);
        }
    }

    protected void writeTo(VarIntBuffer stream) {
        // The field order must match readFrom exactly: flags, version, destination, then source.
        stream.writeByte(this.flags);
        stream.writeInt((int) this.version);
        // Lengths over 255 do not fit the one-byte prefix and would not read back correctly.
        stream.writeByte(this.destination.length);
        stream.writeBytes(this.destination);
        stream.writeByte(this.source.length);
        stream.writeBytes(this.source);
    }

    protected void appendTo(StringBuilder builder) {
        // Build the header string and append it to the provided string builder
        builder.append("" + "Ver(0x" + ByteUtil.toHex(this.version, 4) + "), Src(" + StringUtils3.toHex(this.source) + "), Dest("
                + StringUtils3.toHex(this.destination) + ")");
    }
}
