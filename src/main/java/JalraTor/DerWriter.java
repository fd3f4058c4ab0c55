package JalraTor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DER in both directions. Made empty, it builds an encoding: raw bytes, tag-length-value
 * elements, constructed elements opened and closed in nesting order, or the whole content wrapped
 * in one more tag. Made from an encoded element, it reads it: the tag, the content, the child
 * elements (parsed on first use), and a cursor that reads the children one after another.
 */
class DerWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<int[]> open = new ArrayList<int[]>();

    // The element read, in full.
    byte[] encoded;
    private int tag = -1;
    private int contentStart;
    private int contentLength;
    private List<DerWriter> children;
    private int cursor = 0;

    public DerWriter() {
    }

    public DerWriter(byte[] encoded) {
        this.encoded = encoded;
        if (encoded.length < 2) {
            throw new ProtocolException(446, "Error decoding.");
        }
        this.tag = encoded[0] & 0xFF;
        int[] header = readHeader(encoded, 0, encoded.length);
        this.contentStart = header[0];
        this.contentLength = header[1] < 0 ? encoded.length - header[0] - 2 : header[1];
    }

    // Returns the content start and length of the element at offset; length -1 for indefinite.
    private static int[] readHeader(byte[] data, int offset, int end) {
        if ((data[offset] & 0x1F) == 31) {
            throw new ProtocolException(305, "Unsupported version.");
        }
        int pos = offset + 1;
        if (pos >= end) {
            throw new ProtocolException(446, "Error decoding.");
        }
        int first = data[pos++] & 0xFF;
        if (first < 0x80) {
            return checkedHeader(pos, first, end);
        }
        int count = first & 0x7F;
        if (count == 0) {
            return new int[] { pos, -1 };
        }
        if (count > 4 || pos + count > end) {
            throw new ProtocolException(446, "Error decoding.");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (data[pos++] & 0xFF);
        }
        return checkedHeader(pos, length, end);
    }

    private static int[] checkedHeader(int start, int length, int end) {
        if (length < 0 || start + length > end) {
            throw new ProtocolException(446, "Error decoding.");
        }
        return new int[] { start, length };
    }

    // The end of the element at offset; an indefinite one ends after its 00 00 marker.
    private static int elementEnd(byte[] data, int offset, int end) {
        int[] header = readHeader(data, offset, end);
        if (header[1] >= 0) {
            return header[0] + header[1];
        }
        int pos = header[0];
        while (pos + 1 < end && (data[pos] != 0 || data[pos + 1] != 0)) {
            pos = elementEnd(data, pos, end);
        }
        if (pos + 1 >= end) {
            throw new ProtocolException(446, "Error decoding.");
        }
        return pos + 2;
    }

    /**
     * True when the bytes hold exactly one well-formed element.
     */
    public static boolean isValid(byte[] data) {
        try {
            return data != null && data.length >= 2 && elementEnd(data, 0, data.length) == data.length;
        } catch (ProtocolException e) {
            return false;
        }
    }

    /**
     * Parses the child elements of the content once.
     */
    public void parse() {
        if (this.children != null) {
            return;
        }
        List<DerWriter> list = new ArrayList<DerWriter>();
        int pos = this.contentStart;
        int end = this.contentStart + this.contentLength;
        while (pos < end) {
            if (pos + 1 < end && this.encoded[pos] == 0 && this.encoded[pos + 1] == 0) {
                break;
            }
            int next = elementEnd(this.encoded, pos, end);
            list.add(new DerWriter(Arrays.copyOfRange(this.encoded, pos, next)));
            pos = next;
        }
        this.children = list;
    }

    public int getTag() {
        return this.tag;
    }

    public byte[] getEncoded() {
        return this.encoded;
    }

    public byte[] getContent() {
        return getContent(0);
    }

    /**
     * The content from the given offset on.
     */
    public byte[] getContent(int offset) {
        return Arrays.copyOfRange(this.encoded, this.contentStart + offset, this.contentStart + this.contentLength);
    }

    /**
     * The whole element, as it was read.
     */
    public ByteCursor getValue() {
        ByteCursor value = new ByteCursor();
        value.data = this.encoded;
        return value;
    }

    public int getChildCount() {
        parse();
        return this.children.size();
    }

    public DerWriter getChild(int index) {
        parse();
        if (index < 0 || index >= this.children.size()) {
            throw new ProtocolException(446, "Error decoding.");
        }
        return this.children.get(index);
    }

    /**
     * The first child with the given tag, or null.
     */
    public DerWriter findTagged(int childTag) {
        parse();
        for (DerWriter child : this.children) {
            if (child.tag == childTag) {
                return child;
            }
        }
        return null;
    }

    /**
     * The content, from the given offset on, as a signed big-endian integer.
     */
    public int getInteger(int offset) {
        return bytesToInt(getContent(offset));
    }

    static int bytesToInt(byte[] content) {
        if (content.length == 0 || content.length > 4) {
            throw new ProtocolException(446, "Error decoding.");
        }
        int value = content[0];
        for (int i = 1; i < content.length; i++) {
            value = (value << 8) | (content[i] & 0xFF);
        }
        return value;
    }

    /**
     * The bits of a BIT STRING, without its leading count of unused bits.
     */
    public byte[] getBitString() {
        return getContent(1);
    }

    /**
     * The content as a dotted object identifier, such as 1.2.840.113549.
     */
    public String getOidString() {
        return oidToString(getContent());
    }

    static String oidToString(byte[] content) {
        StringBuilder text = new StringBuilder();
        long value = 0;
        boolean first = true;
        for (int i = 0; i < content.length; i++) {
            value = (value << 7) | (content[i] & 0x7F);
            if ((content[i] & 0x80) != 0) {
                continue;
            }
            if (first) {
                int top = value < 80 ? (int) (value / 40) : 2;
                text.append(top).append('.').append(value - top * 40);
                first = false;
            } else {
                text.append('.').append(value);
            }
            value = 0;
        }
        return text.toString();
    }

    static byte[] oidToBytes(String oid) {
        String[] parts = oid.split("\\.");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int i = 1; i < parts.length; i++) {
            long value = Long.parseLong(parts[i]) + (i == 1 ? 40L * Long.parseLong(parts[0]) : 0);
            int groups = 1;
            while ((value >>> (7 * groups)) != 0) {
                groups++;
            }
            for (int g = groups - 1; g >= 0; g--) {
                content.write((int) ((value >>> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
            }
        }
        return content.toByteArray();
    }

    /**
     * The tag of the next child the cursor reads, or -1 when none is left.
     */
    public int peekTag() {
        parse();
        return this.cursor < this.children.size() ? this.children.get(this.cursor).tag : -1;
    }

    /**
     * The number of children the cursor has yet to read.
     */
    public int count() {
        return getChildCount() - this.cursor;
    }

    public DerWriter readSequence() {
        return getChild(this.cursor++);
    }

    /**
     * The content of the next OCTET STRING child, skipping others such as a version INTEGER; an
     * element that is itself an OCTET STRING gives its own content.
     */
    public byte[] readOctetString() {
        if (this.tag == 4) {
            return getContent();
        }
        while (peekTag() != 4) {
            readSequence();
        }
        return readSequence().getContent();
    }

    public int readInteger() {
        return readSequence().getInteger(0);
    }

    public String readOid() {
        return readSequence().getOidString();
    }

    /**
     * Appends bytes as they are.
     */
    public void write(byte[] data) {
        this.out.write(data, 0, data.length);
    }

    /**
     * Appends one element: the tag, the DER length and the content.
     */
    public void write(byte[] content, int elementTag) {
        this.out.write(elementTag);
        writeLength(this.out, content.length);
        write(content);
    }

    private static void writeLength(ByteArrayOutputStream target, int length) {
        if (length < 0x80) {
            target.write(length);
            return;
        }
        int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
        target.write(0x80 | count);
        for (int i = count - 1; i >= 0; i--) {
            target.write(length >>> (8 * i));
        }
    }

    public void append(DerWriter other) {
        write(other.toByteArray());
    }

    public void writeInteger(int value) {
        write(intToBytes(value), 2);
    }

    /**
     * The shortest two's complement form of value, most significant byte first.
     */
    static byte[] intToBytes(int value) {
        int count = 4;
        while (count > 1 && ((value >> (8 * (count - 1) - 1)) == 0 || (value >> (8 * (count - 1) - 1)) == -1)) {
            count--;
        }
        byte[] content = new byte[count];
        for (int i = 0; i < count; i++) {
            content[i] = (byte) (value >>> (8 * (count - 1 - i)));
        }
        return content;
    }

    /**
     * Appends an OBJECT IDENTIFIER given in dotted form, such as 2.5.4.3.
     */
    public void writeOid(String oid) {
        write(oidToBytes(oid), 6);
    }

    public void addOctetString(byte[] value) {
        write(value, 4);
    }

    public void addOctetString(String value) {
        addOctetString(value.getBytes(StandardCharsets.UTF_8));
    }

    public void addBoolean(boolean value, int elementTag) {
        write(new byte[] { (byte) (value ? 0xFF : 0) }, elementTag);
    }

    /**
     * Opens a constructed element that holds what is written until the matching endSequence.
     */
    public void beginTagged(int elementTag) {
        this.open.add(new int[] { elementTag, this.out.size() });
    }

    public void beginSequence() {
        beginTagged(0x30);
    }

    /**
     * Closes the constructed element opened last.
     */
    public void endSequence() {
        if (this.open.isEmpty()) {
            throw new ProtocolException(446, "No open element to close.");
        }
        int[] element = this.open.remove(this.open.size() - 1);
        byte[] all = this.out.toByteArray();
        this.out.reset();
        this.out.write(all, 0, element[1]);
        write(Arrays.copyOfRange(all, element[1], all.length), element[0]);
    }

    /**
     * Closes every element still open.
     */
    public void finish() {
        while (!this.open.isEmpty()) {
            endSequence();
        }
    }

    /**
     * Makes everything written so far the content of one element with the given tag.
     */
    public void wrap(int elementTag) {
        byte[] content = this.out.toByteArray();
        this.out.reset();
        write(content, elementTag);
    }

    public byte[] toByteArray() {
        return this.out.toByteArray();
    }

    public ByteCursor toCursor() {
        ByteCursor value = new ByteCursor();
        value.data = toByteArray();
        return value;
    }
}
