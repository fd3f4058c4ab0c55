/*
 * Presents many slice statements as one forward-only result set. The constructor splits the
 * statements into a chain of SliceGroups. The head holds a single statement, which may be run up
 * front to supply column metadata, and each later group takes up to maxSlices statements. Reading
 * starts with moveFirst or absolute(-1). Each group runs its statements either in order or on one
 * thread per statement, and buffers their rows in pages of at most maxRows, dropping rows by key
 * columns when a key layout is known. When a group is used up, it is closed and hands its key
 * layout and metadata to the next group.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class UnitedResultSet implements IResultSet {

  /**
   * When true, slices not executed as queries go through context.fetchResultSet instead of
   * executeQuery on the data access object.
   */
  public static boolean useDirectExecution = false;

  /**
   * Milliseconds per wait unit. WorkerQueue.take waits one unit at a time, 1000 ms by default, and
   * checks again for completed tasks after each wake-up.
   */
  public static int waitUnitMs = 1000;

  /**
   * An instance of this class represents a responsibility to execute
   * similar queries (i.e. SQL statements based on the same templated
   * statement)
   */
  static class SliceGroup {
    
    /**
     * This class is an abstraction of a worker thread responsible for
     * asynchronous query execution
     */
    class SliceTask implements Runnable {
      
      // index of this statement in the slice group
      private int index;
      
      // the slice statement subject to execution
      private SqlQueryStatement statement;
      
      // the result set retrieved from execution of this photo of the slice query
      private IResultSet result = null;
      
      // an error if exists
      private Exception error = null;
      
      // reference to the SliceGroup this statement belongs to
      private SliceGroup owner;
      
      // the worker queue all workers come from
      private WorkerQueue queue;
      
      public SliceTask(int index, SqlQueryStatement statement, SliceGroup owner) {
        this.index = index;
        this.statement = statement;
        this.owner = owner;
      }
      
      /**
       * Exceptions are stored rather than thrown, so complete is still reached and take, which
       * waits for one completion per started task, is not left waiting.
       */
      @Override
      public void run() {
        try {
          result = owner.execSlice(statement, index);
        } catch(Exception e) {
          error = e;
        }
        queue.complete(this);
      }
      
      public Exception getError() { return error; }
      
      public SqlQueryStatement getStatement() { return statement; }
      
      public IResultSet getResult() { return result; }
      
      /**
       * Set by WorkerQueue.start before the thread runs, so run always has a queue to report to.
       */
      public void setQueue(WorkerQueue queue)
      {
        this.queue = queue;
      }
    }
    
    /**
     * A simple worker queue collecting the completed tasks
     */
    static class WorkerQueue {
      
      // a monitor object all synchronous tasks are conditioned by
      private Object lock = new Object();
      
      // the active worker count
      private int activeCount = 0;
      
      // the completed tasks
      private Queue<SliceTask> completed = new LinkedList<SliceTask>();

      private WorkerQueue() {}
      
      // a wrapper of Object.wait()
      private static void waitFor (Object lock, int millis) throws InterruptedException
      {
        lock.wait(millis * UnitedResultSet.waitUnitMs);
      }
      
      // a wrapper of Object.notify()
      private static void notifyWaiter (Object lock) 
      {
        lock.notify();
      }

      /**
       * create and run a new task, taking active worker count into
       * consideration
       */
      public void start(SliceTask task) throws InterruptedException 
      {
        // The count is raised before the thread starts, so take can never see a completed task
        // that has not yet been counted.
        task.setQueue(this);
        Thread worker = new Thread(task);
        synchronized (lock)
        {
          activeCount++;
        }
        worker.start();
      }
      
      /**
       * Returns the next completed task from the queue. Waits if neccessary
       */
      public SliceTask take() throws Exception
      {
        synchronized(lock) 
        {
          // Once as many tasks have been taken as were started, null signals that no more will
          // arrive. Every call that gets past this check lowers the count in finally, even if the
          // wait is interrupted.
          if (activeCount <= 0)
          {
            return null;
          }
          try
          {
            // The loop re-checks after timed or spurious wake-ups. The lock is released while
            // waiting, so complete can add to the queue.
            while (completed.size() == 0)
            {
              waitFor(lock, 1);
            }
            return completed.poll();
          }
          finally 
          {
            activeCount--;
          }
        }
      }
      
      /**
       * Completes the given task and notifies a possibly waiting thread
       */
      public void complete(SliceTask task) 
      {
        synchronized(lock) {
          // The task is added under the same lock take waits on, and one waiter is then woken.
          completed.add(task);
          notifyWaiter(lock);
        }
      }
    }

    /**
     * Statements of this group, in order; a statement's position plus sliceOffset is the number
     * shown in traces.
     */
    private List<SqlQueryStatement> statements = new ArrayList<SqlQueryStatement>();
    
    /**
     * Current page of buffered rows, replaced by each fillRows. rowIndex points into it and is -1
     * before the first nextRow.
     */
    private List<ValueList> rows = new ArrayList<ValueList>();
    
    private List<IResultSet> resultSets = new ArrayList<IResultSet>();
    
    private boolean finished = false;

    /**
     * For each column, 1 marks a key column. Null means rows are taken without distinct filtering.
     */
    private int[] keyIndexes = null;
    
    /**
     * Only the group built first starts with true. computeKeys clears it after one run, and later
     * groups inherit keyIndexes through advanceSlice.
     */
    private boolean needsKeys = false;
    
    private int rowIndex = -1;
    
    /**
     * Result of statement 0 run early by initSliceMetadata. ensureLoaded uses it instead of
     * executing the group's statements.
     */
    private IResultSet firstResult;

    /**
     * Page size. It stays Integer.MAX_VALUE until checkLimit replaces it on the first fetched row.
     */
    private int maxRows = Integer.MAX_VALUE;

    private QueryContext context;

    private IDataAccess dataAccess;

    private int fetchSize;

    private ResultHandler queryContext;

    private ColumnInfo[] metadata;

    private SliceGroup next;

    private INextPageWatcher pageWatcher;

    private boolean executeAsQuery;

    private boolean throwsKeyNotFound;

    private boolean async;

    /**
     * Cap on statements per group: 10 unless the session settings give another value. Zero or less
     * lets addStatement accept any number.
     */
    private int maxSlices = 10;

    /**
     * Number of statements placed before this group, added to each slice index in traces.
     */
    private int sliceOffset;

    /**
     * Creates a new SliceGroup object.
     */
    public SliceGroup(IDataAccess dataAccess, QueryContext context, int fetchSize, ResultHandler queryContext,
        int sliceOffset, boolean executeAsQuery, boolean needsKeys)
    {
      this.context = context;
      this.dataAccess = dataAccess;
      this.fetchSize = fetchSize;
      this.queryContext = queryContext;
      this.executeAsQuery = executeAsQuery;
      this.needsKeys = needsKeys;
      this.sliceOffset = sliceOffset; 
      // Without session settings, the group stays synchronous and keeps the cap of 10.
      LimitSettings settings = this.context.getSessionContext();
      if (settings != null) {
        this.async = settings.isAsync();
        this.maxSlices = settings.getMaxSlices();
      }
      // When false, a key-not-found failure from a slice is swallowed in execSlice, and that slice
      // yields no result.
      this.throwsKeyNotFound = this.context.getConnection().getBooleanProperty("ThrowsKeyNotFound", false);
      this.next = null;
    }

    /**
     * Marks key columns from the result metadata. The marking is kept only if their count equals
     * the key columns counted from the connection for the statement's table chain, where only
     * tables without a join are counted. For example, 2 keys in the result against 2 declared
     * keeps grouping. Against 3 declared, or with no key columns in the result, keyIndexes becomes
     * null and rows are united without deduplication.
     */
    private void computeKeys(SqlQueryStatement statement, ColumnInfo[] metadata)
      throws Exception
    {
      if (!needsKeys)
      {
        return;
      }
      keyIndexes = new int[metadata.length];
      int keyCols = 0;
      for(int i = 0; i < metadata.length; i++) {
        if (metadata[i].getIsKey()) {
          keyIndexes[i] = 1; keyCols++;
        }
      }
      if (keyCols > 0)
      {
        int tableKeyCols = 0;
        SqlTable table = statement.getTable();
        ExtendedDataConnection conn = context.getConnection();
        while(table != null) {
          if (!table.hasJoin()) {
            ColumnInfo[] cols = conn.getColumns(table.getCatalog(),
                table.getSchema(),
                table.getName());
            for(ColumnInfo col : cols)
            {
              if (col.getIsKey())
              {
                tableKeyCols++;
              }
            }
          }
          table = table.hasJoin() ? table.getJoin().getTable() : null;
        } // while
        if (keyCols != tableKeyCols) {
          keyIndexes = null;
        }
      }
      else
        keyIndexes = null;
      needsKeys = false;
    }

    /**
     * Builds a request for one slice from the filter's request and plan. As a query, it runs
     * through the context; otherwise it runs through fetchResultSet or executeQuery, depending on
     * useDirectExecution. The trace number is index plus sliceOffset.
     */
    private IResultSet execSlice(SqlQueryStatement query, int index) 
      throws Exception
    {
      QueryRequest request = context.createResultQuery(queryContext.getFilter().getQueryRequest(),
        new SqlParser(query), null, queryContext.getFilter().getStatementPlan());
      IResultSet resultSet = null;
      Exception err = null;
      TraceListener logger = Logging.tracerFor(request);
      try {
        logger.traceStatementNumbered(request, "Slice execution", index + sliceOffset);
        if (executeAsQuery)
        {
          resultSet = context.executeQuery(request, request.getQueryParameters(), fetchSize);
        }
        else {
          resultSet = useDirectExecution
              ? context.fetchResultSet(request, fetchSize, false)
              : executeQuery(request);
        }
      }
      catch(ConnectorException e) {
        // A ConnectorException caused by InternalException returns null while ThrowsKeyNotFound is
        // off, so the slice is skipped; finally still ends the trace with no error.
        if (StringUtils3.isCausedBy(e, InternalException.class)&&
          !throwsKeyNotFound) {
          return null;
        }
        err = e;
        throw e;
      }
      catch(Exception e) {
        err = e;
        throw e;
      }
      finally {
        logger.endOperation(err, resultSet);
      }
      return resultSet;
    }

    /**
     * Every non-null slice result receives the page watcher. Only the first result this group sees
     * sets metadata and, through computeKeys, the key layout; a group that inherited metadata
     * through advanceSlice skips both.
     */
    private void initMetadata(SqlQueryStatement query,
                              IResultSet resultSet)
      throws Exception
    {
      if ((resultSet == null))
        return;
      resultSet.addNextPageWatcher(pageWatcher);
      if (metadata==null) {
        metadata = resultSet.getMetadata();
        computeKeys(query, metadata);
        TraceListener log = Logging.tracerFor(queryContext.getFilter().getQueryRequest());
        // The key list is only built when tracing is active.
        if (!(log instanceof NoOpListener))
        {
          if (keyIndexes != null)
          {
            StringBuilder keys = new StringBuilder();
            for(int i = 0; i < metadata.length; i++) {
              if (metadata[i].getIsKey()) {
                if (keys.length()>0)
                {
                  keys.append("|");
                }
                keys.append(metadata[i].getColumnName());
              }
            } // for
            log.traceMessageLevel("Sliced result set will be grouped by key value: "+keys, TraceLevel.INFO);
          }
          else
          {
            log.traceMessageLevel("Sliced result set will be fully united [unknown key value to group by]", TraceLevel.WARNING);
          }
        }
      }
    }

    /**
     * On the first call, maxRows is set from InSubQueryCursor.readResult, falling back to
     * LimitSettings.DEFAULT_MAX_ROWS when that value is not positive. It returns true in every
     * case, so resultSet.next() alone ends the loop.
     */
    private boolean checkLimit(IResultSet resultSet)
      throws Exception
    {
      if (maxRows == Integer.MAX_VALUE) {
        int maxRowCount = InSubQueryCursor.readResult(resultSet);
        maxRows = (maxRowCount > 0) ? maxRowCount : LimitSettings.DEFAULT_MAX_ROWS;
      }
      return true;
    }

    /**
     * Appends rows from one result set to the page. It returns true as soon as the page holds
     * maxRows, leaving that result set open and positioned for the next call; false means the set
     * ran out. With keyIndexes set, a null from fetchDistinctRow skips the row without counting
     * it.
     */
    private boolean fetchRows(IResultSet resultSet, ResultCache cache) 
      throws Exception
    {
      while(resultSet.next() && checkLimit(resultSet)) {
        ValueList row = null;
        if (keyIndexes != null) {
          row = cache.fetchDistinctRow(resultSet, keyIndexes);
          if (row == null) {
            continue;
          }
        } else {
          row = cache.fetchRow(resultSet);
        }
        rows.add(row);
        if (rows.size() >= maxRows) {
          return true;
        }
      }
      return false;
    }
    
    /**
     * Discards the previous page and refills it from the front of resultSets, closing and dropping
     * each exhausted set and ignoring close errors. For example, sets with 3 and 0 rows and
     * maxRows 1000 give a page of 3, an empty list and a result of true.
     */
    private boolean fillRows(ResultCache cache)
      throws Exception
    {
      rows.clear();
      rowIndex = -1;
      while(resultSets.size() > 0) {
        IResultSet resultSet = resultSets.get(0);
        if (fetchRows(resultSet, cache)) {
          return true;
        }
        try {
          resultSet.close();
        }
        catch(Exception e) {}
        resultSets.remove(0);
      }
      return rows.size() > 0;
    }
    
    /**
     * Runs the statements one at a time in order. A thrown error stops the rest, and skipped
     * slices (null results) add nothing.
     */
    private void executeSequential() throws Exception
    {
      
      // Execute each slice statement in order
      for(int i=0; i < statements.size(); i++) {
        SqlQueryStatement statement = statements.get(i);
        IResultSet resultSet = execSlice(statement, i);
        if (resultSet != null) {
          initMetadata(statement, resultSet);
          resultSets.add(resultSet);
        }
      }
    }
    
    /**
     * Starts one thread per statement, then takes every completion, so result sets arrive in
     * completion order rather than statement order. Errors are gathered instead of thrown, so
     * every thread is drained first. A single exception then carries each message, or the
     * exception's toString when the message is null, one per line.
     */
    private void executeAsync() throws Exception {
      WorkerQueue workerQueue = new WorkerQueue();
        
      // fire all workers
      for(int i = 0; i < statements.size(); i++)
      {
        workerQueue.start(new SliceTask(i, statements.get(i), this));
      }
      List<Exception> errors = null;
      
      while(true)
      {
        try
        {
          SliceTask task = workerQueue.take();
          if (task == null)
          {
            break;
          }
          if (task.getError() != null)
          {
            throw task.getError();
          }
          IResultSet resultSet = task.getResult();
          if (resultSet != null) {
            initMetadata(task.getStatement(), resultSet);
            resultSets.add(resultSet);
          }
        }
        catch (Exception ex) 
        {
          // collect errors and continue
          if (errors == null) {
            errors = new ArrayList<Exception>();
          }
          errors.add(ex);
        }
      }
      // if we had errors, aggregate and throw
      if (errors!=null)
      {
        StringBuilder sb = new StringBuilder();
        for(Exception ex : errors) {
          String msg = ex.getMessage();
          sb.append(msg==null?ex.toString():msg).append("\n");
        }
        throw new Exception(sb.toString());
      }
    }

    /**
     * Loads the group once and returns at once if a page is buffered or the group is finished.
     * When firstResult exists, the head reuses it; otherwise the group executes its statements.
     * finished is set when the first fill finds no rows at all.
     */
    private void ensureLoaded(ResultCache cache)
      throws Exception
    {
      if ((rows.size() > 0)||finished)
        return;
      Exception err = null;
      TraceListener logger = Logging.tracerFor(queryContext.getFilter().getQueryRequest());
      try {
        logger.traceMessage("Slicing a bunch of queries " + (async
          ? "asynchronously" : "synchronously"));
        if (firstResult != null) {
          initMetadata(statements.get(0), firstResult);
          resultSets.add(firstResult);
        } else if (async)
        {
          executeAsync();
        }
        else
        {
          executeSequential();
        }
      } catch (Exception e) {
        err = e;
        throw err;
      } finally {
        logger.endOperation(err, null);
      }
      finished = !fillRows(cache);
    }

    /**
     * Sends the slice request straight to the data access object with its parameters and fetch
     * size, tracing the action and the parameters first.
     */
    private IResultSet executeQuery(QueryRequest request)
      throws Exception
    {
      TraceListener logger = Logging.tracerFor(queryContext.getFilter().getQueryRequest());
      logger.traceMessageLevel("Pushing slice query to the driver", TraceLevel.ACTION);
      logger.traceParameters(request);
      return dataAccess.executeQuery(request,
                                     request.getQueryParameters(),
                                     fetchSize);
    }

    /**
     * Runs statement 0 early and returns its metadata, or null when that slice was skipped. The
     * result is kept as firstResult for ensureLoaded.
     */
    public ColumnInfo[] initSliceMetadata() throws Exception {
      Logging.tracerFor(queryContext.getFilter().getQueryRequest()).traceMessageLevel("Initializing metadata for the slices", TraceLevel.ACTION);
      firstResult = execSlice(statements.get(0), 0);
      return (firstResult == null)
        ? null
        : firstResult.getMetadata();
    }

    /**
     * Links the next group and returns it, so the constructor can move to it in one step.
     */
    public SliceGroup setNext(SliceGroup next) {
      return this.next = next;
    }

    public SliceGroup getNext() { return next; }

    public int statementCount() { return statements.size(); }

    /**
     * Returns false when the group is full, which tells the constructor to start a new group.
     */
    public boolean addStatement(SqlQueryStatement statement) {
      if (maxSlices>0 && statements.size()>=maxSlices) {
        return false;
      } else {
        statements.add(statement);
        return true;
      }
    }

    /**
     * Replays only the current page; rows dropped by earlier refills are not returned again.
     */
    public boolean rewind() {
      rowIndex = -1;
      return true;
    }

    /**
     * Always returns true. An empty group shows up as a getRowCount() of 0 or a false nextRow.
     */
    public boolean advanceFirst(ResultCache cache)
      throws Exception
    {
      ensureLoaded(cache);
      rowIndex = -1;
      return true;
    }
    
    /**
     * Steps through the buffered page and refills it when the page runs out. For example, with 2
     * rows buffered, the third call refills and, if the new page has rows, lands on its first row.
     */
    public boolean nextRow(ResultCache cache)
      throws Exception
    {
      if (rowIndex+1 < rows.size()) {
        rowIndex++;
        return true;
      } else if (fillRows(cache))
        return nextRow(cache);
      else
        return false;
    }
    
    /**
     * Closes every result set still held, ignoring errors, and clears the page; the list of result
     * sets itself is kept.
     */
    public void closeAll()
      throws Exception
    {
      for(IResultSet resultSet : resultSets) {
        try {
          if (resultSet != null) {
            resultSet.close();
          }
        }
        catch(Exception e) {}
      }
      rows.clear();
    }

    /**
     * Before any data is loaded, falls back to the metadata of the first result.
     */
    public ColumnInfo[] getGroupMetadata() throws Exception {
      return (metadata == null)
        ? (firstResult == null ? null : firstResult.getMetadata())
        : metadata;
    }

    public void setPageWatcher(INextPageWatcher watcher)
    {
      this.pageWatcher = watcher;
    }

    /**
     * Reads from the page row at rowIndex, so it belongs after a nextRow that returned true.
     */
    public Object getColumnValue(int index)
      throws Exception
    {
      return (rowIndex < rows.size())
        ? rows.get(rowIndex).getItem(index).getValue()
        : null;
    }

    /**
     * sqlType is ignored; the value is returned as the current row holds it.
     */
    public Object getValueAt(int columnNumber, int sqlType)
        throws Exception
    {
      return getColumnValue(columnNumber);
    }

    public int getRowCount()
      throws Exception
    { return rows.size(); }

    /**
     * Hands the key layout and metadata to the next group, so that group neither recomputes keys
     * nor needs a first result of its own, then returns it.
     */
    public SliceGroup advanceSlice() {
      if (next != null) {
        next.keyIndexes = keyIndexes;
        next.metadata = metadata;
      }
      return next;
    }
  }

  /**
   * First group of the chain. Null when there were no statements or, with metadata initialisation,
   * no statement produced a result.
   */
  private SliceGroup head;
  /**
   * Group being read. Set by moveFirst and advanced by advanceGroup; the constructor leaves it
   * null.
   */
  private SliceGroup current;
  /**
   * Metadata of the first slice that produced a result; stays null when initMetadata is false.
   */
  private ColumnInfo[] columns;
  /**
   * Row cache shared by every group when it fetches rows.
   */
  private ResultCache rowMapper;

  /**
   * Creates a new UnitedResultSet object.
   */
  public UnitedResultSet(List<SqlQueryStatement> statements,
      IDataAccess dataAccess,
      QueryContext context,
      int fetchSize,
      ResultHandler queryContext,
      boolean execAsQuery,
      ResultCache rowMapper,
      boolean initMetadata) 
    throws Exception
  {
    // Builds the group chain. With initMetadata, each candidate head runs its statement at once.
    // If that yields no result, the candidate is dropped unlinked and the next statement starts a
    // new one, until one succeeds and becomes head.
    this.rowMapper = rowMapper;
    head = null;
    int offset = 0;
    // Only this first group computes keys; later groups receive them through advanceSlice.
    SliceGroup current = new SliceGroup(dataAccess, context, fetchSize, queryContext, offset,
      execAsQuery, true);
    for(SqlQueryStatement statement : statements)
    {
      // current==head holds only right after head is set, so the statement after head's single one
      // always opens a new linked group. A full group also opens one.
      if ((current==head)||
          (!current.addStatement(statement))) {
        // Offsets include dropped groups, so trace numbers follow the input list. With s0 to s4
        // all producing results, head holds s0 at offset 0 and the next group holds s1 to s4 at
        // offset 1.
        offset += current.statementCount();
        current = current.setNext(new SliceGroup(dataAccess, context, fetchSize,
              queryContext, offset, execAsQuery, false));
        current.addStatement(statement);
      } else if (head!=null) {
        // do nothing, already initialized
      } else if (initMetadata)
      {
        columns = current.initSliceMetadata();
        if (columns == null)
        {
          offset += current.statementCount();
          current = new SliceGroup(dataAccess, context, fetchSize, queryContext, offset,
              execAsQuery, false);
        } else
        {
          head = current;
        }
      }
      else
      {
        head = current;
      }
    } // for
   }

  @Override
  public boolean previous() throws Exception {
    return false;
  }

  @Override
  public boolean next() throws Exception {
    // Rows flow only once moveFirst or absolute(-1) has set current. An exhausted group is closed
    // by advanceGroup, and recursion reads the new group's first row. When no group is left,
    // current becomes null and the loop ends.
    while(current != null) {
      if (current.nextRow(rowMapper)) {
        return true;
      }
      if (advanceGroup() && next()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean absolute(int position) throws Exception {
    // -1 moves to the first group and skips groups whose first page is empty. -2 rewinds the
    // current page. Every other position returns false.
    if (position == -1) {
      if (!moveFirst()) return false;
      while(current!=null&&
            current.getRowCount()<=0) {
        if (!advanceGroup())
          return false;
      }
      return true;
    } else if (position == -2) {
      return ((current != null) ? current.rewind() : false);
    } else
      return false;
  }

  @Override
  public void close() throws Exception {
    // Walks the whole chain from head, including groups already closed by advanceGroup.
    for(SliceGroup group = head; group != null; group = group.getNext()) {
      group.closeAll();
    }
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    return columns;
  }

  @Override
  public Object getValue(int columnNumber) throws Exception {
    return current.getColumnValue(columnNumber);
  }

  @Override
  public Object getValue(int columnNumber, int sqlType) throws Exception {
    return current.getValueAt(columnNumber, sqlType);
  }

  @Override
  public int getColumnCount() {
    return (columns==null)?0:columns.length;
  }

  @Override
  public int getRowsAffected() throws Exception {
    return (current == null) ? 0 : current.getRowCount();
  }

  @Override
  public void addNextPageWatcher(INextPageWatcher pageWatcher) {
    // Each group attaches the watcher to result sets as initMetadata sees them, so results loaded
    // before this call do not get it.
    for(SliceGroup group = head; group != null; group = group.getNext()) {
      group.setPageWatcher(pageWatcher);
    }
  }

  /**
   * Resets current to head and loads it; false when there is no head.
   */
  public boolean moveFirst() throws Exception {
    current = head;
    return (head != null) && (head.advanceFirst(rowMapper));
  }

  /**
   * Closes the group just finished before moving on, so its result sets are released as soon as
   * reading passes it.
   */
  public boolean advanceGroup() throws Exception {
    if (current != null) {
      current.closeAll();
      current = current.advanceSlice();
    }
    return (current != null)&&
      (current.advanceFirst(rowMapper));
  }
}
