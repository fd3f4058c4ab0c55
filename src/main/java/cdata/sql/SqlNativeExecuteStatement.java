/*
 * Parses and holds a statement made of the NativeExecute keyword followed by exactly one token,
 * whose text is kept verbatim as the native statement. Parsing fails if that token is missing or
 * if anything follows it, and cloning copies the text through copyFrom.
 */
package cdata.sql;

import JalraTor.ErrorFactory4;

public class SqlNativeExecuteStatement extends SqlStatement {
    public static final String NATIVE_EXECUTE = "NativeExecute";

    public String getNativeStatement() {
        return nativeStatement;
    }

    private String nativeStatement;

    public SqlNativeExecuteStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlNativeExecuteStatement(final SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        // Fails unless the next identifier is the NativeExecute keyword.
        tokenizer.EnsureNextIdentifier(NATIVE_EXECUTE);

        final SqlToken query = tokenizer.NextToken();
        if (query.IsEmpty())
            throw ErrorFactory4.create("QueryException", "Expected a native statement after 'NativeExecute', but statement ended prematurely.", new Object[0]);

        this.nativeStatement = query.Value;

        // Any further token fails the parse unless the tokenizer is already at its end.
        final SqlToken extra = tokenizer.LookaheadToken2();

        if (!tokenizer.EOF() && !extra.equals(SqlToken.None))
            throw ErrorFactory4.create("QueryException", "Unexpected token encountered: [{0}].", new Object[]{extra.Value});
    }

    /**
     * Left empty, so visitors never see anything inside this statement.
     */
    @Override
    public void accept(final ISqlQueryVisitor visitor) throws Exception {

    }

    @Override
    public Object clone() {
        // The clone starts with a null dialect, and copyFrom then copies the base fields and the
        // native text from the source.
        final SqlNativeExecuteStatement clone = new SqlNativeExecuteStatement(null);

        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(final SqlStatement statement) {
        super.copyFrom(statement);
        final SqlNativeExecuteStatement stmt = (SqlNativeExecuteStatement) statement;
        this.nativeStatement = stmt.getNativeStatement();
    }
}
