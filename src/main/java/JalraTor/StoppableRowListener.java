/*
 * Listens for row events while its owner writer is live. isReady is true only when an owner is set
 * and not cancelled; column values are forwarded to the inherited target, and index entries are
 * ignored.
 */
package JalraTor;

class StoppableRowListener extends BaseListener implements RowEventSink {

    private TextResourceWriter owner;

    public StoppableRowListener(ConnectionContext4 connection) {
        super(connection);
    }

    public void setOwner(TextResourceWriter row) {
        owner = row;
    }

    @Override
    protected boolean isReady()
    {
        return owner != null && !owner.isCancelled();
    }

    @Override
    public void onColumnValue(String catalog, String schema, String table, int crdType,
                              String column, long columnType, int columnSize, String columnValue,
                              String value3, boolean hasRows) {
        // Only schema, column name, column type and a flag for crdType 1 are passed on, with an
        // empty last argument.
        if (this.target != null)
            this.target.addItem(schema, crdType == 1, columnType, column, "");
    }

    @Override
    public void onIndexEntry(String catalog, String schema, String table,
                             String column, int symbolId, int keyPart, String value) {
        // nothing to do.
    }
}
