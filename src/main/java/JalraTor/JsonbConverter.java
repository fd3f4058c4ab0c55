/*
 * Decodes a binary JSON value into serialized JSON text. decode reads the leading type byte and
 * records the reader position after it on offset_stack. It then passes the remaining length to
 * parseValue, which sends codes 0 to 3 to parseContainer and all others to parseScalar.
 * JsonSerializer writes out the resulting JsonValue under the root name. The static fields
 * rootName, offset_stack and offset_count are shared by every call and are reset only by decode,
 * so decode must run before the parse methods.
 */
package JalraTor;

import java.util.ArrayList;

public class JsonbConverter {

    // Public, explicit type definitions
    public static final int TYPE_OBJECT         = 0;
    public static final int TYPE_OBJECT_LARGE   = 1;
    public static final int TYPE_ARRAY          = 2;
    public static final int TYPE_ARRAY_LARGE    = 3;
    public static final int TYPE_LITERAL        = 4;
    public static final int TYPE_INT16          = 5;
    public static final int TYPE_UINT16         = 6;
    public static final int TYPE_INT32          = 7;
    public static final int TYPE_UINT32         = 8;
    public static final int TYPE_INT64          = 9;
    public static final int TYPE_UINT64         = 10;
    public static final int TYPE_DOUBLE         = 11;
    public static final int TYPE_STRING         = 12;
    /**
     * Codes 13 and 14 have no constant, so parseScalar rejects them as invalid scalar types.
     */
    public static final int TYPE_OPAQUE         = 15;

    // Public, object definitions
    public static final int OFFSET_ZERO             = 0;
    public static final int OFFSET_ONE              = 1;
    public static final int OFFSET_SIZE_SMALL       = 2;
    public static final int ENTRY_SIZE_SMALL        = 2;
    public static final int OFFSET_SIZE_LARGE       = 4;
    public static final int ENTRY_SIZE_LARGE        = 4;
    public static final int ENTRY_SIZE_LARGE_OBJECT = 6;
    public static final int ENTRY_SIZE_SMALL_ARRAY  = 3;
    public static final int ENTRY_SIZE_LARGE_ARRAY  = 5;

    public static final int MAX_VALUE_LENGTH    = 15;
    public static final int MAX_KEY_LENGTH      = 15;

    public static String rootName;
    /**
     * Holds reader positions just past a container's type byte. parseContainer reads the entry at
     * index offset_count, and decode stores entry 0.
     */
    public static ArrayList<Integer> offset_stack = new ArrayList<Integer>();
    public static int offset_count = 0;

    public static String decode(byte[] bytes, int offset, int length, String rootName) throws Exception {
        ByteReader bytesWithLen = new ByteReader(bytes, offset, length);
        offset_count = 0;
        JsonbConverter.rootName = rootName;
        offset_stack.clear();
        // The root type byte is consumed here, so length is decremented below and parseValue sees
        // only the payload size.
        byte type = bytesWithLen.readSignedByte();
        offset_stack.add(bytesWithLen.getPosition());
        length--;
        JsonValue json = parseValue(type, bytesWithLen, length);
        JsonSerializer js = new JsonSerializer(json, rootName);
        StringBuilder sb = new StringBuilder();
        JsonSerializer.serialize(sb, js);
        return sb.toString();
    }

    /**
     * Codes 0 to 3 select an object or array in the small or large layout. Every other byte is
     * treated as a scalar, and parseScalar throws for codes it does not know.
     */
    protected static JsonValue parseValue(byte b, ByteReader r, int len) throws Exception {
        JsonValue jval = null;
        switch (b) {
            case TYPE_OBJECT:
                jval = parseContainer(JsonTokenType.OBJECT, r, len, false);
                break;
            case TYPE_OBJECT_LARGE:
                jval = parseContainer(JsonTokenType.OBJECT, r, len, true);
                break;
            case TYPE_ARRAY:
                jval = parseContainer(JsonTokenType.ARRAY, r, len, false);
                break;
            case TYPE_ARRAY_LARGE:
                jval = parseContainer(JsonTokenType.ARRAY, r, len, true);
                break;
            // Implies that we have a scalar type
            default:
                jval = parseScalar(b, r, len);
                break;
        }
        return jval;
    }

    /**
     * Each case first checks that len covers the payload width it is about to read, so a truncated
     * buffer fails with a message naming the type.
     */
    protected static JsonValue parseScalar(byte b, ByteReader r, int len) throws Exception {
        switch(b) {
            case TYPE_LITERAL: {
                if (len < 1)
                    throw new Exception("JSON wrapper: Invalid JSONB literal length.");
                switch (r.readSignedByte()) {
                    case 0:
                        return new JsonValue(JsonTokenType.LITERAL_NULL);
                    case 1:
                        return new JsonValue(JsonTokenType.LITERAL_TRUE);
                    case 2:
                        return new JsonValue(JsonTokenType.LITERAL_FALSE);
                    default:
                        throw new Exception("JSON wrapper: Invalid JSONB literal value.");
                }
            }
            case TYPE_INT16:
                if (len < 2)
                    throw new Exception("JSON wrapper: Invalid JSONB int16 length.");
                // The 16-bit read is unsigned, so casting through short restores the sign: 0xFFFF
                // becomes -1.
                return new JsonValue(JsonTokenType.INT, (int) (short) r.readUnsignedShortLE()); // length 2
            case TYPE_UINT16:
                if (len < 2)
                    throw new Exception("JSON wrapper: Invalid JSONB uint16 length.");
                return new JsonValue(JsonTokenType.UINT, r.readUnsignedShortLE()); // length 2
            case TYPE_INT32:
                if (len < 4)
                    throw new Exception("JSON wrapper: Invalid JSONB int32 length.");
                return new JsonValue(JsonTokenType.INT, r.readIntLE()); // length 4
            case TYPE_UINT32:
                if (len < 4)
                    throw new Exception("JSON wrapper: Invalid JSONB uint32 length.");
                return new JsonValue(JsonTokenType.UINT, r.readIntLE()); // length 4
            case TYPE_INT64:
                if (len < 8)
                    throw new Exception("JSON wrapper: Invalid JSONB int64 length.");
                return new JsonValue(JsonTokenType.INT, r.readLongLE()); // length 8
            case TYPE_UINT64:
                if (len < 8)
                    throw new Exception("JSON wrapper: Invalid JSONB uint64 length.");
                return new JsonValue(JsonTokenType.UINT, r.readLongLE()); // length 8
            case TYPE_DOUBLE:
                if (len < 8)
                    throw new Exception("JSON wrapper: Invalid JSONB double length.");
                return new JsonValue(AbstractStreamReader.doubleLE(r.readBytes(8))); // length 8
            case TYPE_STRING: {
                // These single-element arrays are out-parameters for readVarInt: strLen gets the
                // string's byte length and bytesRead gets the prefix size. For example, prefix
                // byte 0x05 gives strLen 5 and bytesRead 1, so len must be at least 6.
                int[] strLen = {0};
                byte[] bytesRead = {0};
                readVarInt(r, len, strLen, bytesRead);
                if (len < bytesRead[0] + strLen[0]) {
                    throw new Exception("JSON wrapper: Invalid JSONB string length.");
                }
                return new JsonValue(r, strLen[0]); // length bytesRead + strlen
            }
            case TYPE_OPAQUE: {
                if (len < 1)
                    throw new Exception("JSON wrapper: Invalid JSONB opaque length.");
                // The first payload byte is the opaque subtype. The varint after it may use at
                // most len - 1 bytes, and the total check adds that byte back.
                byte opaque_type = r.readSignedByte(); // length 1
                int[] varLen = {0};
                byte[] bytesRead = {0};
                readVarInt(r, len - 1, varLen, bytesRead);
                if (len < 1 + bytesRead[0] + varLen[0]) {
                    throw new Exception("JSON wrapper: Invalid JSONB opaque length.");
                }
                return new JsonValue(opaque_type, r, varLen[0]); // length 1 + bytesRead + varlen
            }
            default:
                throw new Exception("JSON wrapper: Invalid JSONB scalar type.");
        }
    }

    /**
     * Header fields are 2 bytes wide in the small layout and 4 in the large one.
     */
    protected static int offsetWidth(boolean large) {
        return large ? OFFSET_SIZE_LARGE : OFFSET_SIZE_SMALL;
    }

    /**
     * Reads one little-endian header field in the layout's width.
     */
    protected static int readLength(ByteReader r, boolean large) {
        return large ? r.readIntLE() : r.readUnsignedShortLE();
    }

    /**
     * Returns 6 for the large layout and 4 for the small one.
     */
    protected static int objectEntryWidth(boolean large) {
        return large ? ENTRY_SIZE_LARGE_OBJECT : ENTRY_SIZE_LARGE;
    }

    protected static int arrayEntryWidth(boolean large) {
        return large ? ENTRY_SIZE_LARGE_ARRAY : ENTRY_SIZE_SMALL_ARRAY;
    }

    /**
     * The header holds the element count and then the total byte length, so len must cover at
     * least those two fields. minLen adds per-element space to the header. For a small object with
     * count 3 it is 2*2 + 3*4 + 3*3 = 25, and for a small array with count 3 it is 4 + 9 = 13.
     */
    private static JsonValue parseContainer(JsonTokenType token, ByteReader r, int len, boolean large) throws Exception {
        int offsetWidth = offsetWidth(large);
        if (len < 2 * offsetWidth) {
            throw new Exception("JSON wrapper: Invalid JSON array or object length.");
        }
        int offset = offset_stack.get(offset_count);
        int count = readLength(r, large);
        int length = readLength(r, large);
        // Moves back to the position recorded after the type byte, so the reader handed to
        // JsonValue starts at the header rather than past it.
        r.setPosition(offset);
        if (length > len) {
            throw new Exception("JSON wrapper: Invalid JSON array or object length.");
        }
        int minLen = 2 * offsetWidth;
        if (token == JsonTokenType.OBJECT) {
            minLen += count * objectEntryWidth(large);
        }
        minLen += count * arrayEntryWidth(large);
        if (minLen > length) {
            throw new Exception("JSON wrapper: Invalid JSON array or object length.");
        }
        return new JsonValue(token, r, length, count, large);
    }

    /**
     * Decodes an unsigned varint of seven bits per byte, low group first, where a clear high bit
     * ends the value. For example, bytes 0x85 0x01 give 5 | (1 << 7) = 133 with 2 bytes read. If
     * no byte within maxLen ends the value, or maxLen is not positive, it throws.
     */
    private static void readVarInt(ByteReader r, int maxLen, int[] value, byte[] len) throws Exception {
        int limit = maxLen;
        int ret = 0;
        for (int i = 0; i < limit; i++) {
            byte ch = r.readSignedByte();
            ret |= (ch & 0x7f) << (i * 7);
            if ((ch & 0x80) == 0) {
                len[0] = (byte)(i + 1);
                value[0] = ret;
                return;
            }
        }
        throw new Exception("JSON wrapper: Invalid variable length encoding.");
    }
}
