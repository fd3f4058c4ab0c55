/*
 * Grows a byte buffer while building a packet, with an optional 4-byte header slot at the front.
 * Writers append raw bytes, strings, fixed-width text fields and zero-padded numbers at writePos.
 * finish then stamps the header from the buffer size, so it must run after the last write.
 */
package JalraTor;

public class PacketBuffer {
    protected static RandomEngine sharedCodec = null;
    protected byte[] buffer = SettingsBase.EMPTY_BYTES;
    protected int length = 0;
    protected int writePos = 0;

    static {
        try {
            // If engine creation throws, sharedCodec stays null.
            sharedCodec = CryptoUtils.createEngine();
        } catch (Exception e) {
        }

    }

    public static int readLength(byte in1, byte in2) {
        // Combines two bytes big-endian into a value from 0 to 65535; for example, 0x01 and 0x02
        // give 258.
        return (in1 & 255) << 8 | in2 & 255;
    }

    /**
     * The header reserves 4 zero bytes, which finish fills in later.
     */
    PacketBuffer(boolean includeHeader) {
        if (includeHeader) {
            byte[] buffer = new byte[4];
            this.writeBytes(buffer);
        } else {
            this.buffer = SettingsBase.EMPTY_BYTES;
        }

    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public int getLength() {
        // The result excludes the 4 header bytes, so this method is meant for buffers built with
        // includeHeader.
        return this.length - 4;
    }

    public byte[] toByteArray() {
        // When the array is exactly full, the backing array itself is returned, not a copy.
        return this.length == this.buffer.length ? this.buffer : ByteUtil.subArray(this.buffer, 0, this.length);
    }

    // header: marker byte 16 followed by the 3-byte buffer length
    public void finish() throws ProtocolException {
        // buffer.length equals length because ensureCapacity grows to the exact size. For example,
        // a header plus 10 bytes gives 16, 0, 0, 14, and only the low 24 bits of the size fit.
        byte[] lengthBytes = new byte[]{(byte)16, (byte)((16711680 & this.buffer.length) >> 16), (byte)((65280 & this.buffer.length) >> 8), (byte)(255 & this.buffer.length)};

        for(int i = 0; i < lengthBytes.length; ++i) {
            this.buffer[i] = lengthBytes[i];
        }

    }

    protected void ensureCapacity(int requiredBytes) {
        int deficit = this.length + requiredBytes - this.buffer.length;
        if (deficit > 0) {
            // Growing to exactly the needed size means each appending write copies the whole
            // buffer once.
            byte[] newBuffer = new byte[this.length + deficit];
            System.arraycopy(this.buffer, 0, newBuffer, 0, this.length);
            this.buffer = newBuffer;
        }

    }

    public void writeBytes(byte[] data) {
        this.writeBytes(data, 0, data.length);
    }

    public void writeBytes(byte[] data, int offset, int length) {
        this.ensureCapacity(length);
        System.arraycopy(data, offset, this.buffer, this.writePos, length);
        this.writePos += length;
        this.length += length;
    }

    public void writeString(String text) {
        byte[] textBytes = ByteUtil.stringToBytes(text);
        this.ensureCapacity(textBytes.length);
        this.writeBytes(textBytes);
    }

    public void writeField(String text, int maxLength, String name) throws ProtocolException {
        if (text.length() > maxLength) {
            throw new ProtocolException(202, name + " is too long.  Must be no larger than " + maxLength + " characters.");
        } else {
            while(text.length() < maxLength) {
                // Shorter text is padded on the right with spaces to exactly maxLength characters,
                // so "AB" with 4 becomes "AB  ".
                text = text + " ";
            }

            this.writeString(text);
        }
    }

    public void writeNumber(long number, int digits, String name) throws ProtocolException {
        String numStr = number + "";
        if (numStr.length() > digits) {
            throw new ProtocolException(202, name + " value is too large.");
        } else {
            while(numStr.length() < digits) {
                // Numbers are padded on the left with zeros, so 42 with 5 digits becomes "00042".
                numStr = "0" + numStr;
            }

            this.writeString(numStr);
        }
    }

    public void writeByte(int val) {
        this.writeByte((byte)val);
    }

    public void writeByte(byte val) {
        this.ensureCapacity(1);
        this.buffer[this.writePos++] = val;
        ++this.length;
    }
}
