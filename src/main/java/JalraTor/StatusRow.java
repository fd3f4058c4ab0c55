package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlReplicateStatement;

/**
 * One row of the replication status table, with the handler of the table layout it was read
 * from and the REPLICATE statement it belongs to. Named values are read through the handler, so
 * each layout maps its own columns.
 */
class StatusRow {
    public final ColumnInfo[] columns;
    public final Object[] values;
    private TableHandler handler;
    private SqlReplicateStatement statement;

    public StatusRow(ColumnInfo[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public void setHandler(TableHandler handler) {
        this.handler = handler;
    }

    public SqlReplicateStatement getStatement() {
        return this.statement;
    }

    public void setStatement(SqlReplicateStatement statement) {
        this.statement = statement;
    }

    public Object getValue(String name) throws Exception {
        return this.handler.readValue(name, this);
    }
}
