package JalraTor;

public class BinaryBuffer {
    private ByteQueue buffer = new ByteQueue();

    public int appendString(String value) {
        if (value != null) {
            this.buffer.append(ByteUtil.stringToBytes(value));
        }
        return 0;
    }

    public int appendStringPrefix(String value, int length) {
        if (length > 0) {
            this.buffer.append(ByteUtil.stringToBytes(value.substring(0, length)));
        }
        return 0;
    }

    public int appendBytes(byte[] data) {
        if (data != null) {
            this.buffer.append(data);
        }
        return 0;
    }

    public int appendBytesPrefix(byte[] data, int length) {
        if (length > 0) {
            this.buffer.appendRange(data, 0, length);
        }
        return 0;
    }

    public int appendBytesRange(byte[] data, int offset, int length) {
        if (length > 0) {
            this.buffer.appendRange(data, offset, offset + length);
        }
        return 0;
    }

    public int appendInt(int value) {
        this.buffer.append(ByteUtil.stringToBytes("" + value));
        return 0;
    }

    public int insertString(String value) {
        if (value == null) {
            value = "";
        }
        this.buffer.set(ByteUtil.stringToBytes(value));
        return 0;
    }

    public int insertStringPrefix(String value, int length) {
        if (value == null) {
            value = "";
        }
        if (length >= 0) {
            this.buffer.set(ByteUtil.stringToBytes(value.substring(0, length)));
        }
        return 0;
    }

    public int insertBytes(byte[] data) {
        if (data == null) {
            return this.clear();
        }
        this.buffer.set(data);
        return 0;
    }

    public int insertBytesPrefix(byte[] data, int length) {
        return this.insertBytesRange(data, 0, length);
    }

    public int insertBytesRange(byte[] data, int offset, int length) {
        if (data == null) {
            return this.clear();
        }
        if (length >= 0) {
            this.buffer.setRange(data, offset, length);
        }
        return 0;
    }

    public int appendChar(char ch) {
        this.buffer.appendByte((byte)ch);
        return 0;
    }

    public int appendByte(byte ch) {
        this.buffer.appendByte(ch);
        return 0;
    }

    public int appendSlice(int startIdx, int length) {
        this.buffer.set(this.buffer.slice(startIdx, length));
        return 0;
    }

    public int keepFirst(int length) {
        this.buffer.set(this.buffer.prefix(length));
        return 0;
    }

    public boolean equalsText(String value) {
        if (value == null) {
            value = "";
        }
        return this.getText().equals(value);
    }

    public boolean startsWithBytes(byte[] data, int length) {
        if (data == null && this.length() == 0) {
            return true;
        }
        if (this.length() != length || data.length < length) {
            return false;
        }
        return ByteQueue.regionMatches(this.buffer.getBytes(), 0, data, 0, length);
    }

    public int appendBuffer(BinaryBuffer buffer) {
        return this.appendBytesPrefix(buffer.getBytes(), buffer.length());
    }

    public int appendSource(TextBuffer source) {
        return this.appendBytesPrefix(source.getBytes(), source.length());
    }

    public String getText() {
        return ByteUtil.bytesToString(this.buffer.getBytes());
    }

    public byte[] getBytes() {
        return this.buffer.getBytes();
    }

    public byte[] getBytesCopy() {
        return this.buffer.toByteArray();
    }

    public int clear() {
        this.buffer.clear();
        return 0;
    }

    public int length() {
        return this.buffer.length();
    }

    public int setLength(int length) {
        if (this.buffer.length() == length) {
            return 0;
        }
        if (this.buffer.length() > length) {
            return this.appendSlice(0, length);
        }
        // pad with spaces up to the requested length
        int pos = this.buffer.length();
        while (pos < length) {
            this.appendChar(' ');
            ++pos;
        }
        return 0;
    }

    public void resize(int length) {
        if (this.buffer.length() == length) {
            return;
        }
        if (this.buffer.length() > length) {
            this.buffer.truncate(length);
        } else {
            this.buffer.append(new byte[length - this.buffer.length()]);
        }
    }

    public int trimTo(int length) {
        if (length > this.buffer.length()) {
            length = this.buffer.length();
        }
        this.buffer.set(this.buffer.prefix(length));
        return 0;
    }

    public int decode() throws ProtocolException {
        this.buffer.set(ByteUtil.decode(this.buffer.getBytes()));
        return 0;
    }

    public int toLowerCase2() {
        this.insertString(this.getText().toLowerCase());
        return 0;
    }

    public int toInt() {
        return this.parseInt(this.getText());
    }

    private int parseInt(String text) {
        int sign = 1;
        int pos = 0;
        if (text == null || text.length() == 0) {
            return 0;
        }
        if ('-' == text.charAt(0)) {
            sign = -1;
            ++pos;
        }
        // stops at the first non-digit
        int number = 0;
        while (pos < text.length()) {
            if (text.charAt(pos) < '0' || text.charAt(pos) > '9') {
                return sign * number;
            }
            number = number * 10 + (text.charAt(pos) - 48);
            ++pos;
        }
        return sign * number;
    }

    public byte[] getBytesFrom(int index) {
        if (index < 0 || index >= this.length()) {
            return null;
        }
        return java.util.Arrays.copyOfRange(this.buffer.toByteArray(), index, this.length());
    }

    public char charAt(int index) {
        if (index >= this.buffer.length()) {
            return '\u0000';
        }
        return (char)this.buffer.byteAt(index);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            return this.equalsText((String)obj);
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return this.getText();
    }
}
