/*
 * Extends passthrough data access to also carry a parsed SQL statement, its parameter collection
 * and a count, all supplied together by setState. Until setState runs, the getters return null and
 * zero.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;

final class ParsedQueryState extends PassthroughDataAccess {
    private SqlParser parser;
    private QueryParameterCollection parameters;
    private int count;

    public ParsedQueryState(IDataConnection dataConnection, IDataAccess localAccess) {
        super(dataConnection, localAccess);
    }

    public void setState(SqlParser parser, QueryParameterCollection parameters, int count) {
        this.parser = parser;
        this.parameters = parameters;
        this.count = count;
    }

    public SqlParser getParser() {
        return this.parser;
    }

    public int getOffset() {
        // The offset is always 0 because none is stored.
        return 0;
    }

    public int getCount() {
        return this.count;
    }

    public QueryParameterCollection getParameters() {
        return this.parameters;
    }
}
