/*
 * Reads a comma-separated list of privilege names from a shared SQL tokenizer into a list the
 * caller supplies. parsePrivileges consumes one leading word, joins a following keyword when the
 * pair forms a multi-word privilege, appends the result, and continues only while the next token
 * is a comma. isNextKeywordIn peeks at the upcoming token without consuming it, which leaves the
 * tokenizer positioned just after the last privilege.
 */
package JalraTor;

import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

import java.util.List;

/**
 * Appends to the list passed in rather than keeping its own, so results accumulate across calls
 * that share a list.
 */
final class PrivilegeListParser {
    /**
     * These constants hold the spellings parsePrivileges can produce, with the words of a
     * multi-word privilege joined by single spaces.
     */
    public static final String PRIVILEGE_ALL = "ALL";
    public static final String PRIVILEGE_ALTER = "ALTER";
    public static final String PRIVILEGE_ALTER_ROUTINE = "ALTER ROUTINE";
    public static final String PRIVILEGE_CREATE = "CREATE";
    public static final String PRIVILEGE_CREATE_ROUTINE = "CREATE ROUTINE";
    public static final String PRIVILEGE_CREATE_TABLESPACE = "CREATE TABLESPACE";
    public static final String PRIVILEGE_CREATE_TEMPORARY_TABLES = "CREATE TEMPORARY TABLES";
    public static final String PRIVILEGE_CREATE_USER = "CREATE USER";
    public static final String PRIVILEGE_CREATE_VIEW = "CREATE VIEW";
    public static final String PRIVILEGE_DELETE = "DELETE";
    public static final String PRIVILEGE_DROP = "DROP";
    public static final String PRIVILEGE_EVENT = "EVENT";
    public static final String PRIVILEGE_EXECUTE = "EXECUTE";
    public static final String PRIVILEGE_FILE = "FILE";
    public static final String PRIVILEGE_GRANT_OPTION = "GRANT OPTION";
    public static final String PRIVILEGE_GRANT = "GRANT";
    public static final String PRIVILEGE_INDEX = "INDEX";
    public static final String PRIVILEGE_INSERT = "INSERT";
    public static final String PRIVILEGE_LOCK_TABLES = "LOCK TABLES";
    public static final String PRIVILEGE_PROCESS = "PROCESS";
    public static final String PRIVILEGE_PROXY = "PROXY";
    public static final String PRIVILEGE_REFERENCES = "REFERENCES";
    public static final String PRIVILEGE_RELOAD = "RELOAD";
    public static final String PRIVILEGE_REPLICATION_CLIENT = "REPLICATION CLIENT";
    public static final String PRIVILEGE_REPLICATION_SLAVE = "REPLICATION SLAVE";
    public static final String PRIVILEGE_SELECT = "SELECT";
    public static final String PRIVILEGE_SHOW = "SHOW";
    public static final String PRIVILEGE_SHOW_DATABASES = "SHOW DATABASES";
    public static final String PRIVILEGE_SHOW_VIEW = "SHOW VIEW";
    public static final String PRIVILEGE_SHUTDOWN = "SHUTDOWN";
    public static final String PRIVILEGE_SUPER = "SUPER";
    public static final String PRIVILEGE_TRIGGER = "TRIGGER";
    public static final String PRIVILEGE_UPDATE = "UPDATE";
    private final SqlTokenizer tokenizer;
    private final List<String> privileges;

    public PrivilegeListParser(SqlTokenizer tokenizer, List<String> privileges) {
        this.tokenizer = tokenizer;
        this.privileges = privileges;
    }

    /**
     * The tokenizer must sit at the first privilege, and the loop stops at the first lookahead
     * that is not a comma, leaving that token unconsumed. For "SELECT, CREATE TEMPORARY TABLES ON
     * t", the list gains "SELECT" and "CREATE TEMPORARY TABLES", and ON remains next.
     */
    public void parsePrivileges() throws Exception {
        while (true) {
            SqlToken token = this.tokenizer.NextToken();
            // Words with no branch below, such as SELECT, are recorded as their single token
            // value.
            String privilege = token.Value;
            if (token.equals("ALL")) {
                // "ALL PRIVILEGES" is recorded as plain "ALL"
                if (this.isNextKeywordIn(new String[]{"PRIVILEGES"}, this.tokenizer)) {
                    this.tokenizer.NextToken();
                }
            }
            else if (token.equals("ALTER")) {
                if (this.isNextKeywordIn(new String[]{"ROUTINE"}, this.tokenizer)) {
                    SqlToken nextToken = this.tokenizer.NextToken();
                    privilege = privilege + " " + nextToken.Value;
                }
            }
            else if (token.equals("CREATE")) {
                // CREATE may take a second word and then a TABLES word, so CREATE TEMPORARY TABLES
                // is built in two steps.
                if (this.isNextKeywordIn(new String[]{"ROUTINE", "TABLESPACE", "TEMPORARY", "USER", "VIEW"}, this.tokenizer)) {
                    SqlToken nextToken = this.tokenizer.NextToken();
                    privilege = privilege + " " + nextToken.Value;
                }
                if (this.isNextKeywordIn(new String[]{"TABLES"}, this.tokenizer)) {
                    SqlToken nextToken = this.tokenizer.NextToken();
                    privilege = privilege + " " + nextToken.Value;
                }
            }
            else if (token.equals("GRANT")) {
                if (this.isNextKeywordIn(new String[]{"OPTION"}, this.tokenizer)) {
                    SqlToken nextToken = this.tokenizer.NextToken();
                    privilege = privilege + " " + nextToken.Value;
                }
            }
            else if (token.equals("LOCK")) {
                if (this.isNextKeywordIn(new String[]{"TABLES"}, this.tokenizer)) {
                    SqlToken nextToken = this.tokenizer.NextToken();
                    privilege = privilege + " " + nextToken.Value;
                }
            }
            else if (token.equals("REPLICATION")) {
                if (this.isNextKeywordIn(new String[]{"CLIENT", "SLAVE"}, this.tokenizer)) {
                    SqlToken nextToken = this.tokenizer.NextToken();
                    privilege = privilege + " " + nextToken.Value;
                }
            }
            else if (token.equals("SHOW") && this.isNextKeywordIn(new String[]{"DATABASES", "VIEW"}, this.tokenizer)) {
                SqlToken nextToken = this.tokenizer.NextToken();
                privilege = privilege + " " + nextToken.Value;
            }
            // The recorded text is built from token values as read, not taken from the constants
            // above.
            this.privileges.add(privilege);
            if (!this.tokenizer.LookaheadToken2().equals(",")) {
                break;
            }
            // Consumes the comma so the next iteration starts on a privilege word.
            this.tokenizer.NextToken();
        }
    }

    /**
     * Returns true on the first keyword that matches the peeked token, and false for an empty
     * array. The peek never advances the tokenizer.
     */
    private boolean isNextKeywordIn(String[] keywords, SqlTokenizer tokenizer) throws Exception {
        SqlToken nextToken = tokenizer.LookaheadToken2();
        for (int i = 0; i < keywords.length; ++i) {
            if (nextToken.equals(keywords[i])) {
                return true;
            }
        }
        return false;
    }
}
