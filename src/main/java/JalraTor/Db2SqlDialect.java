/*
 * Renders and parses DB2-style SQL pieces: single-column ALTER TABLE actions, column definitions,
 * primary key constraints, table aliases and a NEGATE formula term. Anything it does not handle
 * goes to the base Dialect. Every column name it emits passes through IdentifierQuoter.normalize
 * and then options.quoteIdentifierWithDot, so the rebuild options control how names appear.
 * Parsing peeks at a keyword with LookaheadToken2 before consuming it with NextToken. When the
 * leading keyword is none of ADD, ALTER, DROP or RENAME, the base parser sees the tokenizer
 * unmoved. parseAlterAction and parseColumnDefinition build the same SqlColumnDefinition shapes
 * that buildAlterAction and buildColumnDefinition turn back into text.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.AddColumnAction;
import cdata.sql.AlterAction;
import cdata.sql.AlterColumnAction;
import cdata.sql.AlterTableAction;
import cdata.sql.DataTypeDefinition;
import cdata.sql.Dialect;
import cdata.sql.DialectUtilities;
import cdata.sql.DropColumnAction;
import cdata.sql.ReNameColumnAction;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

public class Db2SqlDialect extends Dialect
{
    /**
     * Both constructors end by assigning a clone, so this initial value is always replaced.
     */
    private RebuildOptions options = RebuildOptions.DB2;

    // Data type names recognized when parsing column definitions
    private static final String[] DATA_TYPES = {
            "SMALLINT", "INTEGER", "INT", "BIGINT",
            "DECIMAL", "DEC", "NUMERIC", "NUM",
            "FLOAT", "REAL", "DOUBLE", "DECFLOAT",
            "CHARACTER", "CHAR", "VARCHAR", "CHARACTER VARYING",
            "CHAR VARYING", "CLOB", "CHAR", "GRAPHIC", "VARGRAPHIC",
            "DBCLOB", "NCHAR", "NATIONAL CHAR", "NATIONAL CHARACTER",
            "NVARCHAR", "NCHAR VARYING", "CHARACTER", "NCLOB",
            "BLOB", "DATE", "TIME", "TIMESTAMP",
            "XML", "DB2SECURITYLABEL"
    };

    public Db2SqlDialect()
    {
        this(null);
    }

    /**
     * With null the DB2 defaults are cloned; otherwise a clone of the given options is kept rather
     * than the caller's object.
     */
    public Db2SqlDialect(RebuildOptions options)
    {
        if (options == null)
        {
            this.options = RebuildOptions.DB2.clone();
        }
        else
        {
            this.options = options.clone();
        }
    }

    @Override
    public String buildTableAlias(SqlTable table) throws Exception
    {
        StringBuilder builder = new StringBuilder();
        // With no alias the result is empty. Otherwise it is a space followed by the quoted alias,
        // so it can be appended straight after the table name.
        if (table.hasAlias())
        {
            builder.append(" ");
            builder.append(options.quoteIdentifierWithDot(table.getAlias()));
        }
        return builder.toString();
    }

    @Override
    public String parseIdentifierName(SqlToken token) throws Exception
    {
        // Quoted tokens keep their exact text; only unquoted ones are normalized.
        if (token.WasQuoted)
            return token.Value;

        return StringUtils.normalizeIdentifier(token.Value);
    }

    @Override
    public String buildAlterAction(AlterAction action) throws Exception
    {
        if (action instanceof AlterTableAction)
        {
            AlterTableAction alter = (AlterTableAction) action;
            SqlCollection columns = alter.getColumnDefinitions();
            SqlAlterOptions option = alter.getAlterOption();
            // ADD, ALTER and DROP each require exactly one column definition and throw otherwise.
            // Each result starts with a space so it can follow the table part of the statement.
            if (option == SqlAlterOptions.ADD_COLUMN)
            {
                if (columns.size() != 1)
                    throw new ConnectorException("DB2Dialect", "Add column action must have one column definition.");

                StringBuffer buf = new StringBuffer();
                buf.append(" ADD");
                // The column definition brings its own leading space, giving " ADD <name>
                // <type>...".
                buf.append(buildColumnDefinition((SqlColumnDefinition) columns.get(0)));
                return buf.toString();
            }
            else if (option == SqlAlterOptions.ALTER_COLUMN)
            {
                if (columns.size() != 1)
                    throw new ConnectorException("DB2Dialect", "Alter column action must have one column definition.");

                StringBuffer buf = new StringBuffer();
                buf.append(" ALTER");
                SqlColumnDefinition column = (SqlColumnDefinition) columns.get(0);
                buf.append(" ").append(options.quoteIdentifierWithDot(IdentifierQuoter.normalize(column.ColumnName, options)));
                // Only the type with its size and scale is emitted; nullability, key and default
                // of the definition are not part of this clause.
                buf.append(" SET DATA TYPE ").append(DialectUtilities.appendDataType(column.DataType,
                        column.ColumnSize, column.Scale));
                return buf.toString();
            }
            else if (option == SqlAlterOptions.DROP_COLUMN)
            {
                StringBuffer buf = new StringBuffer();
                buf.append(" DROP");

                if (columns.size() != 1)
                    throw new ConnectorException("DB2Dialect", "Drop column action must have one column definition.");

                SqlColumnDefinition column = (SqlColumnDefinition) columns.get(0);
                buf.append(" ").append(options.quoteIdentifierWithDot(IdentifierQuoter.normalize(column.ColumnName, options)));

                return buf.toString();
            }
            else if (option == SqlAlterOptions.RENAME_COLUMN)
            {
                // The rename branch casts the action itself and reads its source and target names;
                // it does not check the column count.
                ReNameColumnAction reNameColumnAction = (ReNameColumnAction) alter;
                StringBuffer buf = new StringBuffer();
                buf.append(" RENAME COLUMN");

                buf.append(" ").append(options.quoteIdentifierWithDot(IdentifierQuoter.normalize(reNameColumnAction.getSrcColumn().getColumnName(), options)));
                buf.append(" TO ").append(options.quoteIdentifierWithDot(IdentifierQuoter.normalize(reNameColumnAction.getNameToColumn().getColumnName(), options)));
                return buf.toString();
            }
        }

        // Action types other than AlterTableAction, and options not matched above, are built by
        // the base dialect.
        return super.buildAlterAction(action);
    }

    @Override
    public AlterAction parseAlterAction(SqlTokenizer tokenizer) throws Exception
    {
        // The keyword is only peeked here; each branch consumes it with NextToken once it has
        // matched.
        SqlToken token = tokenizer.LookaheadToken2();
        if (token.equals("ADD"))
        {
            SqlCollection<SqlColumnDefinition> columns = new SqlCollection<>();
            tokenizer.NextToken();
            columns.add(parseColumnDefinition(tokenizer));

            return new AddColumnAction(columns, false, false);
        }
        else if (token.equals("ALTER"))
        {
            SqlCollection<SqlColumnDefinition> columns = new SqlCollection<>();
            tokenizer.NextToken();
            // The token right after ALTER is taken as the column name.
            SqlToken nameToken = tokenizer.NextToken();
            SqlColumnDefinition column = new SqlColumnDefinition();
            column.ColumnName = DialectUtilities.parseIdentifierName(nameToken, this);
            token = tokenizer.LookaheadToken2();
            // Only the form "ALTER name SET DATA TYPE type" returns an action here; any other form
            // falls through to the base parser.
            if (token.equals("SET"))
            {
                tokenizer.NextToken();
                token = tokenizer.LookaheadToken2();
                if (token.equals("DATA"))
                {
                    tokenizer.NextToken();
                    tokenizer.EnsureNextToken("TYPE");

                    DataTypeDefinition typeDefinition = DialectUtilities.parseDataType(tokenizer, DATA_TYPES);
                    column.DataType = typeDefinition.getDataType();
                    // The size and scale factors are taken as in parseColumnDefinition.
                    if (typeDefinition.getFactors().length >= 1)
                    {
                        column.ColumnSize = typeDefinition.getFactors()[0];
                    }
                    if (typeDefinition.getFactors().length >= 2)
                    {
                        column.Scale = typeDefinition.getFactors()[1];
                    }
                    columns.add(column);

                    return new AlterColumnAction(columns);
                }
            }
        }
        else if (token.equals("DROP"))
        {
            SqlCollection<SqlColumnDefinition> columns = new SqlCollection<>();
            tokenizer.NextToken();
            SqlToken name = tokenizer.NextToken();
            SqlColumnDefinition column = new SqlColumnDefinition();
            column.ColumnName = DialectUtilities.parseIdentifierName(name, this);
            columns.add(column);

            return new DropColumnAction(columns, false);
        }
        else if (token.equals("RENAME"))
        {
            tokenizer.NextToken();
            token = tokenizer.LookaheadToken2();
            // The COLUMN keyword is optional, so both "RENAME COLUMN a TO b" and "RENAME a TO b"
            // are accepted.
            if (token.equals("COLUMN"))
            {
                tokenizer.NextToken();
            }
            // The source may be a full column reference parsed by SqlParser, while the new name is
            // a single identifier token.
            SqlGeneralColumn srcColumn = SqlParser.parseColumn(tokenizer, this);

            tokenizer.EnsureNextToken("TO");

            token = tokenizer.NextToken();
            String newName = DialectUtilities.parseIdentifierName(token, this);
            SqlGeneralColumn toColumn = new SqlGeneralColumn(newName);

            return new ReNameColumnAction(srcColumn, toColumn);
        }

        return super.parseAlterAction(tokenizer);
    }

    @Override
    public String buildColumnDefinition(SqlColumnDefinition column) throws Exception
    {
        StringBuilder builder = new StringBuilder();
        // Produces " name type[ NOT NULL][ DEFAULT value]" with a leading space, as the ADD branch
        // of buildAlterAction expects.
        builder.append(" ").append(quote(column.ColumnName));

        builder.append(" ")
                .append(DialectUtilities.appendDataType(column.DataType, column.ColumnSize, column.Scale));
        // Key columns always get NOT NULL, even when marked nullable.
        if (!column.IsNullable || column.IsKey)
            builder.append(" NOT NULL");
        // The default value is appended as raw text, so string defaults must already carry their
        // own quotes.
        if (!StringUtils3.isNullOrEmpty(column.DefaultValue))
            builder.append(" DEFAULT ").append(column.DefaultValue);
        return builder.toString();
    }

    @Override
    public String buildTableConstraint(SqlCollection<SqlColumnDefinition> columns) throws Exception
    {
        StringBuilder builder = new StringBuilder();

        // Key columns are joined with ", " in collection order, and the prefix is inserted
        // afterwards. For example, keys a and b give "PRIMARY KEY(a, b)" with each name quoted.
        for (SqlColumnDefinition column : columns)
        {
            if (column.IsKey)
            {
                if (builder.length() > 0)
                    builder.append(", ");
                builder.append(quote(column.ColumnName));
            }
        }

        if (builder.length() > 0)
        {
            builder.insert(0, "PRIMARY KEY(");
            builder.append(")");
            return builder.toString();
        }

        // With no key column the base dialect decides the constraint text.
        return super.buildTableConstraint(columns);
    }

    @Override
    public SqlColumnDefinition parseColumnDefinition(SqlTokenizer tokenizer) throws Exception
    {
        // Reads in a fixed order: the name, then the type with optional factors, then PRIMARY KEY,
        // then NOT NULL. For "id INTEGER PRIMARY KEY NOT NULL" both flags are set, but with NOT
        // NULL written first the later PRIMARY KEY is not read here.
        SqlToken token = tokenizer.NextToken();
        SqlColumnDefinition column = new SqlColumnDefinition();
        column.ColumnName = parseIdentifierName(token);

        DataTypeDefinition typeDefinition = DialectUtilities.parseDataType(tokenizer, DATA_TYPES);
        column.DataType = typeDefinition.getDataType();
        // The first type factor becomes the size and the second the scale. For example, factors 10
        // and 2 give size 10 and scale 2, while no factors leave both unchanged.
        if (typeDefinition.getFactors().length >= 1)
        {
            column.ColumnSize = typeDefinition.getFactors()[0];
        }
        if (typeDefinition.getFactors().length >= 2)
        {
            column.Scale = typeDefinition.getFactors()[1];
        }

        if (tokenizer.LookaheadToken2().equals("PRIMARY"))
        {
            tokenizer.NextToken();
            tokenizer.EnsureNextToken("KEY");
            column.IsKey = true;
        }

        if (tokenizer.LookaheadToken2().equals("NOT"))
        {
            tokenizer.NextToken();
            tokenizer.EnsureNextToken("NULL");
            column.IsNullable = false;
        }

        return column;
    }

    @Override
    public String writeTerm(SqlExpression expression) throws Exception
    {
        // Only a formula column named NEGATE, in any letter case, is rendered here, using a
        // builder that carries this dialect's options.
        if (expression instanceof SqlFormulaColumn)
        {
            SqlFormulaColumn formulaColumn = (SqlFormulaColumn) expression;
            if (StringUtils3.equalsIgnoreCase(formulaColumn.getColumnName(), "NEGATE"))
            {
                SqlBuilder build = SqlBuilder.createBuilder(this);
                build.setBuildOptions(options);
                return DialectUtilities.buildNegateColumn(formulaColumn, build);
            }
        }

        return super.writeTerm(expression);
    }

    /**
     * Normalizes the name and then quotes it with the dialect options, the same steps the ALTER
     * branches apply inline.
     */
    private String quote(String columnName)
    {
        return options.quoteIdentifierWithDot(IdentifierQuoter.normalize(columnName, options));
    }
}
