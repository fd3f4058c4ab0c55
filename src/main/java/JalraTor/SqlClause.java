package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The part that GRANT and REVOKE share: the privilege list, then ON, an optional object kind
 * and the object, as in SELECT, INSERT ON TABLE db.t. The tokenizer sits after GRANT or REVOKE.
 */
abstract class SqlClause extends SqlStatement {
    private List<String> privileges = new ArrayList<String>();
    private ObjectKind objectType = ObjectKind.TABLE;

    protected SqlClause() {
        super((Dialect) null);
    }

    protected SqlClause(SqlTokenizer tokenizer) throws Exception {
        super((Dialect) null);
        new PrivilegeListParser(tokenizer, privileges).parsePrivileges();
        tokenizer.EnsureNextToken("ON");
        ObjectTypeParser typeParser = new ObjectTypeParser(tokenizer);
        typeParser.parseType();
        objectType = typeParser.getType();
        TableRef target = new TableRef(tokenizer);
        target.parse();
        this.table = SqlTable.createBuilder(null, target.getDatabase(), target.getName()).build();
        this.tableName = target.getName();
    }

    /**
     * Visitors see nothing for this statement.
     */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        SqlClause source = (SqlClause) other;
        privileges = new ArrayList<String>(source.privileges);
        objectType = source.objectType;
    }
}
