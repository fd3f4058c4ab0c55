package JalraTor;

import cdata.sql.ColumnInfo;

import java.sql.Types;

/**
 * STRING_AGG: joins the non-null values of its first argument, in the order the rows come, with
 * the separator that its second argument gives.
 */
public class StringAggAggregator extends Aggregator {
    private String separator = "";

    public StringAggAggregator(AggregateFormulaColumn column, ColumnInfo columnInfo, ExecutionContext context) {
        super(column, columnInfo, context);
    }

    @Override
    public void init(String functionName, ExprNode arg1, ExprNode arg2, ExprNode arg3) throws Exception {
        if (arg2 == null || arg2.getValue() == null) {
            throw new Exception("The function " + functionName.toUpperCase() + " requires a separator as its second argument.");
        }
        this.separator = String.valueOf(arg2.getValue());
    }

    @Override
    protected Value computeValue(ResettableCounter joined, Value value) throws Exception {
        String text = getExecutionContext().getTypeConverter(true).convertToString(value.getValue());
        joined.setValue(joined.isEmpty() ? text : joined.getValue() + separator + text);
        return joined;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override
    public int getColumnType() {
        return Types.VARCHAR;
    }
}
