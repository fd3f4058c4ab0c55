/*
 * Adapts the base Dialect to SQLite. Alter-table parsing and building accept only adding a single
 * column and reject altering or dropping columns. Identifiers are escaped by doubling the
 * end-quote character. NEGATE formulas and subqueries are rendered by a SqlBuilder set to the
 * SQLite rebuild options, and everything else is delegated to the base Dialect.
 */
package JalraTor;

import cdata.sql.AddColumnAction;
import cdata.sql.AlterAction;
import cdata.sql.AlterTableAction;
import cdata.sql.Dialect;
import cdata.sql.DialectUtilities;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

public class SqliteDialect extends Dialect {

    /**
     * Passed to DialectUtilities and to each SqlBuilder created here, so all SQLite-specific
     * rendering uses one set of options.
     */
    private static final RebuildOptions REBUILD_OPTIONS = RebuildOptions.SQLite;

    @Override
    public String buildAlterAction(AlterAction alterColumnAction) throws Exception {
        
        if (alterColumnAction instanceof AlterTableAction) {
            
            AlterTableAction alterTableAction = (AlterTableAction)alterColumnAction;
            SqlCollection columnDefs =  alterTableAction.getColumnDefinitions();
            if (alterTableAction.getAlterOption() == SqlAlterOptions.ADD_COLUMN) {
                
                // Builds text such as " ADD" followed by the column definition. Exactly one
                // definition is required; zero or several throw.
                StringBuffer sb = new StringBuffer();
                sb.append(" ADD");
                if (columnDefs.size() != 1) {
                    throw new ConnectorException("NativeSqliteDialect", "Add column action must have one column definition.");
                }
                SqlColumnDefinition cd = (SqlColumnDefinition) columnDefs.get(0);
                sb.append(DialectUtilities.buildColumnDefinition(cd, REBUILD_OPTIONS));
                return sb.toString();
            } else if (alterTableAction.getAlterOption() == SqlAlterOptions.ALTER_COLUMN) {
                throw new ConnectorException("NativeSqliteDialect", "The Sqlite does not support alter column action.");
            } else if (alterTableAction.getAlterOption() == SqlAlterOptions.DROP_COLUMN) {
                throw new ConnectorException("NativeSqliteDialect", "The Sqlite does not support drop column action.");
            }
        }
        // Actions that are not table actions, and table actions with another option, are left to
        // the base dialect.
        return super.buildAlterAction(alterColumnAction);
    }

    @Override
    public AlterAction parseAlterAction(SqlTokenizer input) throws Exception
    {
        // Only ADD is handled here; ALTER and DROP are rejected.
        SqlToken token = input.LookaheadToken2();
        if (token.equals("ADD") ) {
            // NextToken is called only after ADD matches, and then a single column definition is
            // parsed. Other tokens are left to the checks below and to the base parser.
            input.NextToken();
            SqlCollection<SqlColumnDefinition> columnDefs =  new SqlCollection<SqlColumnDefinition>();
            columnDefs.add(parseColumnDefinition(input));
            return new AddColumnAction(columnDefs, false, false);
        }
        
        if (token.equals("ALTER")) {
            throw new ConnectorException("NativeSqliteDialect", "The Sqlite does not support alter column action.");
        }

        if (token.equals("DROP")) {
            throw new ConnectorException("NativeSqliteDialect", "The Sqlite does not support drop column action.");
        }

        return super.parseAlterAction(input);
    }

    @Override
    public String encodeIdentifier(String name, String startQuoteString, String endQuoteString) {
        // A null or empty name is returned unchanged.
        if (StringUtils3.isNullOrEmpty(name)) {
            return name;
        }
 
        // An empty start or end quote string turns off escaping, and the name is returned as is.
        if (((startQuoteString != null) && (0 == startQuoteString.length())) || ((endQuoteString != null) && (0 == endQuoteString.length()))) {
            //there is no quote
            return name;
        }

        if (null == startQuoteString || null == endQuoteString) {
            // If either quote is null, both default to a double quote, e.g. my"col becomes
            // my""col.
            endQuoteString = startQuoteString = "\"";
        }
        
        char firstChar = startQuoteString.charAt(0);
        char secondChar = endQuoteString.charAt(0);

        // double every closing quote character
        StringBuilder builder = new StringBuilder();
        // Only the end-quote character is doubled, and no quotes are added around the result; with
        // [ and ], a]b[ becomes a]]b[.
        for (int c = 0; c < name.length(); c++) {
            char ch = name.charAt(c);
            if (ch == secondChar) builder.append(ch);
            builder.append(ch);
        }

        return builder.toString();
    }


    @Override
    public String writeTerm(SqlExpression term) throws Exception
    {
        if (term instanceof SqlFormulaColumn) {
            SqlFormulaColumn sfc =  (SqlFormulaColumn)term;
            // Only a NEGATE formula column, matched case-insensitively, is built through
            // DialectUtilities with a new SQLite builder. Any other term goes to the base
            // writeTerm.
            if (StringUtils3.equalsIgnoreCase(sfc.getColumnName(), "NEGATE")) {
                SqlBuilder builder = SqlBuilder.createBuilder(this);
                builder.setBuildOptions(REBUILD_OPTIONS);
                return DialectUtilities.buildNegateColumn(sfc, builder);
            }
        }
        
        return super.writeTerm(term);
    }

    @Override
    public String buildSubQuery(SqlQueryStatement query) throws Exception
    {
        // Each call creates a new builder for this dialect, applies the SQLite options and the
        // query, and returns the built text.
        SqlBuilder builder = SqlBuilder.createBuilder(this);
        builder.setBuildOptions(REBUILD_OPTIONS);
        builder.setStatement(query);
        return builder.build();
    }

}
