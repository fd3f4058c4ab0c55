package JalraTor;

/**
 * A packet whose header byte is set to 240. It carries the retry token followed by a fixed 16-byte
 * integrity check.
 */
class RetryPacket extends ProtocolHeader {
    private byte[] payload = SettingsBase.EMPTY_BYTES;
    private byte[] token = SettingsBase.EMPTY_BYTES;
    private byte[] checksum = SettingsBase.EMPTY_BYTES;

    /**
     * Creates the packet.
     */
    public RetryPacket() {
        flags = 240;
    }

    /**
     * Returns the packet bytes that precede the checksum.
     * @return the integrity payload.
     */
    public byte[] getIntegrityData() {
        return payload;
    }

    /**
     * The retry token.
     * @return the retry token.
     */
    public byte[] getToken() {
        return token;
    }

    /**
     * The integrity check read after the token.
     * @return the checksum
     */
    public byte[] getIntegrityTag() {
        return checksum;
    }

    /**
     * Writes the header, token and checksum to the buffer.
     * @param outBuffer
     */
    @Override
    public void writeTo(VarIntBuffer outBuffer, PacketContext context) {
        writeTo(outBuffer);
        outBuffer.writeBytes(token);
        outBuffer.writeBytes(checksum);

        offset = outBuffer.getPosition();
    }

    /**
     * Reads the header, token and checksum from the buffer.
     * @param inBuffer the buffer to read the data from.
     */
    @Override
    public void readFrom(VarIntBuffer inBuffer, PacketContext context) {
        int startPos = inBuffer.getPosition();
        readFrom(inBuffer);
        // The last 16 bytes are always the checksum, and everything between the header and those
        // bytes is the token. Input shorter than 16 bytes is rejected.
        if (inBuffer.remaining() < 16) {
            throw new IllegalArgumentException("Retry packet is too short for the integrity check.");
        }
        token = inBuffer.readBytes(inBuffer.remaining()-16);
        // The payload is every byte from the packet start up to the checksum. It must be copied
        // before the checksum is read.
        payload = inBuffer.getBytes(startPos, inBuffer.getPosition() - startPos);
        checksum = inBuffer.readRemaining();

        offset = inBuffer.getPosition() - startPos;
    }

    /**
     * Returns a text representation of this object.
     * @return the text representation.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("[RETRY      ] ");
        appendTo(result);
        result.append(", Token(" + StringUtils3.toHex(token) + ")");

        return result.toString();
    }
}
