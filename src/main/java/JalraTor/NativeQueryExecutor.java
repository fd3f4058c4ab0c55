package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;

/**
 * Runs one parsed statement on a connection: the statement factory picks the statement class for
 * the parser, and the result of its execution is kept for getResultSet.
 */
class NativeQueryExecutor {
    private ConnectionContext dataSource;
    private SqlParser parser;
    private int mode;
    private IResultSet resultSet;

    public void setDataSource(ConnectionContext value) {
        this.dataSource = value;
    }

    public void setParser(SqlParser value) {
        this.parser = value;
    }

    /**
     * The command type the statement runs with; 1 is a SQL command.
     */
    public void setMode(int value) {
        this.mode = value;
    }

    public void execute() throws Exception {
        BaseStatement2 statement = new SqlStatementFactory().createStatement(dataSource, parser);
        statement.setResultSetType(mode);
        resultSet = statement.execute(new QueryParameterCollection());
    }

    public IResultSet getResultSet() {
        return resultSet;
    }
}
