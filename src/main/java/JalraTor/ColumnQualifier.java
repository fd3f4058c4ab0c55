package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlModifierStatus;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

/**
 * Qualifies columns that have no table reference with the table of the
 * statement, or with the joined table that has a column of that name.
 */
final class ColumnQualifier extends SqlModifier {

    private IDataAccess dataAccess;

    public ColumnQualifier(IDataAccess dataAccess) {
        super();
        this.dataAccess = dataAccess;
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        if (column instanceof SqlWildcardColumn) {
            return super.modifyColumn(column);
        }

        if (!(column instanceof SqlGeneralColumn)) {
            return super.modifyColumn(column);
        }

        SqlGeneralColumn gcolumn = (SqlGeneralColumn) column;

        // does column already have table reference?
        if (gcolumn.getTable() != null) {
            // Columns that already have a table are kept unchanged.
            return column;
        }

        // find statement to use
        SqlModifierStatus currentStatus = statusStack.peek();

        // The statement on top of the status stack is preferred over the outer one, so subqueries
        // qualify against their own table.
        SqlStatement st = currentStatus.Statement != null ? currentStatus.Statement : statement;

        // find table instance to use
        SqlTable table;
        if (st != null && st.getTable() != null) {
            table = st.getTable();
        } else {
            // Without a table the column is left unqualified.
            return column;
        }

        // find table to add as reference
        if (dataAccess != null) {
            // walk the join chain until a table with a column of that name is found
            while (!hasColumn(table, gcolumn.getColumnName()) && table.getJoin() != null
                   && table.getJoin().getTable() != null) {
                table = table.getJoin().getTable();
            }
        }

        // create column
        return new SqlGeneralColumn(table, gcolumn.getColumnName(), gcolumn.getAlias(), gcolumn
            .getValueExpr(), gcolumn.hasAlias());
    }

    private boolean hasColumn(SqlTable table, String column) throws Exception {
        // read data access information for the table
        ColumnInfo[] colInfo = dataAccess.getColumns(table.getCatalog(), table.getSchema(), table
            .getName(), null);

        // look for column by name
        for (int i = 0; i < colInfo.length; i++) {
            // Names are compared with StringUtils.namesMatch, not String.equals.
            if (StringUtils3.namesMatch(colInfo[i].getColumnName(), column)) {
                return true;
            }
        }
        return false;
    }
}
