/*
 * SQL statement for a small set of session keywords. The constructor accepts the tokenizer's last
 * token only when it is LOCK, COMMIT, ROLLBACK, UNLOCK, BEGIN or END, and raises an error for
 * anything else. Cloning goes through a private constructor plus copyFrom, and accept does nothing
 * with the visitor.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

final class MacroStatement extends SqlStatement {

    private String macroName;
    private String[] macroArgs;

    public MacroStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        SqlToken token = tokenizer.LastToken();
        if (token.equals("LOCK") || token.equals("COMMIT") || token.equals("ROLLBACK") || token.equals("UNLOCK") || token.equals("BEGIN") || token.equals("END")) {
            return;
        }
        // The token text fills the {0} placeholder; for example, DROP gives Unrecognized keyword:
        // 'DROP'.
        throw ErrorFactory4.create("Macro", "Unrecognized keyword: '{0}'.", new Object[]{token.Value});
    }

    private MacroStatement() {
        super(null);
    }

    @Override
    public Object clone() {
        MacroStatement sqlStatement = new MacroStatement();
        sqlStatement.copyFrom(this);
        return sqlStatement;
    }

    @Override
    protected void copyFrom(SqlStatement select) {
        super.copyFrom(select);
        // The cast requires a MacroStatement source, and the argument array reference is shared
        // with it.
        MacroStatement macro = (MacroStatement) select;
        this.macroName = macro.macroName;
        this.macroArgs = macro.macroArgs;
    }

    /**
     * Splits name@qualifier into two elements, whether @ arrives as a separate token or inside the
     * text. With no @, the second element is %, so "t" gives [t, %] and "t@s" gives [t, s]. Text
     * with two @ signs is left whole with a null second element.
     */
    private String[] parseArguments(SqlTokenizer tokenizer) throws Exception {
        String[] result = new String[2];
        result[0] = tokenizer.LastToken().Value;
        if (tokenizer.LookaheadToken2().equals("@")) {
            tokenizer.NextToken();
            result[1] = tokenizer.NextToken().Value;
        } else {
            String tnm = result[0];
            if (tnm != null) {
                String[] pair = tnm.split("@");
                if (pair.length == 2) {
                    result[0] = pair[0];
                    result[1] = pair[1];
                } else if (pair.length == 1) {
                    result[0] = pair[0];
                    result[1] = "%";
                }
            }
        }
        return result;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }
}
