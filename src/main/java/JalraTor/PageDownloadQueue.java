/*
 * Bounded hand-off of result pages between download tasks and a reader. Producers take an empty
 * WritablePage from getResult, fill it and queue it with setResult or offerTask, which wait while
 * maxPages pages are already ready. The reader takes pages with fetch and hands drained buffers
 * back through addBatch for reuse. Two monitors separate the idle pool (getPageLock) from the
 * ready queue (putPageLock), and prepare must run before any of these calls.
 */
package JalraTor;

import java.util.LinkedList;

/**
 * PageDownloadQueue coordinates the usage of fetch pages within the asynchronous query execution.
 * 
 */
public class PageDownloadQueue implements PageSource {
  private LinkedList idleTasks;
  private LinkedList readyPages;
  private final int maxPages;
  private int pagesPerTask;
  private boolean isCompleted;
  private final ConnectionContext ctx;
  private String[] partitions;
  private final Object putPageLock = new Object();
  private final Object getPageLock = new Object();
  

  public PageDownloadQueue(int maxPages, ConnectionContext context) {
    this.isCompleted = false;
    // A non-positive limit falls back to 500 buffered pages.
    this.maxPages = maxPages > 0 ? maxPages : 500;
    this.ctx = context;
  }
  
  public boolean isInitialized() {
    return this.readyPages != null;
  }
  
  /**
   * Must be called before any page traffic. suspendIfNeeded and addBatch dereference
   * these lists without null checks. The pages are split evenly across partitions, so with 10
   * pages and 3 partitions each task gets 3 and the remainder is dropped.
   */
  public void prepare(int pagesToFetch, String[] partitionIds) throws ConnectorException {
    this.idleTasks = new LinkedList();
    this.partitions = partitionIds;
    if (partitionIds.length > 0) {
      this.pagesPerTask = (pagesToFetch / partitionIds.length);
    } else {
      this.pagesPerTask = 0;
    }
    this.readyPages = new LinkedList();
  }
  
  /**
   * Mark current queue completed.
   */
  public void markFinished() {
    this.isCompleted = true;
  }

  public WritablePage getResult() throws ConnectorException {
    synchronized(this.getPageLock) {
      if (this.idleTasks.size() == 0) {
        return new QueryPageBuffer2(this, this.partitions, this.pagesPerTask);
      } else {
        // A recycled buffer is released before being handed out again; with the pool empty a new
        // buffer is built for the current partitions and per-task page count.
        WritablePage keepAlive = (WritablePage)this.idleTasks.poll();
        keepAlive.release();
        return keepAlive;
      }
    }
  }
  
  public void setResult(WritablePage buffer) throws ConnectorException {
    suspendIfNeeded();
    synchronized(this.putPageLock) {
      addReadyTask(buffer);
    }
  }
  
  /**
   * Returns true when a positive timeout expires while the queue stays full, in which case the
   * page is not queued; false means it was added. A timeout of zero or less waits with no deadline
   * through suspendIfNeeded.
   */
  public boolean offerTask(WritablePage task, int timeoutInMilliseconds) {
    long deadline = System.currentTimeMillis() + timeoutInMilliseconds;
    
    if (timeoutInMilliseconds > 0) {
      while (this.readyPages.size() >= this.maxPages) {
        if (System.currentTimeMillis() > deadline) {
          return true;
        }
        synchronized(this.putPageLock) {
          waitFor(this.putPageLock, 20);
        }
      }
    } else {
      suspendIfNeeded();
    }
    
    synchronized(this.putPageLock) {
      addReadyTask(task);
    }
    return false;
  }
  
  
  /**
   * A timeout of 0 polls once, a negative one waits until a page arrives or markFinished is
   * called, and a positive one gives up at the deadline, so null means empty and finished, or
   * timed out.
   */
  public Page fetch(int timeoutInMilliSeconds) throws ConnectorException {
    long deadline = System.currentTimeMillis() + timeoutInMilliSeconds;

    while (true) {
      Page buffer = pollPage();
      // A queued page is returned even after completion, so pages still waiting when markFinished
      // is called are delivered before null.
      if (buffer != null || this.isCompleted) {
        return buffer;
      }
      if (timeoutInMilliSeconds == 0) {
          break;
      }
      if (timeoutInMilliSeconds > 0) {
          if (System.currentTimeMillis() > deadline) {
              break;
          }
      }
      
      synchronized(this.putPageLock) {
        waitFor(this.putPageLock, 20);
      }
    }  
    return null;
  }
  
  /**
   * hasNext checks the current state of the result queue.
   */
  public boolean hasNext() throws ConnectorException {
    synchronized(this.putPageLock) {
      if (this.readyPages == null) {
        return false;
      }
      return this.readyPages.size() > 0;
    }
  }
  
  /**
   * addBatch returns a buffer object to the idle pool.
   */
  public void addBatch(WritablePage buffer) throws ConnectorException {
    synchronized(this.getPageLock) {
      this.idleTasks.add(buffer);
    }
  }

  /**
   * Only empties the two lists; isCompleted and the lists themselves remain, so isInitialized
   * still reports true.
   */
  public void close() throws ConnectorException {
    synchronized(this.getPageLock) {
      if (this.idleTasks != null) {
        this.idleTasks.clear();
      }
    }
    synchronized(this.putPageLock) {
      if (this.readyPages != null) {
        this.readyPages.clear();
      }
    }
  }

  private Page pollPage() {
    synchronized(this.putPageLock) {
      if (this.readyPages == null || this.readyPages.size() == 0) {
        return null;
      }
      return (Page)this.readyPages.poll();
    }
  }
  
  /**
   * Appends a filled page to the ready queue.
   */
  private void addReadyTask(WritablePage buffer) {
    this.readyPages.add(buffer);
  }

  /**
   * Suspend executing the statement if the upper limit for buffered pages is reached.
   */
  private void suspendIfNeeded() {
    boolean suspended = false;
    StringBuilder sb = new StringBuilder();
    
    while (true) {
      // Re-checks the ready count after each wait of at most 20 ms; the suspend line is logged
      // once on entering the wait and the resume line once on leaving, e.g. "[Download suspend]
      // 500/500(pages)".
      if (this.readyPages.size() < this.maxPages) {
        break;
      }
      
      synchronized (this.putPageLock) {
        waitFor(this.putPageLock, 20);
      }

      if (!suspended) {
        sb.setLength(0);
        sb.append("[Download suspend] ").append(this.readyPages.size()).append("/").append(maxPages).append("(pages)");
        this.ctx.getLogger().log(5, LogCategory.PAGING, sb.toString());
      }
      suspended = true;
    }
    
    if (suspended) {
      sb.setLength(0);
      sb.append("[Download resume] ").append(this.readyPages.size()).append("/").append(maxPages).append("(pages)");
      this.ctx.getLogger().log(5, LogCategory.PAGING, sb.toString());
    }
  }
  
  /**
   * An interrupt ends the wait early and is swallowed, so callers simply loop and re-check their
   * condition.
   */
  private void waitFor(Object lock, int mills) {
    try {
      lock.wait(mills);
    } catch (InterruptedException e) {
    }
  }
  
}
