/*
 * Runs paged queries concurrently. The caller's first fetchPage starts the initial request, and
 * each next-page token found in returned rows is queued for a daemon TokenPump thread. The pump
 * hands each token to a ring of PageSlot objects, and each slot runs its own request. Callers
 * alternate isReady, which advances a shared slot counter and waits until that slot has a request
 * in flight, with fetchPage, which drains that slot's rows, releases its token and permit, and
 * marks it consumed. A fair semaphore caps in-flight slots at threadCount, lock guards the token
 * lists, and open stops everything.
 */
package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class PageCursor2 extends AbstractPageProvider {
    private final boolean schemaOnly;

    /**
     * Monitor guarding pendingTokens and activeTokens; the pump waits on it and queueToken wakes
     * it.
     */
    protected Object lock = new Object();
    protected int threadCount;
    /**
     * Tokens taken from pendingTokens by pollToken whose page fetchPage has not yet read; isReady
     * reports end of data only when this list and pendingTokens are both empty.
     */
    protected LinkedList<String> activeTokens;
    /**
     * Fixed ring of slots; nextSlotCounter and dispatchCounter are both reduced modulo its length
     * to choose a slot.
     */
    private PageSlot[] pageSlots;
    /**
     * Set by open and by the pump on failure; every wait loop checks it so that waiting threads
     * stop.
     */
    private boolean closing;
    /**
     * Set in open's finally block so that a second open returns at once.
     */
    private boolean closed = false;
    /**
     * Slot index the consumer reads, advanced by isReady and read by fetchPage and
     * getServerVersion.
     */
    private AtomicInteger nextSlotCounter;
    /**
     * Slot index the pump dispatches to, incremented before each dispatch.
     */
    private AtomicInteger dispatchCounter;
    /**
     * In schema-only mode the pump dispatches one token each time this is set to 1, then resets it
     * to 0.
     */
    private AtomicInteger schemaSignal = new AtomicInteger(0);
    /**
     * One permit per slot with a request in flight; taken when a request starts and given back
     * after its page is read.
     */
    private Semaphore slotPermits = null;
    /**
     * Last token queued, so that an immediate repeat of the same token is dropped.
     */
    private String lastNextToken = null;
    /**
     * Seconds fetchPage waits for a consumed slot to be refilled by the pump.
     */
    private int timeoutSeconds;
    private Thread tokenPumpThread = null;

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_BUSY = 1;
    public static final int STATUS_FAILED = 2;
    
    public PageCursor2(ConnectionFactory context, ConnectionContext connection, OperationContext session, Hashtable params, IDataStatement source,
            SQLQuery query, Object position, int pageMode) throws ConnectorException {
        super(context, connection, session, params, source, query, position, pageMode);

        this.nextSlotCounter = new AtomicInteger(0);
        this.dispatchCounter = new AtomicInteger(computeStartOffset(this.pagingStrategy));
        this.schemaOnly = QueryKind.isSchemaOnly(pageMode);

        // Schema-only queries use one slot. Otherwise the slot count is the pagination page size,
        // or the MaxThreads property (default 5) without pagination, and never below 1; a page
        // size of 0 gives one slot.
        if (this.schemaOnly) {
            this.threadCount = 1;
        } else {
            this.threadCount = Math.max(
                this.pagingStrategy != null ? this.pagingStrategy.getPageSize() : connection.getIntProperty("MaxThreads", 5),
                1
            );
        }

        this.pageSlots = new PageSlot[this.threadCount];

        int configuredTimeout = this.settings.getTimeout();
        // A timeout of zero or less falls back to 30 seconds.
        this.timeoutSeconds = configuredTimeout > 0 ? configuredTimeout : 30;
    
        this.activeTokens = new LinkedList();

        // Fair ordering hands permits to waiting callers in arrival order.
        this.slotPermits = new Semaphore(this.threadCount, true);

        for (int idx = 0; idx < this.threadCount; idx++) {
            this.pageSlots[idx] = new PageSlot(this);
            this.pageSlots[idx].slotIndex = idx;
        }

        // The pump starts only after every slot exists, so its first dispatch finds a filled ring;
        // as a daemon it does not keep the JVM alive.
        if (this.tokenPumpThread == null) {
            this.tokenPumpThread = ThreadFactoryProvider.INSTANCE.newThread2(new TokenPump());
            this.tokenPumpThread.setDaemon(true);
            this.tokenPumpThread.start();
        }
    
    }

    /**
     * With offset pagination the dispatch counter starts at pageSize - 1, and because the slot
     * count then equals the page size, the first dispatch wraps to slot 0: for page size 5 the
     * start is 4, incrementAndGet gives 5, and 5 % 5 = 0. Otherwise the start is 0 and the first
     * dispatch goes to slot 1 % slotCount, the slot isReady first advances to.
     */
    private static int computeStartOffset(Pagination strategy) {
        if (strategy != null && (strategy.getType() == Pagination.PAGINATION_OFFSET)) {
            return strategy.getPageSize() - 1;
        } else {
            return 0;
        }
    }

    /**
     * Reads the page of the slot at nextSlotCounter while holding that slot's monitor. An unused
     * slot (state 0) starts the initial request itself. A consumed slot (state 2) is waited on for
     * up to timeoutSeconds for the pump to refill it, and null is returned on timeout. Rows are
     * collected through the slot's pager, and any state-store token list is queued. Every exit
     * releases the slot's token and permit and sets state 2 before it returns or rethrows.
     */
    @Override
    protected List<ResultRow> fetchPage() throws Exception {
        // In cached schema-only mode, lets the pump dispatch one more token.
        if (this.schemaOnly && this.pagingStrategy != null && this.pagingStrategy.isCached()) {
            this.schemaSignal.set(1);
        }
        PageSlot slot = null;
        int slotIndex = this.nextSlotCounter.get() % this.pageSlots.length;
        slot = this.pageSlots[slotIndex];
        synchronized(slot) {
            // With cached pagination this method never starts a request; it waits in 100 ms steps
            // until the pump gives the slot one.
            if (this.pagingStrategy != null && this.pagingStrategy.isCached()) {
                while(slot.state == 0) {
                    StringUtils3.waitLock(slot, 100);
                }
            }

            if (slot.state == 0) {
                // Blocks for a permit, so that the initial request counts toward the in-flight
                // limit like the pump's requests.
                this.slotPermits.acquire(1);
                slot.nextToken = null;
                slot.startTime = System.currentTimeMillis();
                slot.pageLog = ThreadFactoryProvider.INSTANCE.createSession(DriverInfo.PREFIX + ".paging.nextpage");
                slot.pageLog.setAttribute("page.threadindex", "" + slot.slotIndex);
                slot.pageLog.start();
                ErrorHandler rs = this.connection.createHttpExecutor(this.context, this.source, this.query, this.properties, slot);
                slot.pager = new RetryingExecutor(this.settings, rs);
                slot.pager.resetDelegate();
                slot.pageLog.endPhase();
                slot.result = rs;
                slot.state = 1;
            } else if (slot.state == 2) {
                // With the 30 second default this polls in 20 ms steps for up to 30000 ms.
                long endTime = this.timeoutSeconds * 1000 + System.currentTimeMillis();

                while(slot.state == 2 && System.currentTimeMillis() < endTime) {
                    StringUtils3.waitLock(slot, 20);
                }

                if (slot.state == 2) {
                    return null;
                }
            }

            List rows;
            try {
                try {
                    slot.rows = this.collectRows(slot.pager);
                    rows = slot.rows;
                    this.loadTokenList();
                } catch (ConnectorException e) {
                    // A failure caused by InternalException becomes an empty page with lastError
                    // recorded, unless ThrowsKeyNotFound is true; the slot is still marked
                    // consumed so that it can be reused.
                    if (StringUtils3.hasCause(e, InternalException.class) && !this.settings.getBooleanProperty("ThrowsKeyNotFound", false)) {
                        slot.state = 2;
                        this.lastError = e;
                        rows = new ArrayList();
                    } else {
                        throw e;
                    }
                }
            } catch (Throwable t) {
                // The token and permit are released before rethrowing; otherwise the pump could
                // wait forever for a permit.
                if (!StringUtils3.isNullOrEmpty(slot.currentToken)) {
                    this.releaseToken(slot.currentToken);
                }

                slot.state = 2;

                try {
                    this.slotPermits.release(1);
                } catch (Exception releaseError) {
                    throw new RuntimeException("[PageProvider] Failed to release semaphore, error: " + StringUtils3.getErrorMessage(releaseError), releaseError);
                }
                throw t;
            }

            // Dropping the token from activeTokens lets isReady report end of data once no tokens
            // remain.
            if (!StringUtils3.isNullOrEmpty(slot.currentToken)) {
                this.releaseToken(slot.currentToken);
            }

            // State 2 lets fetchFromToken reuse the slot, and the freed permit lets the pump start
            // another request.
            slot.state = 2;

            try {
                this.slotPermits.release(1);
            } catch (Exception releaseError) {
                throw new RuntimeException("[PageProvider] Failed to release semaphore, error: " + StringUtils3.getErrorMessage(releaseError), releaseError);
            }

            // finishPage needs slot.rows for its row count, so rows are cleared only afterwards.
            this.finishPage(slot);
            slot.rows = null;

            return rows;
        }
    }

    /**
     * Returns the next-page token recorded on the current consumer slot, or null when that slot's
     * rows carried none.
     */
    @Override
    public String getServerVersion() throws Exception {
        int slotIndex = this.nextSlotCounter.get() % this.pageSlots.length;
        PageSlot slot = this.pageSlots[slotIndex];

        return slot.nextToken;
    }

    @Override
    public boolean isReady() throws Exception {
        // In schema-only mode each readiness check releases one dispatch by the pump.
        if (this.schemaOnly) {
            this.schemaSignal.set(1);
        }

        synchronized(this.lock) {
            // When there is no work left to do, we signal end of data by always returning false.
            if (this.pendingTokens.isEmpty() && this.activeTokens.isEmpty()) {
                return false;
            }
        }

        // Otherwise we wait until the next slot has a page in flight before returning true.
        int slotIndex = this.nextSlotCounter.incrementAndGet() % this.pageSlots.length;
        PageSlot slot = this.pageSlots[slotIndex];
    
        // Polls until the slot is filled; if the pump stops after an error, end of data is signalled.
        while(slot.state != 1 && !this.closing) {               
            synchronized(slot) { 
                StringUtils3.waitLock(slot, 20);
            }
        }

        // A state other than 1 here means the wait ended because closing was set.
        if (slot.state != 1) {
            return false;
        }
    
        // Clears the previous page's rows before the next fetchPage.
        this.rows = null;

        return true;
    }

    /**
     * Shuts the cursor down. Setting closing first stops the pump and every wait loop. Then the
     * results of slots still in flight are closed with errors ignored, this query's iterator is
     * reset, open result sets are closed through a script, and the base class runs its own open.
     */
    @Override
    public void open() throws Exception {
        if (this.closed) {
            return;
        }

        CriteriaUtil.logQueryTime(this.settings, this.query.getQuery(), 0, this.position, this.createdAt);
        // Set before taking lock; the pump, which waits on lock in 200 ms steps, sees it and
        // exits.
        this.closing = true;
        synchronized(this.lock) {
            try {
                int idx = 0;

                while(idx < this.pageSlots.length) {
                    if (this.pageSlots[idx].state == 1) {
                        try {
                            this.pageSlots[idx].result.close();
                        } catch (Exception ignored) {
                        }
                    }

                    ++idx;
                }

                PageIteratorTask.resetIterator(this.settings, this.query.getQueryId());
                this.closeOpenResultSets();
                super.open();
            } finally {
                this.closed = true;
            }

        }
    }

    /**
     * Queues a token supplied from outside the row callback; empty tokens, an immediate repeat of
     * the last queued token and any token after closing are ignored.
     */
    @Override
    public void accept(String token) {
        if (!closing){
            if (StringUtils3.isNullOrEmpty(token)) {
                return;
            }
        
            if (!StringUtils3.isNullOrEmpty(this.lastNextToken))
                if (this.lastNextToken.equals(token)) {
                    return;
                }
            
            queueToken(token);
            this.lastNextToken = token;
        }               
    }

    /**
     * Collects the current tokens of slots still in flight under pagetoken and the known iterator
     * ids under iteratorid, each only when present. It then runs sys_resultset_close.rsd with the
     * connection's state store, and only if the meta context resolves that script.
     */
    private void closeOpenResultSets() throws ConnectorException {
        List tokens = null;
    
        for (int idx = 0; idx < this.pageSlots.length; idx++) {
            if (this.pageSlots[idx].state == 1) {
                if (tokens == null) {
                    tokens = new ArrayList();
                }
            
                tokens.add(this.pageSlots[idx].currentToken);
            }
        }

        Hashtable params = new Hashtable();
        if (tokens != null) {
            params.put("pagetoken", tokens);
        }
        
        ArrayList iteratorIds = PageIteratorTask.getIteratorIds(this.settings);
        if (iteratorIds != null) {
            params.put("iteratorid", iteratorIds);
        }
        
        ProcedureCall request = new ProcedureCall(null, this.query, null, 0, "sys_resultset_close.rsd", -1, CallType.CALL_OPERATION, params);
        ProcedureRunner engine = this.connection.getMetaContext();
        PropertyEntry procedure = engine.resolveObject((String)request.getTarget());
            
        if (procedure != null) {
            OperationContext session = engine.prepareExecution(request, null);
                
            session.storeValue("statestore", this.context.readValue("statestore"));
            engine.runScript(session, procedure);
        }
        
    }

    /**
     * Appends under lock and wakes the pump so that it need not wait out its 200 ms poll.
     */
    protected void queueToken(String token) {
        synchronized(this.lock) {
            this.pendingTokens.add(token);
            StringUtils3.notifyWaiters(this.lock);
        }
    }

    protected void queueTokens(String[] tokens) {
        synchronized(this.lock) {
            for (String token : tokens) {
                this.pendingTokens.add(token);
            }           
            StringUtils3.notifyWaiters(this.lock);
        }
    }
    
    /**
     * Queues every token of the state store's tokenlist entry, when both exist; fetchPage calls
     * this after collecting each page.
     */
    protected void loadTokenList() throws ConnectorException {
        if (this.context.readValue("statestore") != null) {
            TokenList list = (TokenList)((ObjectStore)this.context.readValue("statestore")).get("tokenlist");
            if (list != null) {
                queueTokens(list.getTokens());
            }
        }
            
    }
    
    /**
     * Called through PageSlot.process for each row key. It queues the row key's rows@next
     * attribute except in schema-only or single-row mode, when it is empty, after closing, or when
     * it equals the last queued token or this slot's recorded token. A queued token becomes the
     * slot's nextToken, which logPageSuccess and getServerVersion report.
     */
    protected void recordNextToken(PageSlot context, RowKey rowKey) throws ConnectorException {
        if (!QueryKind.isSchemaOnly(this.pageMode) && !PagingModes.isSingleRow(this.pageMode)) {
            String next = rowKey.getAttribute("rows@next", false);
        
            if (!StringUtils3.isNullOrEmpty(next)) {
                if (!this.closing) {
                    if (!StringUtils3.isNullOrEmpty(this.lastNextToken))
                        if (this.lastNextToken.equals(next)) {
                            return;
                        }
                
                    if (context.nextToken != null && context.nextToken.equals(next)) {
                        ;
                    } else {
                        context.nextToken = next;
                        this.lastNextToken = next;
                        queueToken(next);
                    }
                }
            }
        }
    }

    private void releaseToken(String token) {
        synchronized(this.lock) {
            this.activeTokens.remove(token);
        }
    }

    /**
     * Moves the oldest pending token to activeTokens under one lock, so that isReady keeps seeing
     * work until fetchPage releases it; returns null when nothing is pending.
     */
    private String pollToken() {
        String token = null;
        synchronized(this.lock) {
            if (this.pendingTokens.size() > 0) {
                token = this.pendingTokens.removeFirst();
                this.activeTokens.add(token);
            }           
        }
    
        return token;
    }

    /**
     * Starts a request for token on the next dispatch slot; the pageSlots monitor serializes
     * dispatches. It takes a permit in 20 ms tries, then waits while the slot still holds an
     * unread page (state 1), and closing at either point aborts. The request uses a copy of
     * properties with rows@next set, so that the shared properties hold no token. Failures are
     * logged and rethrown as ConnectorException.
     */
    private void fetchFromToken(String token) throws ConnectorException {
        if (StringUtils3.isNullOrEmpty(token)) {
            return;
        }
        
        try {
            synchronized(this.pageSlots) {
                int index = this.dispatchCounter.incrementAndGet();
                PageSlot slot = this.pageSlots[index % this.pageSlots.length];
                while(!this.slotPermits.tryAcquire(1, 20, TimeUnit.MILLISECONDS)) {
                    if (this.closing) {
                        return;
                    }
                }

                // Waiting here keeps an unread page from being overwritten before the consumer
                // reaches it.
                while(slot.state == 1 && !this.closing) {
                    synchronized(slot) {
                        StringUtils3.waitLock(slot, 20);
                    }
                }              

                // The permit was already taken, so it is given back before leaving.
                if (this.closing) {
                    this.slotPermits.release(1);
                    return;
                }
            
                synchronized(slot) {
                    this.startTime = System.currentTimeMillis();
                    Hashtable nextProperties = copyProperties(this.properties);
                    nextProperties.put("rows@next", token);
                    slot.nextToken = null;
                    slot.currentToken = token;
                    slot.startTime = System.currentTimeMillis();
                    slot.pageLog = ThreadFactoryProvider.INSTANCE.createSession(DriverInfo.PREFIX + ".paging.nextpage");
                    slot.pageLog.setAttribute("page.threadindex", "" + slot.slotIndex);
                    slot.pageLog.start();
                    ErrorHandler rs = this.connection.createHttpExecutor(this.context, this.source, this.query, nextProperties, slot);
                    slot.pager = new RetryingExecutor(this.settings, rs);
                    slot.pager.resetDelegate();
                    slot.pageLog.endPhase();
                    slot.result = rs;
                    slot.state = 1;
                }
            }
        } catch (Exception e) {
            this.logError(e);
            throw new ConnectorException("", ExceptionText.getMessage(e), e);
        }
    }

    private void logError(Exception e) {
        this.settings.getLogger().log(0, LogCategory.ERROR, e);
    }

    /**
     * Advances position by the page's row count, records it as page.size, ends the page log and
     * writes the success line.
     */
    private void finishPage(PageSlot slot) throws ConnectorException {
        int rowCount = slot.rows == null ? 0 : slot.rows.size();
        this.position += rowCount;
        slot.pageLog.setAttribute("page.size", "" + rowCount);
        slot.pageLog.end();
        if (StringUtils3.isNullOrEmpty(slot.nextToken) && this.createdAt > 0L) {
            logPageSuccess(this.settings, slot);
        } else {
            logPageSuccess(this.settings, slot);
        }

    }

    /**
     * Logs the row count and the milliseconds from startTime to endTime under paging at level 2;
     * any next token is passed through transformWithExtras with the token parameter names before
     * it is shown.
     */
    private static void logPageSuccess(ConnectionContext connection, PageSlot slot) {
        int rowCount = slot.rows == null ? 0 : slot.rows.size();
        StringBuilder sb = new StringBuilder();
        
        sb.append(MessageFormatter.format("Page successful: {0} results ({1} ms)", rowCount, slot.endTime - slot.startTime));
        if (slot.nextToken != null) {
            String s = (new OAuthRequestFilter()).transformWithExtras(slot.nextToken, "key_value", OAuthRequestFilter.TOKEN_PARAM_NAMES);
            
            sb.append(" ").append(MessageFormatter.format("NextPage: [{0}]", new Object[]{s}));
        }
        
        connection.log(2, LogCategory.PAGING, sb.toString());
    }

    /**
     * With a SELECT the reported count is firstPageCount plus this slot's rows, so 100 earlier
     * rows plus 50 here log 150 results; without one, only the elapsed time is logged.
     */
    private static void logQueryExecuted(ConnectionContext connection, SqlParser info, int pageMode, PageSlot slot, int firstPageCount) {
        StringBuilder sb = new StringBuilder();

        sb.append(MessageFormatter.format("Executed query: [{0}]", new Object[]{info.getOriginal()}));

        if (QueryKind.isSchemaOnly(pageMode)) {
            sb.append(" ").append(MessageFormatter.format("Mode: [Schema Only]"));
        }

        if (info.getSelect() != null) {
            int rowCount = slot.rows == null ? 0 : slot.rows.size();
            sb.append(" ").append(MessageFormatter.format("Success: {0} results ({1} ms)", firstPageCount + rowCount, slot.endTime - slot.startTime));
        } else {
            sb.append(" ").append(MessageFormatter.format("Success: ({0} ms)", slot.endTime - slot.startTime));
        }
        
        connection.log(1, LogCategory.QUERY, sb.toString());
    }

    /**
     * Dispatch loop of the daemon thread. It waits on lock in 200 ms steps until a token is
     * pending or closing is set. In schema-only mode it also waits for schemaSignal and clears it,
     * so each signal lets one token through. It returns when closing is seen. A dispatch exception
     * sets closing and is logged, so the next pass ends the thread.
     */
    class TokenPump implements Runnable {
        @Override
        public void run() {

            while(true) {
                try {
                    while(true) {
                        synchronized(PageCursor2.this.lock) {
                            while(!PageCursor2.this.closing && PageCursor2.this.pendingTokens.isEmpty()) {
                                StringUtils3.waitLock(PageCursor2.this.lock, 200);
                            }

                            if (PageCursor2.this.schemaOnly) {
                                while(!PageCursor2.this.closing && PageCursor2.this.schemaSignal.get() == 0) {
                                    StringUtils3.waitLock(PageCursor2.this.lock, 200);
                                }
                                PageCursor2.this.schemaSignal.set(0);
                            }
                        }

                        if (PageCursor2.this.closing) {
                            return;
                        }

                        PageCursor2.this.fetchFromToken(PageCursor2.this.pollToken());
                    }
                } catch (Exception e) {
                    PageCursor2.this.closing = true;
                    PageCursor2.this.logError(e);
                }
            }
        }
    }

    /**
     * Holds one concurrent page request: state is 0 before any request, 1 while a request is in
     * flight and unread, and 2 after its page is read or has failed. The slot is passed to
     * createHttpExecutor as the callback, receiving row keys in process and index notices in
     * notifyIndex.
     */
    class PageSlot implements ProcessorCallback, IndexListener {
        private PageCursor2 owner;
        public int state = 0;
        public ErrorHandler result = null;
        public RetryingExecutor pager = null;
        public List<ResultRow> rows = new ArrayList();
        public String nextToken = null;
        public String currentToken = null;
        public int slotIndex = 0;
        public long startTime = 0L;
        public long endTime = 0L;
        public OperationScope pageLog;

        public PageSlot(PageCursor2 owner) {
            this.owner = owner;
        }

        @Override
        public void process(RequestContext context, RowKey rowKey) throws ConnectorException {
            this.owner.recordNextToken(this, rowKey);
        }

        @Override
        public void notifyIndex(int index) {
            // Only index 3 stamps endTime, which the log lines subtract startTime from.
            if (index == 3) {
                this.endTime = System.currentTimeMillis();
            }
        }
    }
}
