package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

/**
 * Sends a MERGE statement to the data source, whose dialect writes it out.
 */
class MergeStatement extends BaseStatement2 {

    @Override
    protected IResultSet executeQuery3() throws Exception {
        this.statement = createStatement3(getDataAccess(), new SQLQuery(parser, resultSetType, null, null));
        return getDataAccess().executeQuery(this.statement, this.parameters, executionMode);
    }
}
