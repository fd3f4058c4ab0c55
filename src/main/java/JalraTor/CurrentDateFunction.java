package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class CurrentDateFunction extends BaseFunction {

    public CurrentDateFunction() {
      // Type code 91 is the JDBC Types.DATE value; the two zeros pass to BaseFunction as its
      // argument bounds.
      super("CURRENT_DATE", 91, 0, 0);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext fec, Object[] args) throws Exception {
      checkArgCount(args);
      DateTimeValue now = DateTimeValue.now();
      // The time part is dropped by building a value from the year, month and day only.
      return new DateTimeValue(now.getYear(), now.getMonth(), now.getDay());
    }

  }
