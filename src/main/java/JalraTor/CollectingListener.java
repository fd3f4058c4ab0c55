package JalraTor;

import java.util.Vector;

/**
 * Gathers the rows a run commits into a ResultCollector2, each with its input, and exposes how
 * many it has gathered as the "_results" item.
 */
public class CollectingListener implements EngineListener, ResponseWriter {

    private final ResultCollector2 collector;

    public CollectingListener(ResultCollector2 collector) {
        this.collector = collector;
    }

    public String getName() {
        return "_results";
    }

    public String[] getNames() {
        return new String[] { "count" };
    }

    public Vector getValues(String name) {
        if (!"count".equals(name)) {
            return null;
        }
        Vector values = new Vector();
        values.add(String.valueOf(this.collector.getResults().size()));
        return values;
    }

    /**
     * The count is read-only.
     */
    public String setValue(String name, String value) {
        return null;
    }

    public void beginOperation(RequestContext context) {
    }

    /**
     * The collector reads the row as the current item of the context it is pushed from.
     */
    public void writeItem(RequestContext context, RowKey item) throws ConnectorException {
        RequestContext row = context.createSubContext(context, context.getItems(), null);
        row.getCurrentItem().copyFrom(item, true);
        this.collector.onRecord(new ExecutionContext2(row));
    }

    public void writeFooter(RequestContext context) {
    }

    public void writeError(RequestContext context, ConnectorException error) {
    }
}
