package JalraTor;

import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.TokenKind;

/**
 * Reads one MySQL object or account reference from the tokenizer: name, db.name or
 * user@host, where each part may be quoted.
 */
final class TableRef {
    private final SqlTokenizer tokenizer;
    private String database;
    private String name;
    private String host;

    public TableRef(SqlTokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    /**
     * Reads the next reference, replacing the one read before.
     */
    public void parse() throws Exception {
        database = null;
        host = null;
        name = readPart();
        if (tokenizer.LookaheadToken2().Kind == TokenKind.Dot) {
            tokenizer.NextToken();
            database = name;
            name = readPart();
        }
        SqlToken next = tokenizer.LookaheadToken2();
        if (next.Kind == TokenKind.Parameter && next.Value.startsWith("@")) {
            tokenizer.NextToken();
            host = next.Value.length() > 1 ? next.Value.substring(1) : readPart();
        }
    }

    private String readPart() throws Exception {
        SqlToken token = tokenizer.NextToken();
        if (token.IsEmpty()) {
            throw tokenizer.MalformedSql("Expected a name but statement ended prematurely.");
        }
        if (token.equals("*")) {
            return "*";
        }
        if (token.Kind != TokenKind.Identifier && token.Kind != TokenKind.Str) {
            throw tokenizer.MalformedSql(ErrorFactory4.format("Unknown token {0} encountered during parsing at position {1}", new Object[]{token.Value, tokenizer.currentPosition()}));
        }
        return token.Value;
    }

    public String getName() {
        return name;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * The reference as written, unquoted: db.name or name@host.
     */
    public String getTableReference() {
        String ref = database != null ? database + "." + name : name;
        return host != null ? ref + "@" + host : ref;
    }
}
