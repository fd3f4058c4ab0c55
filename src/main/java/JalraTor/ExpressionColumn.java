package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call computed from its argument nodes. The arguments are appended as children while
 * the expression is built; the column info is worked out by the subclass once, when the node is
 * bound to an execution context.
 */
public abstract class ExpressionColumn extends SqlColumnNode implements Cloneable {
    private final SqlFormulaColumn formulaColumn;
    private List<ChannelAccess> children = new ArrayList<ChannelAccess>();
    private ColumnInfo columnInfo;

    /**
     * The call reads its arguments, not a table's rows: it stands under a table of its own name, so
     * that no table of the statement binds it as one of its columns.
     */
    protected ExpressionColumn(SqlFormulaColumn formulaColumn, String name, ExprNode parentNode) {
        super(formulaColumn, null, name, SqlTable.createBuilder(name).build(), formulaColumn.hasAlias() ? formulaColumn.getAlias() : name, null, parentNode);
        this.formulaColumn = formulaColumn;
    }

    protected abstract ColumnInfo buildColumnInfo(ExecutionContext context) throws Exception;

    @Override
    public abstract Value evaluateRow(ValueList row) throws Exception;

    /**
     * The value for the row where an argument may hold none; by default the same as evaluateRow.
     */
    protected Value evaluateRowOrNull(ValueList row) throws Exception {
        return evaluateRow(row);
    }

    @Override
    public Value getRowValue(ValueList row) throws Exception {
        return evaluateRowOrNull(row);
    }

    /**
     * A null old child appends the new one; otherwise the new one takes the old one's place.
     */
    @Override
    public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
        int index = oldChild == null ? -1 : this.children.indexOf(oldChild);
        if (index < 0) {
            this.children.add(newChild);
        } else {
            this.children.set(index, newChild);
        }
    }

    @Override
    public void bindPair(ChannelAccess oldChild, ChannelAccess newChild) {
        replaceChild(oldChild, newChild);
    }

    @Override
    public void linkChildren(ChannelAccess first, ChannelAccess second) {
        replaceChild(first, second);
    }

    @Override
    public List<ChannelAccess> getChildren() {
        return this.children;
    }

    @Override
    public void bindContext(ExecutionContext context) throws Exception {
        resolveParameter(context);
        if (this.columnInfo == null) {
            this.columnInfo = buildColumnInfo(context);
        }
    }

    @Override
    public ColumnInfo getColumnInfo(int ordinal, int unused) {
        if (this.columnInfo == null) {
            return super.getColumnInfo(ordinal, unused);
        }
        return MetaInfo.createFrom(ordinal, this.columnInfo.getTableName(), this.columnInfo.getTableAlias(), this.columnInfo.getColumnName(), this.columnInfo.getColumnAlias(), this.columnInfo);
    }

    /**
     * The copy shares the formula and the argument nodes, in a list of its own.
     */
    @Override
    protected SqlColumnNode newInstance() throws Exception {
        ExpressionColumn copy = (ExpressionColumn) clone();
        copy.children = new ArrayList<ChannelAccess>(this.children);
        return copy;
    }

    @Override
    public void mergeFrom(ColumnRef node) throws Exception {
        setDepth(node.getDepth());
        setColumnIndex(node.getColumnIndex());
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) throws Exception {
        sb.append(SqlBuilder.createBuilder().buildExpr(this.formulaColumn));
        return isAliased() ? GeneralColumnExpr.appendIdentifier(sb.append(" AS "), getColumnAlias()) : sb;
    }

    /**
     * The value is computed from the arguments of each row, so nothing is computed ahead.
     */
    @Override
    public void prepare() throws Exception {
    }
}
