package JalraTor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads all rows of a script or transformer as they are pushed, each reaching the callback as it
 * comes. Unlike PageIteratorTask it takes no iterator slot of the connection and leaves the
 * queue of unread rows unbounded.
 */
class HttpExecutionTask extends AbstractDataSource
{
    private final ProcessorCallback callback;
    private QueryResult result;

    public HttpExecutionTask(ProcedureRunner config, OperationContext schema, Object source, java.util.Hashtable properties, ProcessorCallback callback)
    {
        super(config, schema, source, properties);
        this.callback = callback;
    }

    @Override
    public void execute() throws Exception
    {
        Transformer operation = this.source instanceof Transformer ? (Transformer) this.source : resolveSource();
        if (operation != null) {
            this.result = this.config.createQueryResult(this.schema, operation, this.properties, this.callback);
        } else if (this.source instanceof String) {
            PropertyEntry script = this.config.resolveObject((String) this.source);
            if (script != null) {
                this.result = this.config.createQueryResult(this.schema, script, this.properties, this.callback);
            }
        }
        if (this.result != null && this.callback instanceof IndexListener) {
            this.result.setIndexListener((IndexListener) this.callback);
        }
    }

    @Override
    public void close()
    {
        this.result = null;
    }

    @Override
    public List<ResultRow> fetchList() throws ConnectorException
    {
        ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
        if (this.result == null) {
            return rows;
        }
        while (!this.result.isFinished() && this.result.awaitRow(-1)) {
            rows.add(this.result.takeRow());
        }
        return rows;
    }
}
