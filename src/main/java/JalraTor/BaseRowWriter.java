package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the rows of an OData response as one document: the header when the operation begins,
 * each row, then the footer, or the error that stopped it. The text gathers in output and goes to
 * the response stream when a subclass flushes it.
 */
abstract class BaseRowWriter extends ODataSelectColumns {
    protected StringBuffer output = new StringBuffer();
    protected RowKey query;
    protected double version;
    protected String serviceRoot = "";
    protected String entitySet = "";
    protected String namespace = "";
    protected String entityType = "";
    protected boolean singleEntity;
    protected boolean dynamicColumns;
    protected Hashtable expandedColumns = new Hashtable();
    protected StringBuffer currentKey = new StringBuffer();
    protected int rowCount = 0;
    protected int pendingRows = 0;

    @Override
    public void beginOperation(RequestContext context) throws ConnectorException {
        super.beginOperation(context);
        this.initialize(context);
        if (!this.singleEntity) {
            this.writeHeader(context, this.query);
        }
    }

    @Override
    public void writeItem(RequestContext context, RowKey item) throws ConnectorException {
        this.writeRow(context, item);
    }

    @Override
    public void writeError(RequestContext context, ConnectorException error) throws ConnectorException {
        this.onFailure(context, error);
    }

    /**
     * Without column information the row's own attributes give the columns. A selected
     * "Name/column" limits the columns written for the related entity Name.
     */
    public void initialize(RequestContext ctx) throws ConnectorException {
        this.query = this.request;
        this.dynamicColumns = this.getColumnNames().size() == 0;

        String select = this.query.getAttribute("odata:select", true);
        if (!StringUtils3.isEmpty(select)) {
            String[] names = StringUtils3.split(select, true, ",");
            for (int i = 0; i < names.length; i++) {
                int slash = names[i].indexOf('/');
                if (slash > 0) {
                    String related = names[i].substring(0, slash);
                    Vector allowed = (Vector) this.expandedColumns.get(related);
                    if (allowed == null) {
                        allowed = new Vector();
                        this.expandedColumns.put(related, allowed);
                    }
                    allowed.add(related + ":" + names[i].substring(slash + 1));
                }
            }
        }
    }

    protected boolean supportsBatch() {
        return false;
    }

    /**
     * Drops the text not yet flushed and writes the OData error document in its place.
     */
    protected void onFailure(RequestContext requestContext, ConnectorException ex) throws ConnectorException {
        this.output.setLength(0);
        String message = StringUtils3.escapeJson("" + ex.getMessage(), true);
        this.output.append("{\"error\":{\"code\":").append(StringUtils3.escapeJson(ex.getCode(), true));
        if (this.version >= 4.0) {
            this.output.append(",\"message\":").append(message);
        } else {
            this.output.append(",\"message\":{\"lang\":\"en-US\",\"value\":").append(message).append("}");
        }
        this.output.append("}}");
        this.flushOutput(requestContext);
    }

    protected abstract void writeHeader(RequestContext requestContext, RowKey data) throws ConnectorException;

    protected abstract void writeRow(RequestContext requestContext, RowKey data) throws ConnectorException;

    /**
     * The row's key for its URI starts empty for each row.
     */
    protected void prepareRow(RowKey data) throws ConnectorException {
        this.currentKey.setLength(0);
    }

    /**
     * The mapping of a column by its name in any case; a column without one is published under
     * the given name.
     */
    protected ColumnMapping lookupColumn(String name) {
        ColumnMapping mapping = this.getMapping(name == null ? null : name.toLowerCase());
        if (StringUtils3.isEmpty(mapping.alias)) {
            mapping = new ColumnMapping(name, mapping.type);
        }
        return mapping;
    }

    /**
     * The link to the next page: the current item's odata:nexturl, empty when there is none.
     */
    protected String getNextLink(RequestContext ctx) throws ConnectorException {
        String next = ctx.getCurrentItem().getAttribute("odata:nexturl");
        return next == null ? "" : next;
    }

    protected void writeComma() {
        this.appendComma(this.output);
    }

    protected void appendComma(StringBuffer buf) {
        buf.append(", ");
    }

    protected void writeProperty(String name, String type, String value) throws ConnectorException {
        this.appendProperty(name, type, value, this.output);
    }

    /**
     * Appends "name": value; numbers and booleans stand bare, dates in the OData form, other
     * values as JSON strings, and a missing value as null.
     */
    protected void appendProperty(String name, String type, String value, StringBuffer buf) throws ConnectorException {
        buf.append(StringUtils3.escapeJson(name, true)).append(": ");
        if (value == null) {
            buf.append("null");
            return;
        }
        String t = type == null ? "" : type.toLowerCase();
        if (t.equals("boolean") || t.equals("bool")) {
            buf.append(formatValue(value, "Boolean"));
        } else if (!StringUtils3.isEmpty(value) && (t.equals("int") || t.equals("integer") || t.equals("long")
                || t.equals("short") || t.equals("double") || t.equals("float") || t.equals("decimal"))) {
            buf.append(value);
        } else {
            buf.append(StringUtils3.escapeJson(formatValue(value, type), true));
        }
    }

    /**
     * Writes the gathered text to the response stream and empties it; without a stream the text
     * is dropped.
     */
    protected void flushOutput(RequestContext ctx) throws ConnectorException {
        try {
            if (ctx != null && ctx.responseStream != null) {
                ctx.responseStream.write(StringUtils3.toBytes(this.output.toString()));
                ctx.responseStream.flush();
            }
            this.output.setLength(0);
        } catch (Exception ex) {
            throw new ConnectorException("rsb:odata_response", "Unable to write the OData response. " + DataException.messageOf(ex));
        }
    }
}
