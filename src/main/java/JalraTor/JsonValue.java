/*
 * Represents one decoded JSON value read from a binary buffer: numbers hold a long or a double
 * directly, while strings, opaque values and containers keep a ByteReader over their encoded
 * bytes. For containers, getElement and getKey compute entry positions from the widths
 * JsonbConverter reports for keyFlag. They then seek the shared reader relative to the base held
 * in JsonbConverter.offset_stack at offset_count and pass the bytes to JsonbConverter for
 * decoding. Because the reader and the offset stack are shared, every lookup depends on that stack
 * slot holding this container's base.
 */
package JalraTor;

class JsonValue {
    private JsonTokenType type;
    private ByteReader data;
    private long longValue;
    private double doubleValue;
    /**
     * size bounds entry indexes, while length bounds byte offsets within the container data.
     */
    private int size;
    private int length;
    private int subtype;
    /**
     * keyFlag is passed to every JsonbConverter width call, so it fixes the layout of the entry
     * tables.
     */
    private boolean keyFlag;

    protected JsonValue(JsonTokenType type, ByteReader dataCopy, int index, int length, boolean keyFlag) {
        this.type = type;
        this.data = dataCopy;
        // The index argument becomes the byte extent and the length argument becomes the entry
        // count, which matches how getElement and getKey use the two fields.
        this.length = index;
        this.size = length;
        this.keyFlag = keyFlag;
    }

    protected JsonValue(int opaqueType, ByteReader dataCopy, int index) {
        this.type = JsonTokenType.OPAQUE;
        // subtype is only set for OPAQUE values and stays 0 for every other type.
        this.subtype = opaqueType;
        this.data = dataCopy;
        this.length = index;
    }

    protected JsonValue(ByteReader dataCopy, int index) {
        this.type = JsonTokenType.STRING;
        this.data = dataCopy;
        this.length = index;
    }

    protected JsonValue(JsonTokenType type, long longVal) {
        this.type = type;
        this.longValue = longVal;
    }

    protected JsonValue(double doubleVal) {
        this.type = JsonTokenType.DOUBLE;
        this.doubleValue = doubleVal;
    }

    protected JsonValue(JsonTokenType type) {
        this.type = type;
    }

    protected JsonTokenType getType() {
        return this.type;
    }

    protected int getSubtype() {
        return this.subtype;
    }

    protected ByteReader getData() {
        // Containers also keep a reader, but only strings and opaque values expose it through this
        // getter.
        if (this.type != JsonTokenType.STRING && this.type != JsonTokenType.OPAQUE) {
            return null;
        }
        return this.data;
    }

    protected double getDoubleValue() {
        return this.doubleValue;
    }

    protected long getLongValue() {
        return this.longValue;
    }

    protected int getLength() {
        return this.length;
    }

    protected long getLongValueCopy() {
        return this.longValue;
    }

    protected int getSize() {
        return this.size;
    }

    /**
     * Offsets are relative to the base stored in JsonbConverter.offset_stack at the current
     * depth; for tag types 0 to 3 a nested container pushes its base one level deeper.
     */
    protected JsonValue getElement(int index) throws Exception {
        // Entries are numbered from zero, so an index equal to size is already out of range.
        if (index >= this.size) {
            throw new Exception("JSON wrapper: Invalid index: " + index + ". Index must be within the range of: " + this.size + ".");
        }
        int entryBytes = JsonbConverter.arrayEntryWidth(this.keyFlag);
        int bytesToArrayStart = valueOffset(index);
        int sharedSeek = JsonbConverter.offset_stack.get(JsonbConverter.offset_count);
        this.data.setPosition(sharedSeek + bytesToArrayStart);
        byte tagType = this.data.readSignedByte();
        // Tags 4 to 6 are always stored inline in the entry, and tags 7 and 8 only when keyFlag is
        // set; for these the value occupies the entry bytes left after the tag byte.
        if (isInlineType(tagType, this.keyFlag)) {
            return JsonbConverter.parseScalar(tagType, this.data, entryBytes - 1);
        }
        // Any other tag is followed by an offset, relative to the shared base, at which the
        // value's own record starts.
        int recordStart = JsonbConverter.readLength(this.data, this.keyFlag);
        if (tagType == 0 || tagType == 1 || tagType == 2 || tagType == 3) {
            // For tags 0 to 3 the absolute start of the nested record is inserted at offset_count
            // + 1, so that the child's lookups can find their base.
            JsonbConverter.offset_stack.add(JsonbConverter.offset_count + 1, Integer.valueOf(sharedSeek + recordStart));
        }
        // The record must start after this entry and within the extent: with an entry at byte 10
        // and entryBytes 3, an offset of 12 is rejected and an offset of 13 is accepted.
        if (this.length >= recordStart && recordStart >= entryBytes + bytesToArrayStart) {
            // The shared reader is returned to the base position before the child reader is built
            // over the bytes from the record start to the end of the extent.
            this.data.setPosition(sharedSeek);
            return JsonbConverter.parseValue(tagType, new ByteReader(this.data.getBuffer(), sharedSeek + recordStart, this.length - recordStart), this.length - recordStart);
        }
        throw new Exception("JSON wrapper: Invalid value offset: " + recordStart + ". Offset must be within a valid range.");
    }

    protected JsonValue getKey(int index) throws Exception {
        if (index >= this.size) {
            throw new Exception("JSON wrapper: Invalid index: " + index + ". Index must be within the range of: " + this.size + ".");
        }
        JsonbConverter.offsetWidth(this.keyFlag);
        int entryBytes = JsonbConverter.objectEntryWidth(this.keyFlag);
        int valueWidth = JsonbConverter.arrayEntryWidth(this.keyFlag);
        int arrayStart = keyOffset(index);
        int sharedSeek = JsonbConverter.offset_stack.get(JsonbConverter.offset_count);
        this.data.setPosition(sharedSeek + arrayStart);
        int keyValueOffset = JsonbConverter.readLength(this.data, this.keyFlag);
        // Each key entry is an offset of the keyFlag width, followed by a two-byte little-endian
        // key length.
        int keyLength = this.data.readUnsignedShortLE();
        // The key bytes must lie past all the remaining key entries and all the value entries, and
        // must end inside the extent; for index 0 of 2 keys, the offset must be at least
        // arrayStart + 2 * entryBytes + 2 * valueWidth.
        if (keyValueOffset >= arrayStart + (this.size - index) * entryBytes + this.size * valueWidth && this.length >= keyValueOffset + keyLength) {
            this.data.setPosition(sharedSeek);
            ByteReader keyRange = new ByteReader(this.data.getBuffer(), sharedSeek + keyValueOffset, keyLength);
            // The key is returned as a STRING value whose extent equals the key length.
            return new JsonValue(keyRange, keyLength);
        }
        throw new Exception("JSON wrapper: Invalid key offset or length during key extraction.");
    }

    private int keyOffset(int index) {
        // Entry tables begin after two fields of the offset width.
        int wordSize = 2 * JsonbConverter.offsetWidth(this.keyFlag);
        return wordSize + index * JsonbConverter.objectEntryWidth(this.keyFlag);
    }

    private int valueOffset(int index) {
        int startOffset = 2 * JsonbConverter.offsetWidth(this.keyFlag);
        if (this.type == JsonTokenType.OBJECT) {
            // Objects place all their key entries before the value entries. With offsetWidth 2,
            // objectEntryWidth 4, arrayEntryWidth 3 and size 2, value 1 is at 4 + 8 + 3 = 15,
            // whereas an array's value 1 is at 4 + 3 = 7.
            startOffset += this.size * JsonbConverter.objectEntryWidth(this.keyFlag);
        }
        return startOffset + JsonbConverter.arrayEntryWidth(this.keyFlag) * index;
    }

    private static boolean isInlineType(byte type, boolean flag) {
        switch (type) {
            case 4:
            case 5:
            case 6:
                return true;
            case 7:
            case 8:
                return flag;
        }
        return false;
    }
}
