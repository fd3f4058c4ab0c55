package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IResultSet;

import java.util.Vector;

/**
 * Answers SELECT SCOPE_IDENTITY() without a FROM clause: the select list is evaluated locally over
 * one empty row, so the function reads the key of the connection's last scoped insert.
 */
class ScopeIdentityQuery extends BaseStatement2 {

    @Override
    protected IResultSet executeQuery3() throws Exception {
        IResultSet set = new ResultSetBuilder2(this.connection, null).withSingleRow(new ColumnInfo[0], new Vector()).getResultSet();
        SqlEvalContext context = new SqlEvalContext(this.connection, null, new ColumnInfo[0]);
        context.setOption(DbOptions.SourceResolvesFunctions, "Disable");
        StatementResultSet resultSet = new StatementResultSet(this.connection, this.parser.getSelect(), set);
        resultSet.setColumnResolver(new ColumnResolver(set.getMetadata()));
        resultSet.setContext(context);
        resultSet.setUseAliases(false);
        resultSet.prepare();
        return resultSet;
    }
}
