/*
 * Declares the query services a data access layer offers beyond IDataAccess: building join results
 * as a PageCursor, fetching result sets for a QueryRequest, evaluating and releasing statements,
 * and turning a parsed statement and its parameters into a QueryRequest. It also exposes the
 * connection, the underlying data access and the LimitSettings.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.JoinType;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

public interface QueryContext extends IDataAccess {
    PageCursor createJoinResult(SqlStatement joinStatement, ExecutionContext context,
            SqlTable jointable, JoinType joinType) throws Exception;

    IResultSet fetchResultSet(QueryRequest queryRequest, int lookAheadLimit, boolean validate)
            throws Exception;

    ExtendedDataConnection getConnection();

    IQueryEvaluationResult evaluate(IDataStatement statement) throws Exception;

    IDataAccess getDataAccess();

    void releaseStatement(IDataStatement statement);

    LimitSettings getSessionContext();

    QueryRequest createResultQuery(IDataStatement statement, SqlParser parser,
            QueryParameterCollection parameterCollection, StatementPlan evaluator);
}
