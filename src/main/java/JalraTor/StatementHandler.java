/*
 * Handler that applies its work to a parsed SqlParser and has a separate finish step.
 */
package JalraTor;

import cdata.sql.SqlParser;

interface StatementHandler {
    public void applyTo(SqlParser msg) throws Exception;

    public void finish() throws Exception;
}
