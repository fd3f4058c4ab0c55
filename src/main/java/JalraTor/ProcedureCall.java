/*
 * Immutable bundle of what one procedure or statement call needs: the statement, query,
 * parameters, timeout, target, flags, operation type and a property table. The properties table is
 * kept by reference, so changes made to it after construction show through getProperties.
 */
package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;

import java.util.Hashtable;

class ProcedureCall {
    private final IDataStatement statement;
    private final SQLQuery query;
    private final QueryParameterCollection parameters;
    private final int timeout;
    private final Object target;
    private final int flags;
    private final CallType operation;
    private final Hashtable properties;

    public ProcedureCall(IDataStatement statement, SQLQuery query, QueryParameterCollection parameters, int timeout, Object target, int flags, CallType operation, Hashtable properties) {
        this.statement = statement;
        this.query = query;
        this.parameters = parameters;
        this.timeout = timeout;
        this.target = target;
        this.flags = flags;
        this.operation = operation;
        this.properties = properties;
    }

    /**
     * Builds a CALL_OPERATION request from only a target name and properties. Statement, query and
     * parameters are null, timeout is 0 and flags are -1, so callers must not expect those fields
     * to be set.
     */
    public static ProcedureCall createCallOperation(String target, Hashtable properties) {
        return new ProcedureCall((IDataStatement) null, (SQLQuery) null, (QueryParameterCollection) null, 0, target, -1, CallType.CALL_OPERATION, properties);
    }

    public SQLQuery getQuery() {
        return query;
    }

    public IDataStatement getStatement() {
        return statement;
    }

    public QueryParameterCollection getParameters() {
        return parameters;
    }

    public int getTimeout() {
        return timeout;
    }

    public Object getTarget() {
        return target;
    }

    public int getFlags() {
        return flags;
    }

    public CallType getOperation() {
        return operation;
    }

    public Hashtable getProperties() {
        return properties;
    }
}
