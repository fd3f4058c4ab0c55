package JalraTor;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The rows of one script or operation run, handed from the run to a reader as they are pushed.
 * The run writes each pushed item here; the reader waits for rows with awaitRow and takes them
 * with takeRow. With a queue size the run waits while that many rows are unread.
 */
public class QueryResult implements ResponseWriter, Runnable {

    private final ExecutionContext2 context;
    private final ScriptSession script;
    private final Transformer operation;
    private final ResponseWriter writer;
    private final Hashtable properties;
    private final ProcessorCallback callback;

    private final LinkedList<ResultRow> rows = new LinkedList<ResultRow>();
    private int queueSize;
    private int threadCount = 1;
    private int rowLimit = -1;
    private int rowCount;
    private IndexListener indexListener;
    private boolean started;
    private boolean finished;
    private ConnectorException error;

    private QueryResult(ExecutionContext2 context, ScriptSession script, Transformer operation, ResponseWriter writer,
            Hashtable properties, ProcessorCallback callback) {
        this.context = context;
        this.script = script;
        this.operation = operation;
        this.writer = writer;
        this.properties = properties;
        this.callback = callback;
    }

    /**
     * The rows of the script run on the context with the given properties. Each pushed item goes
     * to the callback and to the writer (either may be null) before it is queued. Unless start is
     * set, the run starts when the rows are first waited for.
     */
    public static QueryResult create(ExecutionContext2 context, ScriptSession script, ResponseWriter writer,
            Hashtable properties, ProcessorCallback callback, boolean start) throws ConnectorException {
        QueryResult result = new QueryResult(context, script, null, writer, properties, callback);
        if (start) {
            result.start();
        }
        return result;
    }

    /**
     * The rows of the operation run on the context, as for a script.
     */
    public static QueryResult create(ExecutionContext2 context, Transformer operation, ResponseWriter writer,
            Hashtable properties, ProcessorCallback callback, boolean start) throws ConnectorException {
        QueryResult result = new QueryResult(context, null, operation, writer, properties, callback);
        if (start) {
            result.start();
        }
        return result;
    }

    public synchronized void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
        notifyAll();
    }

    /**
     * With no threads the run is made in the reader's thread when it first waits, and every row
     * is queued whatever the queue size.
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Rows past the limit are dropped; -1 keeps them all.
     */
    public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }

    public void setIndexListener(IndexListener indexListener) {
        this.indexListener = indexListener;
    }

    /**
     * Whether the run has ended and every row has been taken.
     */
    public synchronized boolean isFinished() {
        return this.finished && this.rows.isEmpty();
    }

    /**
     * Waits until a row can be taken, the run ends, or the timeout in milliseconds passes (-1
     * waits without end). Returns whether a row can be taken; an error of the run is thrown once
     * its rows have been taken.
     */
    public boolean awaitRow(long timeout) throws ConnectorException {
        start();
        long until = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        synchronized (this) {
            while (this.rows.isEmpty() && !this.finished) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    wait(timeout < 0 ? 0 : left);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new ConnectorException("rsb:query", "Waiting for the next row was interrupted.", ex);
                }
            }
            if (this.rows.isEmpty() && this.error != null) {
                ConnectorException ex = this.error;
                this.error = null;
                throw ex;
            }
            return !this.rows.isEmpty();
        }
    }

    public synchronized ResultRow takeRow() {
        ResultRow row = this.rows.isEmpty() ? null : this.rows.removeFirst();
        notifyAll();
        return row;
    }

    private void start() throws ConnectorException {
        synchronized (this) {
            if (this.started) {
                return;
            }
            this.started = true;
        }
        if (this.threadCount > 0) {
            Thread thread = new Thread(this, "QueryResult");
            thread.setDaemon(true);
            thread.start();
        } else {
            run();
        }
    }

    public void run() {
        try {
            RequestContext settings = this.context.getSettings();
            if (this.properties != null) {
                ScriptHost.applyProperties(settings, this.properties);
            }
            RequestContext output = settings.createSubContext(settings, settings.variables, this);
            output.options = settings.options;
            if (this.script != null) {
                this.script.run(output);
            } else {
                this.operation.execute(new ExecutionContext2(output));
            }
        } catch (ConnectorException ex) {
            synchronized (this) {
                this.error = ex;
            }
        } catch (RuntimeException ex) {
            synchronized (this) {
                this.error = new ConnectorException("rsb:query", StringUtils3.errorMessage(ex), ex);
            }
        } finally {
            synchronized (this) {
                this.finished = true;
                notifyAll();
            }
        }
    }

    public void beginOperation(RequestContext context) throws ConnectorException {
        if (this.writer != null) {
            this.writer.beginOperation(context);
        }
    }

    /**
     * Queues the item, a copy made for the writer, as a row; waits while the queue is full.
     */
    public void writeItem(RequestContext context, RowKey item) throws ConnectorException {
        if (this.callback != null) {
            this.callback.process(context, item);
        }
        if (this.writer != null) {
            this.writer.writeItem(context, item);
        }
        ResultRow row = new ItemAdapter(item, true);
        int index;
        synchronized (this) {
            if (this.rowLimit >= 0 && this.rowCount >= this.rowLimit) {
                return;
            }
            while (this.threadCount > 0 && this.queueSize > 0 && this.rows.size() >= this.queueSize) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new ConnectorException("rsb:query", "Waiting for the reader was interrupted.", ex);
                }
            }
            this.rows.add(row);
            index = this.rowCount++;
            notifyAll();
        }
        if (this.indexListener != null) {
            this.indexListener.notifyIndex(index);
        }
    }

    public void writeFooter(RequestContext context) throws ConnectorException {
        if (this.writer != null) {
            this.writer.writeFooter(context);
        }
    }

    public void writeError(RequestContext context, ConnectorException error) throws ConnectorException {
        if (this.writer != null) {
            this.writer.writeError(context, error);
        }
    }
}
