/*
 * Combines bit flags describing how a statement runs: DEFAULT 1, FORWARD_ONLY 2, CLIENT_PAGED 4,
 * NO_COMMIT 8 and NONE 0. Each instance keeps a fixed baseFlags and a working flags value, which
 * the enable and disable methods replace. computeFlags reads the working value, adjusts it for the
 * connection and statement, then resets it to baseFlags, so an override applies to one call only.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.SQLQuery;
import cdata.sql.SqlQueryStatement;
import cdata.sql.StatementType;

class ExecutionMode
{
    public static int NONE;
    public static int DEFAULT;
    public static int FORWARD_ONLY;
    public static int CLIENT_PAGED;
    public static int NO_COMMIT;
    public static ExecutionMode SINGLE;
    public static ExecutionMode NONE_MODE;
    public static ExecutionMode FORWARD_MODE;
    public static ExecutionMode NO_COMMIT_MODE;
    private int baseFlags;
    private int flags;
    
    public ExecutionMode(final int baseFlags) {
        this.baseFlags = baseFlags;
        this.flags = this.baseFlags;
    }
    
    protected ExecutionMode() {
        this(ExecutionMode.NONE);
    }
    
    public int computeFlags(final IDataConnection conn, final IDataStatement stmt) throws DataFormatException {
        final SQLQuery query = stmt.getQuery();
        final StatementType type = query.getQuery().getStatementType();
        int qf = this.flags;
        // Applies only when the working flags are exactly DEFAULT. MaxThreads of 1 or less
        // (default 5), forced serial execution, or a statement other than SELECT or GETDELETED
        // clears every bit, because ANDing with NONE yields 0.
        if (this.flags == ExecutionMode.DEFAULT && (StringUtils3.toInt(conn.getConnectionProperty("MaxThreads"), 5) <= 1 || CriteriaUtil.forcesSerialExecution(conn) || (type != StatementType.SELECT && type != StatementType.GETDELETED))) {
            qf &= ExecutionMode.NONE;
        }
        if (conn instanceof ConnectionContext && ((ConnectionContext)conn).isOptionEnabled(DbOptions.ClientPagingMode)) {
            final SqlQueryStatement select = query.getQuery().getSelect();
            // CLIENT_PAGED is added only for a select whose offset is not positive.
            if (select != null && select.getOffset() <= 0) {
                qf |= ExecutionMode.CLIENT_PAGED;
            }
        }
        this.flags = this.baseFlags;
        return qf;
    }
    
    protected void enableSingleThreaded() {
        this.flags = (this.baseFlags | ExecutionMode.DEFAULT);
    }
    
    protected void disableSingleThreaded() {
        // Clears bit 1, the DEFAULT flag, from the base flags.
        this.flags = (this.baseFlags & ~1);
    }
    
    protected void enableForwardOnly() {
        this.flags = (this.baseFlags | ExecutionMode.FORWARD_ONLY);
    }
    
    protected Pagination createCursor() {
        return null;
    }
    
    static {
        // The constants are assigned before the shared instances are built, because the fields are
        // not final and would still read 0 in the constructor calls otherwise.
        ExecutionMode.NONE = 0;
        ExecutionMode.DEFAULT = 1;
        ExecutionMode.FORWARD_ONLY = 2;
        ExecutionMode.CLIENT_PAGED = 4;
        ExecutionMode.NO_COMMIT = 8;
        ExecutionMode.SINGLE = new ExecutionMode(ExecutionMode.DEFAULT);
        ExecutionMode.NONE_MODE = new ExecutionMode(ExecutionMode.NONE);
        ExecutionMode.FORWARD_MODE = new ExecutionMode(ExecutionMode.FORWARD_ONLY);
        ExecutionMode.NO_COMMIT_MODE = new ExecutionMode(ExecutionMode.NO_COMMIT);
    }
}
