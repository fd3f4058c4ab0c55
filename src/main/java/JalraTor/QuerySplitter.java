/*
 * Splits one SQL query into several queries for a given connection context.
 */
package JalraTor;

import cdata.sql.SQLQuery;

public interface QuerySplitter {
    SQLQuery[] splitQuery(ConnectionContext factory, SQLQuery query) throws ConnectorException;
}
