package JalraTor;

/**
 * A position in a CharWindow that keeps its own offset, so moving it does not move the cursor it
 * was copied from.
 */
class CursorCopy {
    protected CharWindow window;
    protected int offset;

    public CursorCopy(CharWindow window, int offset) {
        this.window = window;
        this.offset = offset;
    }

    public CursorCopy() {
        this(null, 0);
    }
}
