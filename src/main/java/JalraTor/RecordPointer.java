/*
 * Gives a cursor over 12-byte records in a window access to one unsigned 32-bit value per record,
 * and keeps that value in a field of its own when no window is attached.
 */
package JalraTor;

class RecordPointer extends CursorCopy {
    private long cachedValue; // used when the window is null

    public RecordPointer(CharWindow window, int offset) {
        super(window, offset);
    }

    public RecordPointer() {
        super();
    }

    public long getValue() {
        if (window == null) {
            return cachedValue;
        }
        // The value sits 8 bytes past the record start, so a record at offset 24 reads bytes 32 to
        // 35.
        return window.readUInt32(offset + 4 * 2);
    }

    public void setValue(long newValue) {
        if (window == null) {
            cachedValue = newValue;
        } else
            window.writeUInt32(offset + 4 * 2, newValue);
    }

    public static CharCursor snapshot(RecordPointer record) {
        return new CharCursor(record.window, record.offset);
    }

    // each record occupies 12 bytes
    public int advance(int sizeOfRecord) {
        this.offset += 12 * sizeOfRecord;
        return this.offset;
    }
}
