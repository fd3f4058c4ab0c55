/*
 * Evaluates the QUARTER SQL function. A null argument yields null. Otherwise the argument is
 * converted to a date-time and its month is mapped to a quarter from 1 to 4.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import java.sql.Types;

/**
 * QUARTER function to return the quarter 1-4 of a given date
 */
public class QuarterFunction extends BaseFunction {

    public QuarterFunction(){
        super("QUARTER", Types.INTEGER, 1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArgCount(args);
        if(isNullValue(args[0])) {
            return null;
        }

        int val = DataTypeConverter.getValueAsRSBDateTime(args[0], new DateTimeValue()).getMonth();
        // Each branch tests an upper bound, so month 8 fails the 3 and 6 tests and returns 3;
        // months below 1 or above 12 reach the same error.
        if(val > 0){
            if(val <= 3){
                return 1;
            }
            if(val <= 6){
                return 2;
            }
            if(val <= 9){
                return 3;
            }
            if (val <= 12) {
                return 4;
            }

            throw ErrorFactory4.createException("Function",
                     ErrorFactory4.localize( "Month is not a valid value."), new Object[0]);
        }

        throw ErrorFactory4.createException("Function", ErrorFactory4.localize("Month is not a valid value."), new Object[0]);
    }
}
