/*
 * Keeps a page number in the counter value, set back to 1 by reset, and uses pending for the rows
 * left over after whole pages.
 */
package JalraTor;

public class PageCounter extends ResettableCounter {
    private long pending;

    public PageCounter(long initialValue) {
        super(initialValue);
        this.pending = -1L;
    }

    @Override
    protected void onReset() {
        this.pending = -1L;
        setValue(Long.valueOf(1L));
    }

    @Override
    protected ResettableCounter newInstance() {
        PageCounter pageCounter = new PageCounter(((Long) getValue()).longValue());
        pageCounter.pending = this.pending;
        return pageCounter;
    }

    public void advance(long pageSize, int rows, boolean resetFirst) {
        if (resetFirst) {
            reset();
        }
        // With pageSize 10 and rows 25, pages is 2 and pending becomes 5; pending is recomputed
        // only while it is negative, that is after construction or reset.
        long pages = rows / pageSize;
        if (this.pending < 0) {
            this.pending = rows - (pages * pageSize);
        }
        long currentPage = ((Long) getValue()).longValue();
        long pagesRead = getCount();
        // The page advances when getCount() exceeds pages, or equals it with no pending left;
        // while pending is positive, an equal count uses up one pending step instead.
        boolean advanceFlag = pagesRead > pages;
        if (pagesRead == pages) {
            if (this.pending > 0) {
                advanceFlag = false;
                this.pending--;
            } else {
                advanceFlag = true;
            }
        }
        if (advanceFlag) {
            setValue(Long.valueOf(currentPage + 1));
            clearCount();
        }
        increment();
    }
}
