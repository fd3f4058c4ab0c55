/*
 * Represents an UPSERT statement by reusing its parent's parsing and state, changing only the
 * keyword, which is set after the parent constructor has run.
 */
package cdata.sql;

public class SqlUpsertStatement extends SqlXsertStatement {
    public SqlUpsertStatement(Dialect dialect) {
        super(dialect);
        keyword = "UPSERT";
    }
    
    public SqlUpsertStatement(SqlTokenizer sqlQuery, Dialect dialect) throws Exception {
        super(sqlQuery, dialect);
        keyword = "UPSERT";
    }

    @Override
    public Object clone() {
        SqlUpsertStatement statement = new SqlUpsertStatement(null);
        statement.copyFrom(this);
        return statement;
    }

}
