package JalraTor;

import cdata.sql.ColumnInfo;

// Accumulates values only when the first non-null value has one of the accepted types.
public class MedianAggregator extends AvgAggregator {
    private boolean acceptedType = false;
    private boolean firstRow = true;

    public MedianAggregator(AggregateFormulaColumn inner, ColumnInfo columnInfo, ExecutionContext queryContext) {
        super(inner, columnInfo, queryContext);
    }

    @Override
    protected ResettableCounter getAccumulator(ValueList list, int childIndex, boolean isEmptyInput) {
        // A child index past the end of the list yields a fresh MedianAccumulator instead of throwing.
        return list.size() <= childIndex ? new MedianAccumulator() : (ResettableCounter) list.getItem(childIndex);
    }

    @Override
    protected Value computeValue(ResettableCounter rowAggregate, Value data) throws Exception {
        // The type is decided once, from the first non-null value. Every later value is then kept
        // or dropped as a group, whatever its own type.
        if (this.firstRow && !data.isNull()) {
            int dataType = data.getDataType();
            this.acceptedType = dataType == ColumnTypes.TypeCode.STRING.getCode() || dataType == ColumnTypes.TypeCode.DATE.getCode() || dataType == ColumnTypes.TypeCode.DATETIME.getCode() || ColumnTypes.TypeCode.isNumeric(dataType);
            this.firstRow = false;
        }

        if (this.acceptedType) {
            rowAggregate.put(data);
        }

        return rowAggregate;
    }

    @Override
    protected Value transform(ResettableCounter value) throws Exception {
        // Null and empty aggregates are returned without being finished.
        if (value == null || value.isEmpty()) {
            return value;
        }

        ((MedianAccumulator)value).finish(getColumnInfo(), getExecutionContext());
        return value;
    }
}
