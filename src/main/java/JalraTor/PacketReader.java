/*
 * Reads little-endian numbers and length-prefixed, fixed, terminated and trailing strings from an
 * in-memory byte array, consuming it front to back through one ByteArrayInputStream. Multi-byte
 * numbers are built from readByte, which raises an IOException at end of data, and decoding
 * failures are rewrapped by throwReadError. Most string readers come in pairs: one takes a charset
 * number for CharsetInfo, the other an Encoding whose charset name goes to StringUtils3.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PacketReader {

    private ByteArrayInputStream stream;

    public PacketReader(byte[]buf) {
        this.stream = new ByteArrayInputStream(buf);
    }

    public boolean hasRemaining() {
        return stream.available() > 0;
    }

    /**
     * The first byte picks the form. Up to 0xfb it is the value itself; 0xfc, 0xfd and 0xfe are
     * followed by a 2, 3 or 8 byte value, and 0xff raises an IOException. E.g. bytes fc 34 12 give
     * 0x1234.
     */
    public long readLengthEncoded() throws IOException{
        int type = readByte();
        if (type <= 0xfb) {
            return type;
        } else if (type == 0xfc) {
            return readShort();
        } else if (type == 0xfd) {
            return readInt24();
        } else if (type == 0xfe) {
            return readLong();
        }

        throwEndOfStream();
        // Never reached, since throwEndOfStream always throws; it only satisfies the compiler.
        return 0;
    }

    public String readLengthString(int charset) throws IOException {
        // An 8-byte length is cast to int; if that cast yields a negative number, nothing is read
        // and null is returned.
        int length = (int) readLengthEncoded();
        if (length >= 0) {
            byte [] buf = readBytes(length);
            try {
                return CharsetInfo.decode(buf, charset);
            } catch (Exception e) {
                throwReadError(e);
            }
        }
        return null;
    }

    public String readLengthStringEncoded(Encoding encoding) throws IOException {
        int length = (int) readLengthEncoded();
        if (length >= 0) {
            byte [] buf = readBytes(length);
            try {
                return StringUtils3.decode(buf, encoding.getCharsetName());
            } catch (Exception e) {
                throwReadError(e);
            }
        }
        return null;
    }

    public String readFixedString(int charset, int length) throws IOException {
        byte [] buf = readBytes(length);
        try {
            return CharsetInfo.decode(buf, charset);
        } catch (Exception e) {
            throwReadError(e);
        }

        return null;
    }

    public String readRemainingString(int charset) throws IOException {
        // Decodes whatever is left; with nothing left it decodes an empty array.
        byte[] buf= readRemainingBytes();
        try {
            return CharsetInfo.decode(buf, charset);
        } catch (Exception e) {
            throwReadError(e);
        }

        return "";
    }

    public String readFixedStringEncoded(Encoding encoding, int length) throws IOException {
        byte [] buf = readBytes(length);
        try {
            return StringUtils3.decode(buf, encoding.getCharsetName());
        } catch (Exception e) {
            throwReadError(e);
        }

        return null;
    }

    public String readRemainingStringEncoded(Encoding encoding) throws IOException {
        byte[] buf= readRemainingBytes();
        try {
            return StringUtils3.decode(buf, encoding.getCharsetName());
        } catch (Exception e) {
            throwReadError(e);
        }

        return null;
    }

    public String readNullTerminatedString(Encoding encoding) throws IOException {
        return readTerminatedString(encoding, true);
    }

    /**
     * The terminator width is the byte length of "\0" in the charset, ISO-8859-1 when encoding is
     * null, so in one-byte charsets a single zero byte ends the string. With readToEnd true the
     * loop runs until the terminator, and reaching the end of data throws. With false it also
     * stops quietly when no bytes remain and returns what it collected.
     */
    public String readTerminatedString(Encoding encoding, boolean readToEnd) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte [] endRef;
        String enc = null;

        try {
            enc = (encoding == null) ? "iso-8859-1" : encoding.getCharsetName();
            endRef = StringUtils3.toBytes("\0", enc);
        } catch (Exception e) {
            endRef = new byte[1];
            throwReadError(e);
        }

        while (readToEnd || hasRemaining()) {
            int value = readByte();
            boolean isEnd = true;
            if (value == 0x00) {
                // A zero byte followed by a non-zero byte is kept as data, together with that
                // non-zero byte.
                for (int i = 1; i < endRef.length; i++) {
                    int next = readByte();
                    if (next != 0x00) {
                        // Writes the i zero bytes already consumed before the non-zero byte, so
                        // partial terminators stay in the data; e.g. with a 2-byte terminator,
                        // bytes 00 41 add 00 then 41.
                        buffer.write(new byte[i], 0, i);
                        value = next;
                        isEnd = false;
                        break;
                    }
                }

                if (isEnd) {
                    break;
                }
            }

            buffer.write(value);
        }

        try {
            return StringUtils3.decode(buffer.toByteArray(), enc);
        } catch (Exception e) {
            throwReadError(e);
        }

        return "";
    }

    public String readZeroTerminatedString(int charset) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Same scan as readTerminatedString with readToEnd true, but the terminator comes from
        // CharsetInfo for the charset number.
        byte [] endRef = CharsetInfo.getTerminator(charset);

        while (true) {
            int value = readByte();
            boolean isEnd = true;
            if (value == 0x00) {
                for (int i = 1; i < endRef.length; i++) {
                    int next = readByte();
                    if (next != 0x00) {
                        buffer.write(new byte[i], 0, i);
                        value = next;
                        isEnd = false;
                        break;
                    }
                }

                if (isEnd) {
                    break;
                }
            }

            buffer.write(value);
        }

        try {
            return CharsetInfo.decode(buffer.toByteArray(), charset);
        } catch (Exception e) {
            throwReadError(e);
        }

        return "";
    }

    public String readToEndString(int charset) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        while (true) {
            // Reads the stream directly instead of through readByte, so running out of data ends
            // the loop instead of throwing.
            int value = stream.read();
            if (value == -1) {
                break;
            }

            buffer.write((byte)value);
        }

        try {
            return CharsetInfo.decode(buffer.toByteArray(), charset);
        } catch (Exception e) {
            throwReadError(e);
        }

        return "";
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public int readByte() throws IOException {
        int value = stream.read();
        if (value == -1) {
            throwEndOfStream();
        }
        return value;

    }

    /**
     * The first byte is least significant; e.g. bytes 34 12 give 0x1234. readInt24, readInt and
     * readLong use the same order.
     */
    public int readShort() throws IOException {
        int b1 = readByte();
        int b2 = readByte();
        return (b2 << 8) | b1;
    }

    public int readInt24() throws IOException {
        int b1 = readByte();
        int b2 = readByte();
        int b3 = readByte();
        return (b3 << 16) | (b2 << 8) | b1;
    }

    public int readInt() throws IOException {
        int b1 = readByte();
        int b2 = readByte();
        int b3 = readByte();
        int b4 = readByte();
        // A b4 of 0x80 or more makes the result negative. readUnsignedInt widens each byte to long
        // first, so there bytes ff ff ff ff give 4294967295 instead of -1.
        return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
    }

    public long readUnsignedInt() throws IOException {
        long b1 = readByte();
        long b2 = readByte();
        long b3 = readByte();
        long b4 = readByte();
        return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
    }

    public int readIntOfLength(int count) throws IOException {
        int result = 0;
        int shift = 0;
        // Assembles count bytes little-endian; a count of 0 returns 0 without reading.
        for (; count-- > 0; shift++) {
            int b = readByte();
            result |= b << 8 * shift;
        }
        return result;
    }

    public long readLong() throws IOException {
        long b1 = readByte();
        long b2 = readByte();
        long b3 = readByte();
        long b4 = readByte();
        long b5 = readByte();
        long b6 = readByte();
        long b7 = readByte();
        long b8 = readByte();
        return (b8 << 56) | (b7 << 48) | (b6 << 40) | (b5 << 32)
                | (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
    }

    /**
     * Unlike readByte, this does not throw at end of data: read copies what remains, and any
     * unfilled trailing entries stay zero. A negative length fails in the array allocation.
     */
    public byte[] readBytes(int length) {
        byte[] value = new byte[length];
        stream.read(value, 0, length);
        return value;
    }

    /**
     * Advances by reading into a discarded array.
     */
    public void skipBytes(int length) {
        readBytes(length);
    }

    public byte[] readRemainingBytes() {
        return readBytes(stream.available());
    }

    private void throwEndOfStream() throws IOException {
        throwReadError(null);
    }

    /**
     * Always throws. With a nested exception only its message is kept; otherwise a formatted
     * read-error message is used.
     */
    private void throwReadError(Exception nested)
            throws IOException
    {
        if (nested != null) {
            String nestedMsg = nested.getMessage();
            throw new IOException(nestedMsg);
        }

        throw new IOException(ErrorFactory4.format("Cannot read bytes from the stream."));
    }
}
