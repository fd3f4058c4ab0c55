/*
 * Exposes a subclass-opened result set as a stream of rows for the expression layer. bindContext
 * stores the context, closes any open set, calls prepare and loads column metadata once; next
 * opens the set lazily through openResultSet and returns each fetched row as a ValueListFunction
 * of readValue results. When no set is open or it runs out, next returns a placeholder row of
 * nulls instead. getAliases and getColumnInfo need the metadata loaded by bindContext first.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

public abstract class AbstractMetaResultSet 
    extends ExpressionList implements CompositeListener
{
    protected AbstractMetaResultSet(String table, ExprNode expression) { super(table, expression); }

    /**
     * Placeholder row with one NULL per column, built once in initColumns and returned when there
     * is no row to read.
     */
    private CompositeHandler dataRow;

    private IResultSet resultSet;
    private ColumnInfo[] columnInfos;
    private ExecutionContext context;

    private void reopen(ExecutionContext cx) throws Exception 
    {
        closeResultSet();
        prepare(cx);
    }

    private void ensureResultSet(ValueList name) throws Exception 
    {
        if (resultSet == null) 
            resultSet = openResultSet(name);
    }

    protected void closeResultSet() throws Exception 
    {
        if (resultSet != null) 
            resultSet.close();
            
        resultSet = null;
    }

    private void initColumns() throws Exception 
    {
        if (columnInfos == null) 
            columnInfos = fetchColumnInfo();

        if (dataRow == null) 
        {
            dataRow = new FixedRow(getName(), context);
            for (int i = 0; i < columnInfos.length; ++i) 
                dataRow.addValue(OptionValue.NULL_VALUE);
        }
    }

    private ValueListFunction readRow() throws Exception 
    {
        var row = new ValueListFunction(getName(), null, context);
        for (int i = 0; i < resultSet.getColumnCount(); ++i)
            row.addNode(readValue(resultSet, i));
        return row;
    }

    protected abstract void prepare(ExecutionContext query) throws Exception;
    protected abstract IResultSet openResultSet(ValueList dataNames) throws Exception;
    protected abstract ColumnInfo[] fetchColumnInfo() throws Exception;
    protected abstract Value readValue(IResultSet resultSet, int columnIndex) throws Exception;

    protected ExpressionList evaluateParent(ValueList columnNames) throws Exception {
        return (ExpressionList) super.next(columnNames);
    }

    protected ExprNode[] superAliases() {
        return super.getAliases();
    }

    protected ColumnInfo[] getColumns() {
        return columnInfos;
    }

    @Override
    public void bindContext(ExecutionContext context) throws Exception 
    {
        // Stored before reopen and initColumns, since the placeholder row is built with this
        // context.
        this.context = context;

        super.bindContext(context);

        reopen(context);
        initColumns();
    }

    @Override
    public Value next(ValueList columnList) throws Exception 
    {
        ensureResultSet(columnList);

        if (resultSet == null) 
            return dataRow;

        // At the end the set is closed and nulled, so the following call reopens it through
        // openResultSet and starts again.
        if (!resultSet.next()) 
        {
            closeResultSet();
            return dataRow;
        }

        return readRow();
    }

    @Override
    public void close() throws Exception {
        closeResultSet();
        super.close();
    }

    @Override
    public ExprNode[] getAliases() {
        // Each slot holds this object, e.g. three columns give {this, this, this}.
        int columnCount = columnInfos.length;
        ExprNode[] selectItems = new ExprNode[columnCount];

        while (columnCount > 0) selectItems[--columnCount] = this;
        return selectItems;
    }

    @Override
    public ColumnInfo getColumnInfo(int index, int namePrecedence) {
        // namePrecedence is treated as a column position: in range, the stored column's names are
        // copied under the given index; otherwise a generic column named by the label, or "" for a
        // null label, is built.
        if (namePrecedence >= 0 && namePrecedence < columnInfos.length) {
            var column = columnInfos[namePrecedence];
            return MetaInfo.createFrom(index, column.getTableName(), column.getTableAlias(),
                    column.getColumnName(), column.getColumnAlias(), column);
        }

        String name = getLabel();
        if (name == null) name = "";

        return new MetaInfo(index, "", "", name, name, getName(), 
            getDisplayName(), 2000, 0, size(), 0, 0, false, false, false, true, true, false, false, null, null, null);
    }
}
