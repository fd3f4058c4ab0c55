package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.Dialect;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

/**
 * A MySQL SHOW statement: what is listed (the show type), the FULL, GLOBAL or SESSION modifier,
 * the table or schema named by FROM or IN, and the LIKE or WHERE filter.
 */
final class ShowStatement extends SqlStatement {
    public static final int UNKNOWN = -1;
    public static final int CHARACTER_SET = 2;
    public static final int COLLATION = 3;
    public static final int COLUMNS = 4;
    public static final int CREATE_PROCEDURE = 7;
    public static final int CREATE_TABLE = 8;
    public static final int DATABASES = 10;
    public static final int ENGINES = 12;
    public static final int FUNCTION_STATUS = 15;
    public static final int INDEX = 17;
    public static final int PROCEDURE_STATUS = 25;
    public static final int STATUS = 31;
    public static final int TABLE_STATUS = 32;
    public static final int TABLES = 33;
    public static final int TRIGGERS = 34;
    public static final int VARIABLES = 35;
    public static final int WARNINGS = 36;
    public static final int PLUGINS = 38;

    private int showType = UNKNOWN;
    private String modifier;
    private String targetSchema;
    private String procedureSchema;
    private String procedureName;

    public ShowStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        tokenizer.EnsureNextIdentifier("SHOW");
        SqlToken token = tokenizer.NextToken();
        if (token.equals("FULL") || token.equals("GLOBAL") || token.equals("SESSION") || token.equals("LOCAL")) {
            modifier = token.Value.toUpperCase();
            token = tokenizer.NextToken();
        }
        if (token.equals("CHARACTER")) {
            tokenizer.EnsureNextIdentifier("SET");
            showType = CHARACTER_SET;
        } else if (token.equals("CHARSET")) {
            showType = CHARACTER_SET;
        } else if (token.equals("COLLATION")) {
            showType = COLLATION;
        } else if (token.equals("COLUMNS") || token.equals("FIELDS")) {
            showType = COLUMNS;
            parseTableSource(tokenizer);
        } else if (token.equals("INDEX") || token.equals("INDEXES") || token.equals("KEYS")) {
            showType = INDEX;
            parseTableSource(tokenizer);
        } else if (token.equals("CREATE")) {
            token = tokenizer.NextToken();
            if (token.equals("TABLE")) {
                showType = CREATE_TABLE;
                this.table = SqlParser.parseTable(tokenizer, dialect);
                this.tableName = this.table.getName();
                targetSchema = this.table.getSchema();
            } else if (token.equals("PROCEDURE") || token.equals("FUNCTION")) {
                showType = CREATE_PROCEDURE;
                SqlTable routine = SqlParser.parseTable(tokenizer, dialect);
                procedureSchema = routine.getSchema();
                procedureName = routine.getName();
                targetSchema = procedureSchema;
            }
        } else if (token.equals("DATABASES") || token.equals("SCHEMAS")) {
            showType = DATABASES;
        } else if (token.equals("ENGINES")) {
            showType = ENGINES;
        } else if (token.equals("FUNCTION") || token.equals("PROCEDURE")) {
            tokenizer.EnsureNextIdentifier("STATUS");
            showType = token.equals("FUNCTION") ? FUNCTION_STATUS : PROCEDURE_STATUS;
        } else if (token.equals("STATUS")) {
            showType = STATUS;
        } else if (token.equals("TABLE")) {
            tokenizer.EnsureNextIdentifier("STATUS");
            showType = TABLE_STATUS;
            targetSchema = parseSchemaSource(tokenizer);
        } else if (token.equals("TABLES")) {
            showType = TABLES;
            targetSchema = parseSchemaSource(tokenizer);
        } else if (token.equals("TRIGGERS")) {
            showType = TRIGGERS;
            targetSchema = parseSchemaSource(tokenizer);
            tableName = targetSchema;
        } else if (token.equals("VARIABLES")) {
            showType = VARIABLES;
        } else if (token.equals("WARNINGS") || token.equals("ERRORS")) {
            showType = WARNINGS;
        } else if (token.equals("PLUGINS")) {
            showType = PLUGINS;
        }
        parseFilter(tokenizer);
    }

    private ShowStatement() {
        super((Dialect) null);
    }

    /**
     * FROM or IN table, then an optional FROM or IN schema that wins over the table's own schema.
     */
    private void parseTableSource(SqlTokenizer tokenizer) throws Exception {
        if (tokenizer.LookaheadToken2().equals("FROM") || tokenizer.LookaheadToken2().equals("IN")) {
            tokenizer.NextToken();
            this.table = SqlParser.parseTable(tokenizer, dialect);
            this.tableName = this.table.getName();
            targetSchema = this.table.getSchema();
        }
        String schema = parseSchemaSource(tokenizer);
        if (schema != null) {
            targetSchema = schema;
        }
    }

    private String parseSchemaSource(SqlTokenizer tokenizer) throws Exception {
        if (tokenizer.LookaheadToken2().equals("FROM") || tokenizer.LookaheadToken2().equals("IN")) {
            tokenizer.NextToken();
            return SqlParser.parseTable(tokenizer, dialect).getName();
        }
        return null;
    }

    /**
     * LIKE 'pattern' becomes a LIKE criteria on the listed name; WHERE keeps its condition.
     */
    private void parseFilter(SqlTokenizer tokenizer) throws Exception {
        if (tokenizer.LookaheadToken2().equals("LIKE")) {
            tokenizer.NextToken();
            setCriteria(new SqlCriteria(new SqlGeneralColumn("NAME"), ComparisonType.LIKE, SqlParser.parseExpression(tokenizer, this)));
        } else {
            setCriteria(SqlParser.parseWhereClause(tokenizer, this));
        }
    }

    public int getShowType() {
        return showType;
    }

    public String getModifier() {
        return modifier;
    }

    public String getTargetSchema() {
        return targetSchema;
    }

    public String getProcedureSchema() {
        return procedureSchema;
    }

    public String getProcedureName() {
        return procedureName;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }

    @Override
    public Object clone() {
        ShowStatement copy = new ShowStatement();
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        ShowStatement source = (ShowStatement) other;
        showType = source.showType;
        modifier = source.modifier;
        targetSchema = source.targetSchema;
        procedureSchema = source.procedureSchema;
        procedureName = source.procedureName;
    }
}
