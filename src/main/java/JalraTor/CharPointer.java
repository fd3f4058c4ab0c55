package JalraTor;

/**
 * A copied position in a CharWindow, made by CharCursor.toNullableCursorRef.
 */
class CharPointer extends CursorCopy {
    public CharPointer(CharWindow window, int offset) {
        super(window, offset);
    }
}
