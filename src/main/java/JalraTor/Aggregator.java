/*
 * Base for aggregate and window functions that keep a running value in a slot of a row's
 * ValueList. bindAccumulator records the slot index and fetches the accumulator from it.
 * accumulate folds each incoming value into that accumulator through the subclass's computeValue.
 * evaluateAt later reads the same slot from any row and passes it through transform. The metadata
 * getters report the bound column's type, size, scale and precision, or JdbcTypes defaults when
 * there is no column or the result is row-based.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * Base class for aggregates and window functions. bindAccumulator must run before accumulate, because accumulate returns
 * the bound accumulator.
 */
public abstract class Aggregator {
    private ExecutionContext executionContext;
    private ColumnInfo column;
    private ResettableCounter accumulator;
    private int accumulatorIndex;
    private AggregateFormulaColumn formulaColumn;

    /**
     * Always throws; subclasses call it to reject an OVER clause that lacks ORDER BY, with the
     * function name in the message.
     */
    protected static void requireOrderBy(String function) throws Exception {
        throw new Exception("ORDER BY is mandated in the OVER clause for the function " + function + ".");
    }

    protected Aggregator(AggregateFormulaColumn formulaColumn, ColumnInfo column, ExecutionContext executionContext) {
        this.column = column;
        this.executionContext = executionContext;
        this.formulaColumn = formulaColumn;
    }

    public void init(String functionName, ExprNode arg1, ExprNode arg2, ExprNode arg3) throws Exception {
    }

    protected AggregateFormulaColumn getFormulaColumn() {
        return formulaColumn;
    }

    protected ColumnInfo getColumnInfo() {
        return column;
    }

    protected ExecutionContext getExecutionContext() {
        return executionContext;
    }

    protected abstract Value computeValue(ResettableCounter accumulator, Value value) throws Exception;

    protected Value transform(ResettableCounter arg) throws Exception {
        return arg;
    }

    /**
     * When the row has no item at index, a new ValueWrapper holding null is returned and the row
     * is left unchanged; for example a row of size 3 with index 3 gets the fresh wrapper, while
     * index 2 casts the existing item.
     */
    protected ResettableCounter getAccumulator(ValueList row, int index, boolean isEmptyInput) {
        return row.size() <= index
                ? new ValueWrapper(null)
                : (ResettableCounter) row.getItem(index);
    }

    public Value accumulate(Value value) throws Exception {
        // With no value, or a null value when nulls are allowed, the bound accumulator is returned
        // with no computation.
        if (value == null || (value.isNull() && isNullable())) {
            return accumulator;
        }
        return computeValue(accumulator, value);
    }

    /**
     * Reads the slot remembered by the last bindAccumulator call, so that call must have used the
     * same index the rows were built with.
     */
    public Value evaluateAt(ValueList row) throws Exception {
        return transform((ResettableCounter) row.getItem(accumulatorIndex));
    }

    /**
     * Returns -99 when no column was given.
     */
    public int getColumnType() {
        return column == null ? -99 : column.getDataType();
    }

    public int getColumnSize(int type, boolean isRowSpec) {
        return column == null || isRowSpec ? JdbcTypes.getDefaultColumnSize(type) : column.getColumnSize();
    }

    public int getScale(int type, boolean isRowSpec) {
        return column == null || isRowSpec ? JdbcTypes.getDefaultDecimalDigits(type) : column.getScale();
    }

    public int getPrecision(int type, int scale, boolean isRowSpec) {
        return column == null || isRowSpec
                ? JdbcTypes.getSizeFor(type, scale)
                : column.getPrecision();
    }

    public void bindAccumulator(ValueList row, int index, boolean isEmptyInput) {
        accumulatorIndex = index;
        accumulator = getAccumulator(row, index, isEmptyInput);
    }

    /**
     * Returning true makes accumulate skip null values; a subclass returning false sends nulls on
     * to computeValue.
     */
    public boolean isNullable() {
        return true;
    }

    public boolean isAggregate() {
        return false;
    }

    public boolean isRowBased() {
        return false;
    }
}
