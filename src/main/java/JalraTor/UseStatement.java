/*
 * Parses a USE statement that names a catalog. The constructor requires the USE keyword, lets
 * `SqlParser` consume any options, then takes the next token's value as the catalog name. `clone`
 * and `copyFrom` copy the parent's state plus the catalog name, and `accept` does nothing for
 * visitors.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.Dialect;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTokenizer;

class UseStatement extends SqlStatement
{
    private String catalogName;

    public UseStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
    {
        super(dialect);

        tokenizer.EnsureNextIdentifier("USE");
        SqlParser.parseOptions(this, tokenizer);
        catalogName = tokenizer.NextToken().Value;
    }

    /**
     * Used only by `clone`, with a null dialect; `copyFrom` then fills in all state.
     */
    private UseStatement()
    {
        super(null);
    }

    public String getCatalogName()
    {
        return catalogName;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception
    {
    }

    @Override
    public Object clone()
    {
        UseStatement copy = new UseStatement();
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(SqlStatement other)
    {
        super.copyFrom(other);
        // The cast assumes `other` is a `UseStatement`; any other type throws
        // `ClassCastException`.
        catalogName = ((UseStatement) other).catalogName;
    }
}
