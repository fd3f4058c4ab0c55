package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;

/**
 * The MySQL binlog source for replication: the changed rows come back with the sync columns, the
 * active flag and the operation when those are asked for.
 */
class MysqlCdcSourceExtended extends MysqlCdcSource {

    private boolean activeTracking;
    private boolean operationTracking;

    public MysqlCdcSourceExtended(JdbcDataAccess connector, IDataConnection dataConnection, boolean activeTracking, boolean operationTracking) {
        super(connector, dataConnection);
        this.activeTracking = activeTracking;
        this.operationTracking = operationTracking;
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters) throws Exception {
        MySqlCdcResultSet changes = (MySqlCdcResultSet) super.executeQuery(statement, parameters);
        return new SyncResultSet(changes, this.activeTracking, this.operationTracking);
    }
}
