package JalraTor;

import cdata.sql.ColumnInfo;

import java.sql.Types;

public class AvgAggregator extends SumAggregator {
    /**
     * -99 means the type is not yet resolved; the result is cached after the first call.
     */
    private int resolvedType = -99;

    public AvgAggregator(AggregateFormulaColumn sourceColumn, ColumnInfo information, ExecutionContext context) {
        super(sourceColumn, information, context);
    }

    protected long getSummedCount(ResettableCounter value) {
        return value.getCount();
    }

    protected Object getRawValue(Value value) {
        return value.getValue();
    }

    @Override
    protected Value transform(ResettableCounter value) throws Exception {
        // Null or null-valued input is returned unchanged; otherwise the sum is averaged over
        // its count and the average's raw value stored back.
        if (value != null && !value.isNull()) {
            long length = this.getSummedCount(value);
            Value typedValue = ColumnTypes.average(value, length);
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
            // DECIMAL is kept as is; every other base type is reported as DOUBLE.
            if (baseType == Types.DECIMAL) {
                this.resolvedType = Types.DECIMAL;
            } else {
                this.resolvedType = Types.DOUBLE;
            }

            return this.resolvedType;
        }
    }
}
