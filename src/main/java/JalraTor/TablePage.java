package JalraTor;

/**
 * The table that starts at a page entry's offset in a CharWindow, opened by PageCursor3.openTable.
 */
class TablePage extends CursorCopy {
    public TablePage(CharWindow page, int offset) {
        super(page, offset);
    }
}
