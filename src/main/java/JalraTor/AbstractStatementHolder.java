/*
 * Base for holders of an SqlStatement, set via setStatement, that subclasses describe; also lists
 * sensitive parameter names.
 */
package JalraTor;

import cdata.sql.SqlStatement;

abstract class AbstractStatementHolder {

    public static final String[] SENSITIVE_PARAMS = { "password", "oauthverifier", "SecurityToken" };

    protected SqlStatement statement;

    public void setStatement(SqlStatement stmt) {
        this.statement = stmt;
    }

    public abstract String getDescription();

}
