/*
 * SQL CURRENT_DATE function of type DATE: after checkArgCount, it returns a DateTimeValue holding
 * only the year, month and day of DateTimeValue.now().
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class CurrentDateFunction extends BaseFunction {

    public CurrentDateFunction() {
      // The two zeros pass to BaseFunction as its argument bounds.
      super("CURRENT_DATE", Types.DATE, 0, 0);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext fec, Object[] args) throws Exception {
      checkArgCount(args);
      DateTimeValue now = DateTimeValue.now();
      return new DateTimeValue(now.getYear(), now.getMonth(), now.getDay());
    }

  }
