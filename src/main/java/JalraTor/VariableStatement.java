/*
 * Parses a variable reference written @name or @@name, optionally qualified as scope.name, and an
 * optional LIMIT clause into a scope, name, offset and row count. The scope is upper-cased and the
 * name keeps its case. Any failure while reading LIMIT, and a missing name, are both reported as
 * the same generic syntax error. clone and copyFrom carry the base state plus the four fields.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

final class VariableStatement extends SqlStatement {
    private String scope;
    private String variableName;
    private int offset = 0;
    private int rowCount = 0;

    public VariableStatement(SqlTokenizer sqlTokenizer, Dialect dialect) throws Exception {
        super(dialect);
        // The first token is the variable reference. A token that is not @ or @@ followed by text
        // leaves variableName null, which fails after the LIMIT is read.
        String name = sqlTokenizer.NextToken().Value;
        String[] parts;
        // @@ is tested before @ because @@x also starts with @. For example, @@session.autocommit
        // gives scope SESSION and name autocommit.
        if(name.startsWith("@@") && name.length() > 2) {
            parts = StringUtils3.split(name.substring(2), ".");
            // Any split result other than two parts, such as a.b.c, uses only the first part as
            // the name.
            if(parts.length == 2) {
                this.scope = parts[0].toUpperCase();
                this.variableName = parts[1];
            } else {
                this.variableName = parts[0];
            }
        } else if(name.startsWith("@") && name.length() > 1) {
            String rest = name.substring(1);
            parts = StringUtils3.split(rest, ".");
            if(parts.length == 2) {
                this.scope = parts[0].toUpperCase();
                this.variableName = parts[1];
            } else if(parts.length > 0) {
                this.variableName = parts[0];
            } else {
                this.variableName = rest;
            }
        }

        try {
            this.parseLimit(sqlTokenizer);
        } catch (Exception e) {
            throw ErrorFactory4.createException("sqlSyntaxException", "Syntax error.", new Object[0]);
        }

        if(this.variableName == null) {
            throw ErrorFactory4.createException("sqlSyntaxException", "Syntax error.", new Object[0]);
        }
    }

    /**
     * Used by clone, which fills every field through copyFrom.
     */
    private VariableStatement() {
        super((Dialect)null);
    }

    public String getScope() {
        return this.scope;
    }

    public String getVariableName() {
        return this.variableName;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getRowCount() {
        return this.rowCount;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }

    @Override
    public Object clone() {
        VariableStatement copy = new VariableStatement();
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(SqlStatement statement) {
        // Base statement state is copied first. The cast requires the source to be a
        // VariableStatement.
        super.copyFrom(statement);
        VariableStatement source = (VariableStatement)statement;
        this.scope = source.scope;
        this.variableName = source.variableName;
        this.offset = source.offset;
        this.rowCount = source.rowCount;
    }

    // Reads "LIMIT n", "LIMIT offset, n" or "LIMIT n OFFSET offset".
    private void parseLimit(SqlTokenizer sqlTokenizer) throws Exception {
        // Without LIMIT, offset and rowCount stay 0. In every form a token after the first number
        // is consumed. LIMIT 5, 10 and LIMIT 10 OFFSET 5 both give offset 5 and rowCount 10, and
        // LIMIT 10 gives offset 0.
        if(sqlTokenizer.LookaheadToken2().equals("LIMIT")) {
            sqlTokenizer.NextToken();
            int first = Integer.parseInt(sqlTokenizer.NextToken().Value);
            SqlToken token = sqlTokenizer.NextToken();
            if(token.equals(",")) {
                SqlToken countToken = sqlTokenizer.NextToken();
                this.offset = first;
                this.rowCount = Integer.parseInt(countToken.Value);
            } else if(token.equals("OFFSET")) {
                this.offset = Integer.parseInt(sqlTokenizer.NextToken().Value);
                this.rowCount = first;
            } else {
                this.offset = 0;
                this.rowCount = first;
            }
        }

    }
}
