/*
 * Runs a cache-check statement by passing the parsed check-cache clause to a CheckCacheExecutor.
 * Passthrough execution is refused when the connection lacks capability 64.
 */
package JalraTor;

import cdata.sql.IResultSet;

class CheckCacheStatement extends BaseStatement2 {

    @Override
    protected void verifyPassthrough() throws Exception {
        super.verifyPassthrough();
        if (!this.checkPassthrough)
            return;

        if (!this.connection.hasCapability(64))
            throw this.createOperationException("CheckCacheStatement", "CACHECACHE");
    }

    @Override
    protected IResultSet executeQuery3() throws Exception {
        CheckCacheExecutor executor = new CheckCacheExecutor(this.connection);

        return executor.checkCache(getDataAccess(), this.parser.getCheckCache());
    }
}
