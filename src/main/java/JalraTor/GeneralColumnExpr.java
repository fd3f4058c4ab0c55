package JalraTor;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;

/**
 * A column of a statement read by name from a table's rows, and the base of the nodes that stand
 * in a column's place: aliased constants, sub-queries and wrapped references.
 */
public class GeneralColumnExpr extends SqlColumnNode {

    protected GeneralColumnExpr(SqlExpression originalExpression, SqlExpression expression, String name, SqlTable table, String columnName, String alias, ExprNode parentNode) {
        super(originalExpression, expression, name, table, columnName, alias, parentNode);
    }

    /**
     * The column has no expression of its own, so its value is read from the row; its label is
     * its alias, or else its name.
     */
    public GeneralColumnExpr(SqlColumn column, ExprNode parentNode, SqlTable table) {
        super(column, null, column.getColumnName(), table, column.hasAlias() ? column.getAlias() : column.getColumnName(), null, parentNode);
    }

    /**
     * Takes the other reference's expressions, names, table and parent.
     */
    protected GeneralColumnExpr(ColumnRef ref) {
        super(ref.getOrderClause(), ref.getWhereClause(), ref.getAlias3(), ref.getTable(), ref.getColumnName(), ref.getAlias4(), ref.getParentNode());
    }

    /**
     * Appends the name as one quoted identifier of the engine's own SQL.
     */
    public static StringBuilder appendIdentifier(StringBuilder builder, String name) {
        return builder.append(SqlBuilder.createBuilder().getBuildOptions().quoteIdentifier(name));
    }

    @Override
    protected SqlColumnNode newInstance() throws Exception {
        return new GeneralColumnExpr(this);
    }

    /**
     * Reads the other node's data: the same row slot and column index.
     */
    @Override
    public void mergeFrom(ColumnRef node) throws Exception {
        setDepth(node.getDepth());
        setColumnIndex(node.getColumnIndex());
    }

    /**
     * The column as a select-list item, qualified by its table alias when it has one and labelled
     * when it is aliased.
     */
    @Override
    public StringBuilder appendTo(StringBuilder sb) throws Exception {
        if (!StringUtils3.isNullOrEmpty(getAlias4())) {
            appendIdentifier(sb, getAlias4()).append('.');
        }
        appendIdentifier(sb, getAlias3());
        return isAliased() ? appendIdentifier(sb.append(" AS "), getColumnAlias()) : sb;
    }

    /**
     * A column takes its value from the row it is evaluated on, so nothing is computed ahead.
     */
    @Override
    public void prepare() throws Exception {
    }
}
