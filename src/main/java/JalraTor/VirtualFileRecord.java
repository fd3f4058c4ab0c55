/*
 * Holds the fields of a virtual file header record and converts them to and from fixed-width byte
 * layouts, with the layout chosen by a protocol version number. parseHeader and parseReasonHeader
 * reset the record, then read fields at fixed offsets and, for version 3, two length-prefixed user
 * data blocks, checking bounds before each block read. writeHeader and writeReasonHeader append an
 * "E" or "N" record to a caller's buffer. For version 3 they either echo the stored blocks, sign
 * encodeHeader's output and send that as the second block, or write empty lengths. Versions below
 * 2 use 6-character dates and times; later versions use 8 and 10.
 */
package JalraTor;

class VirtualFileRecord {

    private String name;
    private String date;
    private String time;
    private String reserved;
    private String destination;
    private String originator;
    private byte[] userData;
    private byte[] userDataExtra;
    private String creator;
    private String reasonText;
    private int reasonCode;
    /**
     * Starts true after reset; when it is false, encodeHeader leaves out the creator even if a
     * reason code is set.
     */
    private boolean active;

    public VirtualFileRecord() {
        reset();
    }

    /**
     * Uses empty strings and arrays, so the getters and length checks never see null after
     * construction or parsing.
     */
    private void reset() {
        name = "";
        date = "";
        time = "";
        reserved = "";
        destination = "";
        originator = "";
        userData = new byte[0];
        userDataExtra = new byte[0];
        creator = "";
        reasonText = "";
        reasonCode = 0;
        active = true;
    }

    public String getName() {
        return name;
    }

    /**
     * The stored date and time in the given output format.
     */
    public String getDateTime(String format) {
        return VirtualFileHeader.formatTimestamp(date, time, format);
    }

    public String getDestination() {
        return destination;
    }

    public String getOriginator() {
        return originator;
    }

    public byte[] getUserData() {
        return userData;
    }

    public String getUserDataText() {
        // An empty array gives "" without calling the converter; getUserDataExtraText does the
        // same.
        if (userData.length == 0) return "";
        return ByteUtil.bytesToText(userData);
    }

    public byte[] getUserDataExtra() {
        return userDataExtra;
    }

    public String getUserDataExtraText() {
        if (userDataExtra.length == 0) return "";
        return ByteUtil.bytesToText(userDataExtra);
    }

    public String getCreator() {
        return creator;
    }

    public String getReasonText() {
        return reasonText;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public boolean isActive() {
        return active;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * For version 2 or later, characters 0 to 7 of the normalized value become the date and the
     * rest the time; for older versions the split is at 6. A normalized value shorter than the
     * split point throws StringIndexOutOfBoundsException.
     */
    public void setTimestamp(String timestamp, int version) {
        String ts = VirtualFileHeader.normalizeTimestamp(timestamp, version);
        if (version >= 2) {
            // 8-character date, rest is the time.
            date = ts.substring(0, 8);
            time = ts.substring(8);
        } else {
            // 6-character date, rest is the time.
            date = ts.substring(0, 6);
            time = ts.substring(6);
        }
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public void setUserData(String userData) {
        if (userData == null || userData.length() == 0) this.userData = new byte[0];
        this.userData = ByteUtil.textToBytes(userData);
    }

    public void setUserDataExtra(String userDataExtra) {
        if (userDataExtra == null || userDataExtra.length() == 0) this.userDataExtra = new byte[0];
        this.userDataExtra = ByteUtil.textToBytes(userDataExtra);
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * The init setters fill a field only while it is still empty or zero, so the first value wins;
     * the plain setters always overwrite.
     */
    public void initReasonText(String reasonText) {
        if (this.reasonText == null || this.reasonText.length() == 0) this.reasonText = reasonText;
    }

    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }

    public void initReasonCode(int reasonCode) {
        if (this.reasonCode == 0) this.reasonCode = reasonCode;
    }
    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    /**
     * Sets the flag that encodeHeader checks before writing the creator.
     */
    public void setEnveloped(boolean active) {
        this.active = active;
    }

    /**
     * Builds the bytes that the write methods sign: a 26-wide name, date and time at 6 and 6 or 8
     * and 10 wide by version, 25-wide destination and originator, a 25-wide creator only when a
     * reason code is set and active is true, then userData with no length prefix. For version 2
     * without a creator, the declared widths add up to 94 before userData.
     */
    public byte[] encodeHeader(int version) {
        PacketBuffer pkt = new PacketBuffer(false);
        pkt.writeField(name, 26, "Virtual File Name");
        if (version >= 2) {
            pkt.writeField(date, 8, "Virtual File Date");
            pkt.writeField(time, 10, "Virtual File Time");
        }
        else {
            pkt.writeField(date, 6, "Virtual File Date");
            pkt.writeField(time, 6, "Virtual File Time");
        }
        pkt.writeField(destination, 25, "Destination");
        pkt.writeField(originator, 25, "Originator");
        if (reasonCode != 0  &&  active) {
            pkt.writeField(this.creator, 25, "Creator");
        }
        pkt.writeBytes(userData);
        return pkt.toByteArray();
    }

    /**
     * Reads skip the byte at offset and start at offset+1. Both date layouts end at offset+48,
     * followed by reserved (8), destination (25), and originator (25), which ends at offset+106,
     * where the version-3 length of the first block sits.
     */
    public void parseHeader(byte[] bytes, int offset, int version) {
        reset();
        name = ByteUtil.readString(bytes, offset+1, 26).trim();
        if (version < 2) {
            date = ByteUtil.readString(bytes, offset+36, 6);
            time = ByteUtil.readString(bytes, offset+42, 6);
        }
        else {
            date = ByteUtil.readString(bytes, offset+30, 8);
            time = ByteUtil.readString(bytes, offset+38, 10);
        }
        reserved = ByteUtil.readString(bytes, offset+48, 8).trim();
        destination = ByteUtil.readString(bytes, offset+56, 25).trim();
        originator = ByteUtil.readString(bytes, offset+81, 25).trim();
        if (version == 3) {
            // Example: a first length of 5 puts userData at offsets 108 to 112, the second length
            // at 113 and 114, and the second block from 115.
            checkRange(bytes, offset+106, 2);
            // Both length-prefixed blocks are always read, so an empty first block still leaves
            // the second block readable.
            {
                int recordLen;
                recordLen = PacketBuffer.readLength(bytes[offset+106], bytes[offset+107]);
                checkRange(bytes, offset+108, recordLen);
                checkRange(bytes, offset+108+recordLen, 2);
                userData = ByteUtil.copyRange(bytes, offset+108, recordLen);
                int secondRecordLen;
                secondRecordLen = PacketBuffer.readLength(bytes[offset+108+recordLen], bytes[offset+108+recordLen+1]);
                checkRange(bytes, offset+108+recordLen+2, secondRecordLen);
                userDataExtra = ByteUtil.copyRange(bytes, offset+108+recordLen+2, secondRecordLen);
            }
        }
    }

    /**
     * The reason layout has fixed date and time widths of 8 and 10 for every version. The reason
     * code is 2 digits at offset+126 and the text length is 3 digits at offset+128.
     * Integer.parseInt throws NumberFormatException if these are not digits.
     */
    public void parseReasonHeader(byte[] bytes, int offset, int version) {
        reset();
        name = ByteUtil.readString(bytes, offset+1, 26).trim();
        date = ByteUtil.readString(bytes, offset+33, 8);
        time = ByteUtil.readString(bytes, offset+41, 10);
        destination = ByteUtil.readString(bytes, offset+51, 25).trim();
        originator = ByteUtil.readString(bytes, offset+76, 25).trim();
        creator = ByteUtil.readString(bytes, offset+101, 25).trim();
        reasonCode = Integer.parseInt(ByteUtil.readString(bytes, offset+126, 2));
        // Example: the digits "012" give 12 bytes of reason text at offset+131 to offset+142; for
        // version 3 the first block length then starts at offset+143.
        int reasonTextTotal = Integer.parseInt(ByteUtil.readString(bytes, offset+128, 3));
        checkRange(bytes, offset+131, reasonTextTotal);
        reasonText = ByteUtil.readString(bytes, offset+131, reasonTextTotal);
        if (version == 3) {
            checkRange(bytes, offset+131+reasonTextTotal, 2);
            // As in parseHeader, both length-prefixed blocks are always read.
            {
                int userDataLen;
                userDataLen = PacketBuffer.readLength(bytes[offset+131+reasonTextTotal], bytes[offset+131+reasonTextTotal+1]);
                checkRange(bytes, offset+131+reasonTextTotal+2, userDataLen);
                checkRange(bytes, offset+131+reasonTextTotal+2+userDataLen, 2);
                userData = ByteUtil.copyRange(bytes, offset+131+reasonTextTotal+2, userDataLen);
                int userDataExtraLen;
                userDataExtraLen = PacketBuffer.readLength(bytes[offset+131+reasonTextTotal + 2 + userDataLen], bytes[offset+131+reasonTextTotal + 2 + userDataLen + 1]);
                checkRange(bytes, offset+131+reasonTextTotal + 2 + userDataLen + 2, userDataExtraLen);
                userDataExtra = ByteUtil.copyRange(bytes, offset+131+reasonTextTotal + 2 + userDataLen + 2, userDataExtraLen);
            }
        }
    }

    /**
     * Rejects a negative start or length, and any range that ends past the array. Writing the
     * check as start > length - len avoids overflowing start + len. With a 110-byte array and
     * start 108, length 2 passes and length 3 throws.
     */
    private static void checkRange(byte[] bytes, int start, int length) {
        if (start < 0 || length < 0 || start > bytes.length - length) {
            throw new IllegalArgumentException("Header field exceeds packet length.");
        }
    }

    /**
     * Fills the fields from the header's getters; userDataExtra, creator, and the reason fields
     * keep their current values.
     */
    public void copyFrom(VirtualFileHeader header) {
        name = header.getVirtualFileName();
        date = header.getFileDate();
        time = header.getFileTime();
        reserved = header.getUserData();
        destination = header.getOriginator();
        originator = header.getDestination();
        userData = header.getData();
    }

    /**
     * Writes the "E" marker, then the fields; the reserved width is 3 for version 2 or later and 9
     * for older versions, and the user data field is written as 8 blank characters.
     */
    public void writeHeader(PacketBuffer pkt, int version, Certificate2 signCert, Object trackId, boolean isListing) {
        pkt.writeString("E");
        pkt.writeField(name, 26, "Virtual File Name");
        if (version >= 2) {
            pkt.writeField("", 3, "Reserved");
            pkt.writeField(date, 8, "Virtual File Date");
            pkt.writeField(time, 10, "Virtual File Time");
        }
        else {
            pkt.writeField("", 9, "Reserved");
            pkt.writeField(date, 6, "Virtual File Date");
            pkt.writeField(time, 6, "Virtual File Time");
        }
        pkt.writeField("", 8, "User Data");
        pkt.writeField(destination, 25, "Destination");
        pkt.writeField(originator, 25, "Originator");
        if (version == 3) {
            // Version 3 has three cases: a listing echoes the blocks read earlier, a certificate
            // produces a signature, and otherwise both blocks are written as empty.
            if (isListing) {
                // Reuse the user data blocks that were read in.
                byte [] secondField = userData;
                byte [] thirdField = userDataExtra;
                // Both user data blocks, each with a 2-byte length prefix.
                pkt.writeByte((secondField.length >> 8) & 0xFF);
                pkt.writeByte((secondField.length) & 0xFF);
                pkt.writeBytes(secondField);
                pkt.writeByte((thirdField.length >> 8) & 0xFF);
                pkt.writeByte((thirdField.length) & 0xFF);
                pkt.writeBytes(thirdField);
            }
            else if (null != signCert) {
                byte [] secondField = userData;
                HeaderUtil util = new HeaderUtil(null, trackId);
                util.setArmored(false);
                util.config("IncludeHeaders=false");
                util.config("IncludeInternalHeaders=false");
                util.setCertificate(signCert);
                util.setInputData(encodeHeader(version));
                util.setDetached(false);
                util.sign();

                byte [] thirdField = util.getOutputData();
                // Both user data blocks, each with a 2-byte length prefix.
                pkt.writeByte((secondField.length >> 8) & 0xFF);
                pkt.writeByte((secondField.length) & 0xFF);
                pkt.writeBytes(secondField);
                pkt.writeByte((thirdField.length >> 8) & 0xFF);
                pkt.writeByte((thirdField.length) & 0xFF);
                pkt.writeBytes(thirdField);
                userDataExtra = thirdField;
            }
            else {
                // 2 length bytes for first block, and 2 for second block.
                pkt.writeBytes(new byte[4]);
                userData = new byte[0];
                userDataExtra = new byte[0];
            }
        } else {
            // Versions other than 3 write no user data blocks and clear both stored blocks.
            userData = new byte[0];
            userDataExtra = new byte[0];
        }
    }

    public void writeReasonHeader(PacketBuffer pkt, int version, Certificate2 signCert, Object trackId, boolean isListing) {
        // An empty creator falls back to the originator, and a null reason text becomes "" before
        // it is encoded.
        if (creator.length() == 0) {
            creator = originator;
        }
        if (reasonText == null) reasonText = "";
        byte [] reasonTextData = ByteUtil.toBytes(reasonText);
        pkt.writeString("N");
        pkt.writeField(name, 26, "Virtual File Name");
        if (version >= 2) {
            pkt.writeField("", 6, "Reserved");
            pkt.writeField(date, 8, "Virtual File Date");
            pkt.writeField(time, 10, "Virtual File Time");
        }
        else {
            pkt.writeField("", 9, "Reserved");
            pkt.writeField(date, 6, "Virtual File Date");
            pkt.writeField(time, 6, "Virtual File Time");
        }
        pkt.writeField(destination, 25, "Destination");
        pkt.writeField(originator, 25, "Originator");
        pkt.writeField(creator, 25, "Creator");
        pkt.writeNumber(reasonCode, 2, "Reason code");
        // The 3-digit length counts the encoded bytes of the reason text, not its characters, and
        // the same bytes follow it.
        pkt.writeNumber(reasonTextData.length, 3, "Reason text length");
        pkt.writeBytes(reasonTextData);
        if (version == 3) {
            if (isListing) {
                // Reuse the user data blocks that were read in.
                byte [] secondField = userData;
                byte [] thirdField = userDataExtra;
                // Both user data blocks, each with a 2-byte length prefix.
                pkt.writeByte((secondField.length >> 8) & 0xFF);
                pkt.writeByte((secondField.length) & 0xFF);
                pkt.writeBytes(secondField);
                pkt.writeByte((thirdField.length >> 8) & 0xFF);
                pkt.writeByte((thirdField.length) & 0xFF);
                pkt.writeBytes(thirdField);
            }
            else if (null != signCert) {
                byte [] secondField = userData;
                HeaderUtil util = new HeaderUtil(null, trackId);
                util.setArmored(false);
                util.config("IncludeHeaders=false");
                util.config("IncludeInternalHeaders=false");
                util.setCertificate(signCert);
                // Signs the same encodeHeader output as writeHeader; it includes the creator only
                // when a reason code is set and active is true.
                util.setInputData(encodeHeader(version));
                util.setDetached(false);
                util.sign();

                byte [] thirdField = util.getOutputData();
                // Both user data blocks, each with a 2-byte length prefix.
                pkt.writeByte((secondField.length >> 8) & 0xFF);
                pkt.writeByte((secondField.length) & 0xFF);
                pkt.writeBytes(secondField);
                pkt.writeByte((thirdField.length >> 8) & 0xFF);
                pkt.writeByte((thirdField.length) & 0xFF);
                pkt.writeBytes(thirdField);
                userDataExtra = thirdField;
            }
            else {
                // 2 length bytes for first block, and 2 for second block.
                pkt.writeBytes(new byte[4]);
                userData = new byte[0];
                userDataExtra = new byte[0];
            }
        } else {
            userData = new byte[0];
            userDataExtra = new byte[0];
        }
    }
}
