/*
 * Rewrites the top-level select column list. Constant columns are dropped unless allowConstants is
 * set or the statement has no real table. If that leaves no column, or the list was empty to begin
 * with, a single replacement column is supplied. For a source table the replacement comes from the
 * connection's column metadata, and for a subquery table from its first column. With no connection
 * it is a constant COLUMN0 of 1.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * SqlModifier which removes constant columns from the column list of a select
 * statement and, when no column remains, substitutes a column of the table.
 */
final class ConstantColumnFilter extends SqlModifier
{
    private IDataConnection connection;
    private boolean allowConstants;
    private SqlParser parser;
    private boolean noTable;

    public ConstantColumnFilter(SqlParser parser, boolean allowConstants, IDataConnection connection)
    {
        this.parser = parser;
        this.allowConstants = allowConstants;
        this.connection = connection;

        // noTable is set when the statement has no table or SqlUtilities reports its name as a
        // no-table name. It stays false when the parser has no statement, so constants are then
        // stripped unless allowConstants is set.
        if (parser.getStatement() != null &&
                (parser.getStatement().getTable() == null || SqlUtilities.isNoTable(parser.getStatement().getTable().getName())))
        {
            noTable = true;
        }
    }

    @Override
    public <T> SqlCollection<T> modifyCollection(SqlCollection<T> col) throws Exception
    {
        // Only the COLUMNS clause is touched, and only when the status stack is empty or its top
        // entry's clause is NONE; every other state returns the list unchanged.
        if (this.clause != CLAUSE_TYPE.COLUMNS)
            return col;

        if (!this.statusStack.empty() && this.statusStack.peek().Clause != CLAUSE_TYPE.NONE)
            return col;

        SqlCollection newCol = new SqlCollection();
        boolean modified = false;
        for (Object e : col)
        {
            if (e instanceof SqlConstantColumn)
            {
                if (!allowConstants && !noTable)
                {
                    modified = true;
                    continue;
                }
            }
            newCol.add(e);
        }

        // Example: SELECT 1, 'x' FROM T with allowConstants false drops both constants, so newCol
        // is empty and a replacement is chosen below. SELECT 1, a FROM T keeps a and returns it
        // alone.
        if (modified || col.size() == 0)
        {
            if (newCol.size() > 0)
                return newCol;

            SqlTable table = parser.getStatement().getTable();

            // Without a connection no metadata can be read, so the constant COLUMN0 = 1 is used
            // even when the table is null.
            if (connection == null)
            {
                newCol.add(new SqlConstantColumn("COLUMN0", new SqlValueExpression(SqlValueType.NUMBER, "1")));
                return newCol;
            }

            if (null == table)
            {
                return newCol;
            }
            else if (table.isSourceTable())
            {
                // A key column is preferred, then the first listed column; with no columns at all,
                // the constant COLUMN0 = 1 is used.
                ColumnInfo[] columns = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
                
                SqlColumn newColumn = null;
                for (ColumnInfo columnInfo: columns) 
                	if (columnInfo.getIsKey())
                	{ 
                		newColumn = new SqlGeneralColumn(table, columnInfo.getColumnName(), columnInfo.getColumnName());
                		break;
                	}
                
                if (newColumn == null)
                	if (columns.length > 0)
                		newColumn = new SqlGeneralColumn(table, columns[0].getColumnName(), columns[0].getColumnName());
                	else
                		newColumn = new SqlConstantColumn("COLUMN0", new SqlValueExpression(SqlValueType.NUMBER, "1"));
                
                newCol.add(newColumn);
                return newCol;
            }
            else
            {
                // the table is a query, use its first column
                SqlCollection queryCols = table.getQuery().getColumns();

                // An empty subquery column list leaves newCol empty, and that empty list is what
                // is returned.
                if (queryCols != null && queryCols.size() > 0)
                {
                    SqlColumn qc = (SqlColumn)queryCols.get(0);
                    newCol.add(new SqlGeneralColumn(table, qc.getAlias()));
                }

                return newCol;
            }
        }

        return col;
    }
}
