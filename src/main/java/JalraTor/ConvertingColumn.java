package JalraTor;

import cdata.sql.ColumnInfo;

public class ConvertingColumn extends DistinctAggregator {
    /**
     * -99 means the type is not yet resolved; the result is cached after the first call.
     */
    private int resolvedType = -99;

    public ConvertingColumn(AggregateFormulaColumn sourceColumn, ColumnInfo information, ExecutionContext context) {
        super(sourceColumn, information, context);
    }

    protected long getRawLength(ResettableCounter value) {
        return value.getCount();
    }

    protected Object getRawValue(Value value) {
        return value.getValue();
    }

    @Override
    protected Value transform(ResettableCounter value) throws Exception {
        // Null or null-valued input is returned unchanged; otherwise the value is converted using
        // its count as length and its raw value stored back.
        if (value != null && !value.isNull()) {
            long length = this.getRawLength(value);
            Value typedValue = ColumnTypes.convert(value, length);
            Object rawValue = this.getRawValue(typedValue);
            value.setValue(rawValue);
            return value;
        } else {
            return value;
        }
    }

    @Override
    public int getDataType() {
        if (this.resolvedType != -99) {
            return this.resolvedType;
        } else {
            int baseType = super.getDataType();
            // Type 3 is kept as is; every other base type is reported as 8.
            if (baseType == 3) {
                this.resolvedType = 3;
            } else {
                this.resolvedType = 8;
            }

            return this.resolvedType;
        }
    }
}
