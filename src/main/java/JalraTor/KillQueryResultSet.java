/*
 * Handles a KILL statement by passing the parsed query id to ConnectionRegistry.setEnabled with
 * false, then answering with an unwrapped result set of zero rows.
 */
package JalraTor;

import cdata.sql.IResultSet;

// Builds an empty ResultSet to be returned by a KILL query statement.
class KillQueryResultSet extends BaseStatement2 {

    @Override
    protected IResultSet wrapResultSet(IResultSet resultSet) throws Exception {
        return resultSet;
    }

    @Override
    protected IResultSet executeQuery3() throws Exception {

        String id = parser.getKill().getQueryId();
        // A null or empty id skips the registry call but still returns the empty result.
        if (!StringUtils3.isNullOrEmpty(id))
            ConnectionRegistry.setEnabled(id, false);

        return new ResultSetBuilder2(connection, null).limitRows(0).getResultSet();
    }

    @Override
    protected void trackQueryStart() throws Exception {}
}
