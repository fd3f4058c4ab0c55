/*
 * Parsed form of a create-database statement. The tokenizer constructor reads DATABASE, an
 * optional IF NOT EXISTS, the database name and a comma-separated list of name = value pairs into
 * properties, which findProperty and the indexed getters read back. Visiting does nothing, and
 * clone copies the name, flag and property collection.
 */
package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlCollection;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

final class CreateDatabaseStatement extends SqlStatement {

    public static final String DRIVER_KEY = "DRIVER";
    public static final String VERSION_KEY = "VERSION";
    public static final String DBURL_KEY = "DBURL";

    private String databaseName;

    private boolean ifNotExists = false;

    /**
     * Kept in parse order; duplicate names are all stored, and findProperty returns the first
     * case-insensitive match.
     */
    private SqlCollection<NameValue2> properties
            = new SqlCollection<NameValue2>();

    /**
     * Used by clone, which fills the fields directly.
     */
    public CreateDatabaseStatement() {
        super(null);
    }

    public CreateDatabaseStatement(SqlTokenizer tokenizer) throws Exception {
        super(null);

        tokenizer.EnsureNextToken("DATABASE");

        // The lookahead only peeks, so IF is consumed explicitly before NOT and EXISTS are
        // required.
        if (tokenizer.LookaheadToken2().equals("IF")) {
            tokenizer.NextToken();
            tokenizer.EnsureNextToken("NOT");
            tokenizer.EnsureNextToken("EXISTS");
            ifNotExists = true;
        }

        SqlToken token = tokenizer.NextToken();
        // A missing name is reported as malformed SQL with the current position.
        if (token.IsEmpty()) {
            throw tokenizer.MalformedSql(ErrorFactory4.format(
                    "Unknown token {0} encountered during parsing at position {1}",
                    new Object[]{token.Value, tokenizer.currentPosition()}));
        }

        databaseName = token.Value;
        // Each pass reads a name, requires '=', then reads a value. Example: "DATABASE IF NOT
        // EXISTS sales driver = d, DbUrl = u" yields name sales, ifNotExists true, and properties
        // DRIVER=d and DBURL=u.
        while ((token = tokenizer.NextToken()).IsEmpty() == false) {
            tokenizer.EnsureNextToken("=");
            SqlToken value = tokenizer.NextToken();
            NameValue2 prop = new NameValue2();
            // The three known keys are matched case-insensitively and stored under their uppercase
            // constant; other names keep their spelling as written.
            if (StringUtils3.equalsIgnoreCase(DRIVER_KEY, token.Value)) {
                prop.name = DRIVER_KEY;
                prop.value = value.Value;
            } else if (StringUtils3.equalsIgnoreCase(DBURL_KEY, token.Value)) {
                prop.name = DBURL_KEY;
                prop.value = value.Value;
            } else if (StringUtils3.equalsIgnoreCase(VERSION_KEY, token.Value)) {
                prop.name = VERSION_KEY;
                prop.value = value.Value;
            } else {
                prop.name = token.Value;
                prop.value = value.Value;
            }

            properties.add(prop);
            // Without a following comma the loop stops, and any later tokens stay unread in the
            // tokenizer.
            if (tokenizer.LookaheadToken2().equals(",")) {
                tokenizer.NextToken();
            } else {
                break;
            }
        }
    }
    
    public NameValue2 findProperty(String name) {
        for (NameValue2 nameValue2 : properties) {
            if (StringUtils3.equalsIgnoreCase(nameValue2.name, name)) {
                return nameValue2;
            }
        }

        return null;
    }

    public int propertyCount() {
        return properties.size();
    }

    public NameValue2 getProperty(int index) {
        return properties.get(index);
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public boolean isIfNotExists() {
        return ifNotExists;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }

    @Override
    public Object clone() {
        CreateDatabaseStatement ret = new CreateDatabaseStatement();
        ret.databaseName = databaseName;
        ret.ifNotExists = ifNotExists;
        ret.properties = (SqlCollection) properties.clone();
        return ret;
    }
}
