/*
 * Parses the body of a DROP statement naming a database or a user, keeping the object kind and
 * name; clone copies both into a fresh instance.
 */
package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

final class DropStatement extends SqlStatement
{
    private ConnectionScope objectType;
    private String name;

    public DropStatement()
    {
        super(null);
    }

    public DropStatement(SqlTokenizer parser) throws Exception
    {
        super(null);
        SqlToken token = parser.NextToken();
        
        // Only DATABASE or USER may follow; any other token stops parsing with a malformed-SQL
        // error giving the token and its position.
        if (token.equals("DATABASE"))
        {
            objectType = ConnectionScope.DATABASE;
        }
        else if (token.equals("USER"))
        {
            objectType = ConnectionScope.USER;
        }
        else
        {
            throw parser.MalformedSql(
                ErrorFactory4.format("Unknown token {0} encountered during parsing at position {1}"
                , token.Value, parser.currentPosition()));
        }
        
        // An optional IF EXISTS is consumed here: once IF is taken, EXISTS must come next.
        if (parser.LookaheadToken2().equals("IF"))
        {
            parser.NextToken();
            parser.EnsureNextToken("EXISTS");
        }
        
        // The name is read with the table-reference grammar and only its name part is kept.
        TableRef table = new TableRef(parser);
        table.parse();
        name = table.getName();
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception
    {
    }

    @Override
    public Object clone()
    {
        DropStatement copy = new DropStatement();
        copy.objectType = objectType;
        copy.name = name;
        return copy;
    }

    public ConnectionScope getObjectType()
    {
        return objectType;
    }

    public String getName()
    {
        return name;
    }
}
