/*
 * Copies every row of a result set into a table. When both create flags are set, the target is
 * dropped and recreated from the data's column metadata; then one parameterized INSERT is built
 * and prepared, and each row is bound to it and executed, with row failures recorded instead of
 * raised. The returned BatchResult carries the success count and the last row error.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

public class InsertBatchExecutor
  implements AlterHelper
{

    CacheConnection connection;

    /**
     * Every statement runs on this connection; the executor keeps no other state between calls.
     */
    public InsertBatchExecutor(CacheConnection db)
    {
        connection = db;
    }

    @Override
    public BatchResult writeResultSet(IResultSet data, SqlTable target,
      WriteOptions createModes) throws Exception
    {
        BatchResult result = new BatchResult();
        if (createModes.hasQueryFlag(1) && createModes.hasDelimiterFlag(1))
        {
            ColumnUtils.dropTable(connection, target);
            ColumnUtils.createTable(connection, target, data.getMetadata(),
                    null, null, createModes);
        }
        // The statement is prepared once and reused for all rows; only the parameter values
        // change.
        var insertQuery = SqlParser.Parse(buildInsertSql(target, data.getMetadata()));
        var dataQ = new SQLQuery(insertQuery, 1);
        IDataStatement stmt = connection.createStatement(dataQ);
        connection.prepareQuery(stmt);
        int rows = 0;
        QueryParameterCollection inserts = new QueryParameterCollection();
        while (data.next())
        {
            // Parameter @p(c+1) takes the value of column c, the same order buildInsertSql used,
            // so a three-column row binds @p1, @p2 and @p3.
            for (int c = 0; c < data.getMetadata().length; c++)
            {
                inserts.add(new QueryParameter("@p" + (c + 1), data.getValue(c)));
            }

            try
            {
                connection.executeQuery(stmt, inserts, 0);
                rows++;
            }
            catch (Exception rowErr)
            {
                // A row that fails does not stop the import and is not counted; only the last
                // error is kept.
                result.lastError = rowErr;
            }
            // Clearing after every row, whether it succeeded or failed, keeps the previous row's
            // parameters out of the next execution.
            inserts.clear();
        }
        result.successCount = rows;
        return result;
    }

    private String buildInsertSql(SqlTable target, ColumnInfo[] columns) throws Exception
    {
        SqlCollection<SqlGeneralColumn> subfields = new SqlCollection<SqlGeneralColumn>();
        for (int c = 0; c < columns.length; c++)
        {
            subfields.add(new SqlGeneralColumn(columns[c].getColumnName(),
                    new SqlValueExpression("@p" + (c + 1))));
        }
		SqlInsertStatement sb = new SqlInsertStatement(null);
        sb.setTable(target);
        sb.setColumns(subfields);
        return SqlBuilder.createBuilder()
          .build(sb);
    }
}
