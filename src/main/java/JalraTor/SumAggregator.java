package JalraTor;

import cdata.sql.ColumnInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;

/**
 * SUM: adds up the non-null values of its argument and counts them. Integer columns sum to a
 * BIGINT, DECIMAL and NUMERIC columns to a DECIMAL, any other column to a DOUBLE.
 */
public class SumAggregator extends Aggregator {

    public SumAggregator(AggregateFormulaColumn column, ColumnInfo columnInfo, ExecutionContext context) {
        super(column, columnInfo, context);
    }

    @Override
    protected Value computeValue(ResettableCounter sum, Value value) throws Exception {
        Object number = value.getValue();
        if (!(number instanceof Number)) {
            throw new Exception("Operand data type " + (number == null ? "null" : number.getClass().getSimpleName())
                    + " is invalid for the sum operator.");
        }
        Object total = sum.getValue();
        switch (getDataType()) {
        case Types.BIGINT:
            sum.setValue(total == null ? ((Number) number).longValue() : ((Number) total).longValue() + ((Number) number).longValue());
            break;
        case Types.DECIMAL:
            BigDecimal next = toDecimal((Number) number);
            sum.setValue(total == null ? next : toDecimal((Number) total).add(next));
            break;
        default:
            sum.setValue(total == null ? ((Number) number).doubleValue() : ((Number) total).doubleValue() + ((Number) number).doubleValue());
            break;
        }
        sum.increment();
        return sum;
    }

    private static BigDecimal toDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof BigInteger) {
            return new BigDecimal((BigInteger) number);
        }
        if (number instanceof Double || number instanceof Float) {
            return BigDecimal.valueOf(number.doubleValue());
        }
        return BigDecimal.valueOf(number.longValue());
    }

    /**
     * The type of the sum, from the type of the summed column.
     */
    public int getDataType() {
        switch (super.getColumnType()) {
        case Types.BIT:
        case Types.BOOLEAN:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return Types.BIGINT;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return Types.DECIMAL;
        default:
            return Types.DOUBLE;
        }
    }

    @Override
    public int getColumnType() {
        return getDataType();
    }

    @Override
    public boolean isAggregate() {
        return true;
    }
}
