/*
 * Specializes a SQL dialect for building and parsing column and table definitions. Identifier
 * escaping, column rendering and primary-key constraints all use the static REBUILD_OPTIONS, whose
 * quote pair feeds encodeIdentifier before quoteIdentifierWithDot is applied.
 * buildColumnDefinition and buildAlterAction both go through buildColumn, where an AlterContext
 * marks the ALTER COLUMN form. parseColumnDefinition reads the same column shape back from tokens,
 * and writeTerm sends NEGATE formulas to a separate builder.
 */
package JalraTor;

import cdata.sql.AlterAction;
import cdata.sql.AlterTableAction;
import cdata.sql.DataTypeDefinition;
import cdata.sql.Dialect;
import cdata.sql.DialectUtilities;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

public class OdbcDialect2 extends Dialect {

    /**
     * Shared by every call; its open and close quotes are the characters identifiers are escaped
     * against.
     */
    private static final RebuildOptions REBUILD_OPTIONS = new RebuildOptions("\"%s\"", "@{0}", true, false, true, true, false);

    /**
     * Escapes but does not wrap: each occurrence of the close quote's first character is doubled,
     * so with double quotes the name a"b becomes a""b.
     */
    @Override
    public String encodeIdentifier(String identifier, String openQuote, String closeQuote) {
        if(StringUtils3.isNullOrEmpty(identifier))
            return identifier;

        // && binds tighter than ||, so a non-null but empty quote on either side turns escaping
        // off, while null quotes fall through to the double-quote default.
        if(openQuote != null && 0 == openQuote.length() || closeQuote != null && 0 == closeQuote.length()) {
            return identifier;
        }

        if(null == openQuote || null == closeQuote) {
            openQuote = "\"";
            closeQuote = "\"";
        }

        char open = openQuote.charAt(0);
        char close = closeQuote.charAt(0);

        StringBuilder b = new StringBuilder();
        for(int i =0; i < identifier.length(); i++) {
            char c = identifier.charAt(i);
            if(c == close)
                b.append(c);
            b.append(c);
        }

        return b.toString();
    }

    @Override
    public String buildAlterAction(AlterAction action) throws Exception {
        AlterTableAction tableAction = (AlterTableAction)action;
        // Only ALTER COLUMN is rendered, and only from the first column definition; any other
        // option returns null.
        if(SqlAlterOptions.ALTER_COLUMN == tableAction.getAlterOption()) {
            StringBuilder strb = new StringBuilder();
            AlterContext context = new AlterContext();
            context.alterOption = SqlAlterOptions.ALTER_COLUMN;
            strb.append(" ALTER COLUMN");
            // buildColumn's text starts with a space, giving ALTER COLUMN, then the name, SET DATA
            // TYPE and the type.
            strb.append(buildColumn(tableAction.getColumnDefinitions().get(0), context));
            return strb.toString();
        }
        else
            return null;
    }

    @Override
    public String buildColumnDefinition(SqlColumnDefinition column) throws Exception {
        return buildColumn(column, null);
    }

    private String buildColumn(SqlColumnDefinition column, AlterContext context) throws Exception {
        String[] quotes = REBUILD_OPTIONS.getOpenCloseQuote();

        StringBuilder strb = new StringBuilder();
        strb.append(" ").append(REBUILD_OPTIONS.quoteIdentifierWithDot(this.encodeIdentifier(column.ColumnName, quotes[0], quotes[1])));
        // SET DATA TYPE appears only for ALTER COLUMN; buildColumnDefinition passes no context, so
        // plain definitions omit it.
        strb.append(context != null && context.alterOption == SqlAlterOptions.ALTER_COLUMN ? " SET DATA TYPE" : "");
        strb.append(" ").append(DialectUtilities.appendDataType(column.DataType, column.ColumnSize, column.Scale));

        // Key columns are always NOT NULL
        if(!column.IsNullable || column.IsKey) {
            strb.append(" NOT NULL");
        }

        // AutoIncrement must be non-null here; its text is copied as given after the type and
        // nullability.
        if(!column.AutoIncrement.equals("")) {
            strb.append(' ').append(column.AutoIncrement);
        }

        // The default value is inserted exactly as stored, with no quoting added.
        if(!StringUtils3.isNullOrEmpty(column.DefaultValue)) {
            strb.append(" DEFAULT ").append(column.DefaultValue);
        }

        return strb.toString();
    }

    @Override
    public SqlColumnDefinition parseColumnDefinition(SqlTokenizer tok) throws Exception {
        SqlToken token = tok.NextToken();
        SqlColumnDefinition col = new SqlColumnDefinition();
        col.ColumnName = parseIdentifierName(token);
        DataTypeDefinition dt = DialectUtilities.parseDataType(tok, null);

        // The first factor becomes ColumnSize and the second becomes Scale, so factors 10 and 2
        // give size 10 and scale 2.
        col.DataType = dt.getDataType();
        if(dt.getFactors().length >= 1)
            col.ColumnSize = dt.getFactors()[0];
        if(dt.getFactors().length >= 2)
            col.Scale = dt.getFactors()[1];

        // Modifiers are checked in this fixed order, so PRIMARY KEY must come before NOT NULL; the
        // reverse order leaves PRIMARY unread.
        if(tok.LookaheadToken2().equals("PRIMARY")) {
            tok.NextToken();
            tok.EnsureNextToken("KEY");
            col.IsKey = true;
        }

        if(tok.LookaheadToken2().equals("NOT")) {
            tok.NextToken();
            tok.EnsureNextToken("NULL");
            col.IsNullable = false;
        }

        return col;
    }

    @Override
    public String buildTableConstraint(SqlCollection<SqlColumnDefinition> columns) throws Exception {
        String[] quotes = REBUILD_OPTIONS.getOpenCloseQuote();

        StringBuilder strb = new StringBuilder();
        // Key columns are joined in input order, so keys Id and Code give PRIMARY KEY(Id, Code)
        // with each name escaped and passed through the shared options; with no key columns the
        // base dialect decides.
        for(SqlColumnDefinition col : columns) {
            if(col.IsKey) {
                if(strb.length() > 0)
                    strb.append(", ");
                strb.append(REBUILD_OPTIONS.quoteIdentifierWithDot(encodeIdentifier(col.ColumnName, quotes[0], quotes[1])));
            }
        }
        if(strb.length()>0) {
            strb.insert(0,  "PRIMARY KEY(");
            strb.append(")");
            return strb.toString();
        }
        else
            return super.buildTableConstraint(columns);
    }

    @Override
    public String writeTerm(SqlExpression col) throws Exception {
        //Render NEGATE() through the negate helper, otherwise do the same as normal
        if (col instanceof SqlFormulaColumn) {
            SqlFormulaColumn func = (SqlFormulaColumn) col;
            if (StringUtils3.equalsIgnoreCase(((SqlFormulaColumn) col).getColumnName(),"NEGATE")) {
                // A new builder is created for each call and given the shared options before the
                // negate helper renders the formula.
                SqlBuilder builder = SqlBuilder.createBuilder(this);
                builder.setBuildOptions(REBUILD_OPTIONS);
                return DialectUtilities.buildNegateColumn(func, builder);
            }
        }
        return super.writeTerm(col);
    }

    /**
     * Carries the alter option into buildColumn; a null context means a plain column definition.
     */
    class AlterContext {
        public SqlAlterOptions alterOption;
    }

}
