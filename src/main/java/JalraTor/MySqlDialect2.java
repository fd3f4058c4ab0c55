/*
 * Adds MySQL-specific syntax to the generic SQL parser. readTerm turns @@ system variables and
 * POSITION(x IN y) into formula columns and returns null for any other term. parse chooses a
 * statement class from the leading keyword, looking one token further for CREATE, DROP and ALTER,
 * and returns null for keywords it does not list. build renders the database and user statement
 * kinds through their formatters and passes every other statement to the base dialect.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.Dialect;
import cdata.sql.SqlCollection;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.TokenKind;

public final class MySqlDialect2 extends Dialect {

    /**
     * Shared instance, created on the first getInstance call and reused afterwards, including for
     * the nested expression inside POSITION.
     */
    static private MySqlDialect2 instance = null;
    
    public static Dialect getInstance() {
        if (instance == null) {
            instance = new MySqlDialect2();
        }
        return instance;
    }
    
    @Override
    public SqlExpression readTerm(SqlTokenizer sqlTokenizer) throws Exception {
        SqlToken token = sqlTokenizer.LookaheadToken2();
        String tokenValue = token.Value;
        // A parameter token starting with @@ refers to a system variable.
        if (token.IsParameter() && tokenValue.startsWith("@@")) {
            SqlTokenizer localTokenizer = sqlTokenizer;
            localTokenizer.NextToken();
            String typeName = "GLOBAL";
            String columnName = "";
            // A plain @@name reads the global scope, so @@version gives the arguments ("version",
            // "GLOBAL"); with @@SESSION or @@GLOBAL the scope comes from the prefix and the name
            // from the token after the dot.
            if (!token.equals("@@SESSION") && !token.equals("@@GLOBAL")) {
                columnName = tokenValue.substring(2);
            } else {
                typeName = tokenValue.substring(2);
                sqlTokenizer.EnsureNextToken(SqlToken.Dot.Value);
                SqlToken columnToken = sqlTokenizer.NextToken();
                columnName = columnToken.Value;
            }
            SqlCollection<SqlExpression> parameters = new SqlCollection<SqlExpression>();
            parameters.add(new SqlValueExpression(SqlValueType.STRING, columnName));
            parameters.add(new SqlValueExpression(SqlValueType.STRING, typeName));
            // The formula is named MYSQL_SYSTEM_VARIABLE, labelled with the original token text,
            // and takes the column name followed by the scope as its arguments.
            return new SqlFormulaColumn("MYSQL_SYSTEM_VARIABLE", token.Value, parameters);
        }
        
        // POSITION is matched only as an identifier; start lets any mismatch rewind the tokenizer
        // and return null, so nothing is consumed.
        if (token.equals("POSITION") && token.Kind == TokenKind.Identifier) {
            final int start = sqlTokenizer.currentPosition();
            SqlCollection<SqlExpression> ex = new SqlCollection<SqlExpression>();
            // POSITION(token ...);
            sqlTokenizer.NextToken();
            token = sqlTokenizer.LookaheadToken2();
            if (token.Kind != TokenKind.Open) {
                // revert
                sqlTokenizer.Backtrack(start);
                return null;
            }
            // POSITION( ...);
            sqlTokenizer.NextToken();
            token = sqlTokenizer.LookaheadToken2();
            SqlValueExpression placeholder = null;
            // The first argument must be a string or number literal; anything else rewinds the
            // tokenizer and returns null.
            if (token.Kind == TokenKind.Str) {
                placeholder = new SqlValueExpression(SqlValueType.STRING, token.Value);
            } else if (token.Kind == TokenKind.Number) {
                placeholder = new SqlValueExpression(SqlValueType.NUMBER, token.Value);
            } else {
                // revert
                sqlTokenizer.Backtrack(start);
                return null;
            }
            ex.add(placeholder);
            // POSITION('str'...);
            sqlTokenizer.NextToken();
            token = sqlTokenizer.LookaheadToken2();
            if (!token.equals("IN") || token.Kind != TokenKind.Identifier) {
                // revert
                sqlTokenizer.Backtrack(start);
                return null;
            }
            // POSITION('str' IN...);
            sqlTokenizer.NextToken();
            // The second argument can be any expression; it is parsed in a throwaway
            // select-statement context for this dialect.
            SqlExpression placeholder2 = SqlParser.parseExpression(
                    sqlTokenizer, new SqlSelectStatement(MySqlDialect2.getInstance()));
            ex.add(placeholder2);
            // POSITION('str' IN str1...)
            token = sqlTokenizer.LookaheadToken2();
            if (token.Kind != TokenKind.Close) {
                // revert
                sqlTokenizer.Backtrack(start);
                return null;
            }
            // POSITION('str' IN str1);
            sqlTokenizer.NextToken();
            // The formula keeps the function name as written, with the literal and the expression
            // as its two arguments.
            return new SqlFormulaColumn(tokenValue, ex);
        }
        return null;
    }

    @Override
    public SqlStatement parse(SqlTokenizer sqlTokenizer) throws Exception {
        SqlStatement statement = null;
        SqlToken token = sqlTokenizer.LookaheadToken2();
        // Any leading token that starts with @ begins a variable statement.
        if (token.Value.startsWith("@")) {
            statement = new VariableStatement(sqlTokenizer, this);
        } else if (token.equals("SHOW")) {
            statement = new ShowStatement(sqlTokenizer, this);
        } else if (token.equals("DESCRIBE") || token.equals("DESC") ||
                token.equals("EXPLAIN")) {
            statement = new TableStatement(sqlTokenizer, this);
        } else if (token.equals("SET")) {
            statement = new SetStatement(sqlTokenizer, this);
        } else if (token.equals("USE")) {
            statement = new UseStatement(sqlTokenizer, this);
        } else if (token.equals("HELP")) {
            statement = new TokenizedStatement(sqlTokenizer, this);
        } else if (token.equals("CREATE")) {
            // The second keyword decides the statement. The tokenizer is rewound and CREATE is
            // consumed again, so the statement class starts right after it; any other CREATE form
            // is rewound and yields null.
            final int t = sqlTokenizer.currentPosition();
            sqlTokenizer.NextToken();
            token = sqlTokenizer.LookaheadToken2();
            if (token.equals("USER")) {
                // CREATE USER x@"y" IDENTIFIED BY 'z'
                sqlTokenizer.Backtrack(t);
                sqlTokenizer.EnsureNextToken("CREATE");
                statement = new CreateUserStatement(sqlTokenizer);
            } else if (token.equals("DATABASE")) {
                // CREATE DATABASE dbname
                sqlTokenizer.Backtrack(t);
                sqlTokenizer.EnsureNextToken("CREATE");
                statement = new CreateDatabaseStatement(sqlTokenizer);
            } else {
                sqlTokenizer.Backtrack(t);
            }
        } else if (token.equals("DROP")) {
            final int t = sqlTokenizer.currentPosition();
            sqlTokenizer.NextToken();
            token = sqlTokenizer.LookaheadToken2();
            // DROP DATABASE and DROP USER share DropStatement; any other DROP form is rewound and
            // yields null.
            if (token.equals("DATABASE") || token.equals("USER")) {
                sqlTokenizer.Backtrack(t);
                sqlTokenizer.EnsureNextToken("DROP");
                statement = new DropStatement(sqlTokenizer);
            } else {
                sqlTokenizer.Backtrack(t);
            }
        } else if (token.equals("ALTER")) {
            final int t = sqlTokenizer.currentPosition();
            sqlTokenizer.NextToken();
            token = sqlTokenizer.LookaheadToken2();
            // ALTER DATABASE and ALTER USER are parsed as CreateDbStatement, which build later
            // renders with the alter formatter.
            if (token.equals("DATABASE") || token.equals("USER")) {
                sqlTokenizer.Backtrack(t);
                sqlTokenizer.EnsureNextToken("ALTER");
                statement = new CreateDbStatement(sqlTokenizer);
            } else {
                sqlTokenizer.Backtrack(t);
            }
        } else if (token.equals("GRANT")) {
            // The GRANT keyword is consumed here, so ToClause starts at the token that follows it.
            sqlTokenizer.NextToken();
            statement = new ToClause(sqlTokenizer);
        } else if (token.equals("REVOKE")) {
            sqlTokenizer.NextToken();
            statement = new FromClause(sqlTokenizer);
        } else if (isBangComment(token)) {
            // A comment whose text starts with "!" is passed through unchanged as raw SQL.
            statement = new RawSqlStatement(token.Value);
        } else if (token.equals("LOCK") || token.equals("COMMIT") || token.equals("ROLLBACK")
                || token.equals("UNLOCK") || token.equals("BEGIN") || token.equals("END")) {
            // The leading keyword is consumed before MacroStatement reads the rest of the
            // statement.
            sqlTokenizer.NextToken();
            statement = new MacroStatement(sqlTokenizer, this);
        } else if (token.equals("UPDATE")) {
            statement = new SqlUpdateStatement(sqlTokenizer, this);
            // After a complete UPDATE parse, a LIMIT token left over raises a ConnectorException.
            if (sqlTokenizer.LookaheadToken2().equals("LIMIT")) {
                throw new ConnectorException("Connection", ErrorFactory4.localize("The LIMIT clause for UPDATE is not supported."));
            }
        } else if (token.equals("DELETE")) {
            statement = new SqlDeleteStatement(sqlTokenizer, this);
            if (sqlTokenizer.LookaheadToken2().equals("LIMIT")) {
                // DELETE ... LIMIT n is rejected rather than silently ignored.
                throw new ConnectorException("Connection", ErrorFactory4.localize("The LIMIT clause for DELETE is not supported."));
            }
        }
        // Stays null for any leading keyword not listed above, or for an unmatched CREATE, DROP or
        // ALTER form.
        return statement;
    }
    
    @Override
    public String build(SqlStatement statement) throws Exception {
        // Each of these statement kinds is rendered by its own formatter's description; every
        // other statement uses the base builder.
        if (statement instanceof CreateDatabaseStatement) {
            CreateDatabaseStatementFormatter x = new CreateDatabaseStatementFormatter();
            x.setStatement(statement);
            return x.getDescription();
        } else if (statement instanceof CreateUserStatement) {
            CreateUserStatementFormatter x = new CreateUserStatementFormatter();
            x.setStatement(statement);
            return x.getDescription();
        } else if (statement instanceof CreateDbStatement) {
            AlterStatementFormatter x = new AlterStatementFormatter();
            x.setStatement(statement);
            return x.getDescription();
        }
        return super.build(statement);
    }

    private boolean isBangComment(SqlToken token) {
        return token.Kind == TokenKind.Comment && token.Value.startsWith("!");
    }
}
