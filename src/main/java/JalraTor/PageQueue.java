/*
 * Passes pages from writer threads to a reader through a ring of pageCount slots. Page number p
 * goes to slot p % pageCount in round p / pageCount. Each slot's count is the round it accepts
 * next, and its pending flag tells whether it holds an unread page. A writer blocks until its slot
 * is empty and at its round. The reader takes the next page only when that slot is full at the
 * expected round, and otherwise returns null at once. In sequential mode page numbers come from
 * writeCounter in arrival order; in fixed mode the caller's index is used.
 */
package JalraTor;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PageQueue<T> implements RowStateHandler, ResultCallback<T>
{
    public static final int MODE_FIXED = 1;         // 按调用方给出的页号写入
    public static final int MODE_SEQUENTIAL = 2;    // 按到达顺序分配页号
    private static final int STATE_EMPTY = 0;
    private static final int STATE_FULL = 1;

    private int mode;
    private AtomicInteger readCounter;///初始为 0，每次读取成功后加一
    private AtomicInteger writeCounter;///初始为 0，顺序模式下每次调用 deliver 后加一
    private int pageCount;
    private RefCountedList<T>[] pages;///长度是 this.pageCount
    private ConnectionContext connection;

    /**
     * capacity becomes the slot count and is the divisor of every slot calculation, so it must be
     * positive.
     */
    public PageQueue(int capacity, int mode, ConnectionContext connection)
    {
        this.mode = mode;
        this.pageCount = capacity;
        this.connection = connection;

        readCounter = new AtomicInteger(0);
        writeCounter = new AtomicInteger(0);
        pages = new RefCountedList[pageCount];
        for (int i = 0; i < pageCount; i++)
        {
            pages[i] = new RefCountedList<>(0);
        }
    }

    @Override
    public void deliver(int index, List<T> page)
    {
        if (mode == MODE_SEQUENTIAL)
        {
            // The index passed by the caller is ignored in this mode.
            index = writeCounter.getAndIncrement();
        }
        writePage(index, page);
    }

    /**
     * Returns null without waiting when the next page has not been written yet; startTime is only
     * used for the logged duration.
     */
    public List<T> read(long startTime) throws ConnectorException
    {
        return readPage(startTime);
    }

    @Override
    public void close() throws Exception
    {
        pages = null;
    }

    public int getReadCount() {return readCounter.get();}

    public int getWriteCount() {return writeCounter.get();}

    /**
     * 给每一个pageindex设置一个锁，只有当该pageindex可以写时，
     * 写线程获得该锁，写完之后释放该锁。
     * 读线程在该pageindex可以读时，获得该锁，读完释放该锁。
     */
    private List<T> readPage(long startTime) throws ConnectorException
    {
        List<T> page = null;
        int readCount = readCounter.get();
        // For example, with 4 slots and readCount 6, the next page is in slot 2 and must belong to
        // round 1.
        int pageIndex = readCount % pageCount;
        int expectedCount = readCount / pageCount;

        RefCountedList<T> item = pages[pageIndex];///当前读取的 pageIndex
        synchronized (item)
        {
            /**
             * 1. 此 item.pending 为 1，即要读的这个 item 可以读了
             * 2. 另外还要 item.count == expectedCount 这个条件， 其中 expectedCount = readCount / pageCount
             */
            if (item.pending.get() == STATE_FULL && item.count == expectedCount)
            {
                page = item.items;
                // Moving the slot to the next round lets the writer of page readCount + pageCount
                // fill it, and notifyAll wakes writers blocked on this slot.
                item.count = expectedCount + 1; // move 1 time to check page
                readCounter.getAndIncrement(); // move read counter

                item.pending.set(STATE_EMPTY); // reset pending
                notifyWaiters(item);
            }
        }

        if (page != null)
        {
            long endTime = System.currentTimeMillis();
            if (connection != null)
            {
                connection.log(2, LogCategory.PAGING,
                        "[Read] page [{0} {1}/{2}], rows[{3}], time [{4}].",
                        Integer.valueOf(readCount), Integer.valueOf(pageIndex), Integer.valueOf(expectedCount),
                        Integer.valueOf(item.items.size()), Long.valueOf(endTime - startTime));
            }
        }

        return page;
    }

    private void writePage(int pageNum, List<T> objs)
    {
        // For example, with 4 slots page 9 goes to slot 1 in round 2, so it waits until slot 1 has
        // been read twice and is empty.
        int pageIndex = pageNum % pageCount;
        int bagNum = pageNum / pageCount;
        if (connection != null)
        {
            connection.log(2, LogCategory.PAGING,
                    "[Download ] prepare push page [{0}, {1}/{2}], rows [{3}].",
                    Integer.valueOf(pageNum), Integer.valueOf(pageIndex), Integer.valueOf(bagNum), Integer.valueOf(objs.size()));
        }

        RefCountedList<T> page = pages[pageIndex];
        long start = System.currentTimeMillis();
        synchronized (page)
        {
            // Waits until this slot is in the right round and empty. The wait is capped at 20 ms
            // so the loop checks again even if no notify comes. This blocks until the thread is
            // interrupted if the page for an earlier round in this slot is never read.
            while (bagNum != page.count || page.pending.get() != STATE_EMPTY)
            {
                waitFor(page, 20);
                if (Thread.currentThread().isInterrupted())
                {
                    // On interrupt the page is dropped without being stored and the interrupt flag
                    // stays set.
                    return;
                }
            }
            page.items = objs;
            page.pending.set(STATE_FULL);
        }
        long end = System.currentTimeMillis();
        if (connection != null)
            connection.log(2, LogCategory.PAGING,
                    "[Download ] push page [{0}, {1}/{2}] rows [{3}] time [{4}].",
                    Integer.valueOf(pageNum), Integer.valueOf(pageIndex), Integer.valueOf(bagNum), Integer.valueOf(objs.size()), Long.valueOf(end - start));
    }

    private void waitFor(Object locker, int timeout)
    {
        try
        {
            locker.wait(timeout);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the loop in writePage sees it and returns.
            Thread.currentThread().interrupt();
        }
    }

    private void notifyWaiters(Object locker)
    {
        locker.notifyAll();
    }
}
