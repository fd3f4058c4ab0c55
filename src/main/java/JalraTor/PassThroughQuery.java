/*
 * Runs a query as a pass-through: statements from the base handler get the pass-through flag,
 * execution takes the uncached path, and results come back unwrapped.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

/**
 * Passes the underlying raw query through to the provider.
 */
class PassThroughQuery extends SqlSelectHandler {



    @Override
    protected void prepare() throws Exception {
        // nothing to prepare for a pass-through query
    }

    @Override
    protected IDataStatement createStatement3(IDataAccess access, SQLQuery query) throws Exception {
        IDataStatement statement = super.createStatement3(access, query);
        // A null statement is returned as is, with no flag set.
        if (statement != null) {
            statement.setQueryPassThrough(true);
        }
        return statement;
    }

    @Override
    protected IResultSet executeQuery3() throws Exception {
        return super.executeUncached();
    }

    public IResultSet getResult() throws Exception {
        return wrapResultSet(executeQuery3());
    }

    @Override
    protected IResultSet wrapResultSet(IResultSet results) throws Exception {
        // Hands back the result set unchanged, so getResult returns exactly what executeQuery3
        // produced.
        return results;
    }
}
