/*
 * Wraps a CharWindow with a movable index so callers can read, write and step through its
 * characters, and can turn the position into several reference types that share the same window.
 */
package JalraTor;

// Mutable cursor position for CharWindow.
class CharCursor {
    public CharWindow buffer;
    public int position;

    public CharCursor(CharWindow buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int newPosition) {
        this.position = newPosition;
    }

    public void advance(int offset) {
        this.position += offset;
    }

    public char currentChar() {
        return this.buffer.charAt(this.position);
    }

    public void writeChar(char value) {
        this.buffer.setCharAt(this.position, value);
    }

    public CharCursor copy() {
        return new CharCursor(this.buffer, this.position);
    }

    /**
     * Each conversion shares the cursor's window and takes the position's current int value, so
     * later moves of the cursor leave the returned object unchanged.
     */
    public static RecordPointer toCursorRef(CharCursor cursor) {
        return new RecordPointer(cursor.buffer, cursor.position);
    }

    public static CharPointer toNullableCursorRef(CharCursor cursor) {
        if (cursor == null) {
            return null;
        } else {
            return new CharPointer(cursor.buffer, cursor.position);
        }
    }

    public static CursorCopy toCursorCopy(CharCursor cursor) {
        return new CursorCopy(cursor.buffer, cursor.position);
    }
}
