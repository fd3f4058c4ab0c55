/*
 * Supplies TOMORROW as a DATETIME literal. The date is taken from a new DateTimeValue shifted one
 * day, cut to midnight, and rendered through the source's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class TomorrowFunction extends ValueSourceBase {
  // Implementation

  public TomorrowFunction(ExtendedDataConnection source) {
    super(source);
  }

  // Overrides

  @Override
  public String getName() {
    return "TOMORROW";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue seedDate = new DateTimeValue();
    seedDate.addDays(1);
    // Rebuilding from year, month and day with zero hour, minute and second drops the time. If the
    // new value reads 14:30 on the 10th, the result is 00:00 on the 11th.
    DateTimeValue tomorrow = new DateTimeValue(seedDate.getYear(), seedDate.getMonth(), seedDate
        .getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(tomorrow));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    DateTimeValue seedDate = new DateTimeValue();
    // Built the same way but shifted two days, so 14:30 on the 10th gives 00:00 on the 12th.
    seedDate.addDays(2);
    DateTimeValue tomorrow = new DateTimeValue(seedDate.getYear(), seedDate.getMonth(), seedDate
        .getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(tomorrow));
  }
}
