package JalraTor;

import cdata.sql.IDataConnection;

/**
 * How a credential store gets its tokens: the request that fetches a new token, the one that
 * refreshes it (null when tokens cannot be refreshed), and when a failed call calls for a refresh.
 */
public interface TokenPolicy {
    Transformer getTokenTransformer();

    Transformer getRefreshTransformer();

    boolean requiresRefresh(IDataConnection connection) throws Exception;
}
