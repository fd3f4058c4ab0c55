/*
 * Parses a USE statement: the keyword, then options, then one database name token, which must be
 * the last token. Cloning copies only the name.
 */
package cdata.sql;

import JalraTor.ErrorFactory4;
import JalraTor.ExpressionUtil;

public class SqlUseStatement extends SqlStatement {
    private String databaseName;

    public SqlUseStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        tokenizer.EnsureNextIdentifier("USE");
        // Options are read before the name, so they must come directly after USE.
        SqlParser.parseOptions(this, tokenizer);
        databaseName = tokenizer.NextToken().Value;
        // A null name, or any token left after the name, raises a malformed-SQL error citing the
        // current position; USE db extra is rejected.
        if (!tokenizer.EOF() || databaseName == null) {
            throw tokenizer.MalformedSql(ErrorFactory4.format("Syntax error near [{0}]", tokenizer.currentPosition()));
        }
    }

    private SqlUseStatement(Dialect dialect){
        super(dialect);
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }

    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public Object clone() {
        SqlUseStatement statement = new SqlUseStatement(null);
        statement.copyFrom(this);
        return statement;
    }

    @Override
    protected void copyFrom(SqlStatement statement) {
        super.copyFrom(statement);

        SqlUseStatement useStatement = (SqlUseStatement) statement;

        databaseName = useStatement.databaseName;
    }
}
