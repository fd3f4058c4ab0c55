/*
 * Parses the rest of a CREATE USER statement, starting with the tokenizer just before USER, into a
 * user name, an optional database, a password and an IF NOT EXISTS flag, and exposes them through
 * getters. Parsing happens entirely in the tokenizer constructor. The no-argument constructor
 * exists for clone, which copies the four parsed fields.
 */
package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

final class CreateUserStatement extends SqlStatement {

    private String userName;

    private String password;

    private boolean ifNotExists = false;

    private String databaseName;

    public CreateUserStatement(SqlTokenizer tokenizer) throws Exception {
        super(null);
        tokenizer.EnsureNextToken("USER");
        // The token is only peeked here; IF is consumed explicitly below, and the name itself is
        // left for TableRef to read.
        SqlToken token = tokenizer.LookaheadToken2();
        if (token.equals("IF")) {
            tokenizer.NextToken();
            tokenizer.EnsureNextToken("NOT");
            tokenizer.EnsureNextToken("EXISTS");
            token = tokenizer.LookaheadToken2();
            // After IF NOT EXISTS the peeked token is refreshed, so the emptiness check below
            // tests the token where the name should start.
            this.ifNotExists = true;
        }
        // An empty token means nothing follows USER, so no user name can be parsed; the error
        // reports that token and the tokenizer position.
        if (token.IsEmpty()) {
            throw tokenizer.MalformedSql(ErrorFactory4.format("Unknown token {0} encountered during parsing at position {1}", new Object[]{token.Value, tokenizer.currentPosition()}));
        }
        // TableRef parses the possibly qualified name, and its name and database parts become the
        // user name and database.
        TableRef ref = new TableRef(tokenizer);
        ref.parse();
        this.userName = ref.getName();
        this.databaseName = ref.getDatabase();
        tokenizer.EnsureNextToken("IDENTIFIED");
        tokenizer.EnsureNextToken("BY");
        // The password is the raw value of the single token after IDENTIFIED BY; no token after it
        // is checked.
        this.password = tokenizer.NextToken().Value;
    }

    public CreateUserStatement() {
        super(null);
    }

    public String getUserName() {
        return this.userName;
    }

    public String getDatabase() {
        return this.databaseName;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isIfNotExists() {
        return this.ifNotExists;
    }

    /**
     * Does nothing, so visitors learn nothing about this statement.
     */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }

    @Override
    public Object clone() {
        CreateUserStatement copy = new CreateUserStatement();
        copy.userName = this.userName;
        copy.password = this.password;
        copy.ifNotExists = this.ifNotExists;
        copy.databaseName = this.databaseName;
        return copy;
    }
}
