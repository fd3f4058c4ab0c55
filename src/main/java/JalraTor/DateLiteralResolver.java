/*
 * Resolves date-literal formula columns, named with an L_ prefix, to shared ValueSourceBase
 * handlers. findLiteralHandler strips the prefix and makes sure the handler list exists, then
 * returns the first handler whose name equals the rest. The list is built at most once per class
 * load, under a lock, and only when the AllowDateLiterals option is All. A literal with an
 * argument gets a private clone of its handler, with that argument set as its position.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValue;

import java.util.ArrayList;

class DateLiteralResolver
{
  private static Object lock = new Object();
  /**
   * Null until registerHandlers publishes a complete list, and never replaced after that. It is
   * volatile so that the unlocked null checks see a fully built list.
   */
  protected static volatile ArrayList<ValueSourceBase> handlers = null;

  protected static void registerHandlers(ExtendedDataConnection connection)
  {
    if (handlers != null)
      return;
    // All is passed as the fallback value. An empty result leaves handlers null, so every lookup
    // returns null and this check runs again on each call.
    String optionValue = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.AllowDateLiterals, "All");

    if (StringUtils.isEmpty(optionValue))
    {
      return;
    }
    synchronized (lock)
    {
      // This second check, under the lock, stops two threads that both passed the first check from
      // building the list twice.
      if (handlers == null)
      {
        // Any other non-empty value leaves handlers null, so the option is read again on every
        // later lookup.
        if (StringUtils3.equals("All", optionValue))
        {
          // The list is filled in a local variable and published by one assignment at the end, so
          // other threads never see it half filled.
          ArrayList<ValueSourceBase> handlers = new ArrayList<ValueSourceBase>();
          handlers.add(new YesterdayDateFunction(connection));
          handlers.add(new TodayFunction(connection));
          handlers.add(new TomorrowFunction(connection));
          handlers.add(new LastWeekDateFunction(connection));
          handlers.add(new ThisWeekFunction(connection));
          handlers.add(new NextWeekFunction(connection));
          handlers.add(new LastMonthDateFunction(connection));
          handlers.add(new ThisMonthFunction(connection));
          handlers.add(new NextMonthFunction(connection));
          handlers.add(new LastQuarterDateFunction(connection));
          handlers.add(new ThisQuarterFunction(connection));
          handlers.add(new DateRangeFunction(connection));
          handlers.add(new LastYearRange(connection));
          handlers.add(new ThisYearFunction(connection));
          handlers.add(new NextYearFunction(connection));

          handlers.add(new Last90DaysFunction(connection));
          handlers.add(new Next90DaysValue(connection));
          handlers.add(new LastNDaysFunction(connection));
          handlers.add(new NextNDaysFunction(connection));
          handlers.add(new LastNWeeksFunction(connection));
          handlers.add(new NextNWeeksFunction(connection));
          handlers.add(new LastNMonthsFunction(connection));
          handlers.add(new NextNMonthsFunction(connection));
          handlers.add(new LastNQuartersFunction(connection));
          handlers.add(new NextNQuartersFunction(connection));
          handlers.add(new LastNYearsFunction(connection));
          handlers.add(new DateRangeFunction(connection));
          DateLiteralResolver.handlers = handlers;
        }
      }
    }
  }

  protected static ValueSourceBase findLiteralHandler(SqlFormulaColumn column, ExtendedDataConnection connection) throws Exception
  {
    if ((column == null) || (column.getColumnName() == null))
    {
      return null;
    }
    String name = column.getColumnName();

    // date literals are formula columns named with an "L_" prefix
    if (!StringUtils3.startsWith(name, "L_"))
    {
      return null;
    }
    String trimName = name.substring(2, name.length());

    // Every handler is built with the connection of the first successful caller and then reused
    // for all later callers.
    registerHandlers(connection);

    if (handlers == null)
    {
      return null;
    }
    for (int i = 0; i < handlers.size(); i++)
    {
      ValueSourceBase handler = handlers.get(i);

      // For a column named L_Foo, trimName is Foo and is compared with each handler's name in list
      // order.
      if (StringUtils3.equals(trimName, handler.getName()))
      {
        SqlCollection listParams = column.getParameters();
        if (listParams.size() > 0)
        {
          SqlExpression expr = (SqlExpression)listParams.get(0);
          SqlValue param = expr.evaluate();

          // The literal is accepted only with exactly one parameter of data type 4 whose
          // getValueAsInt(0) is positive; anything else throws.
          if ((listParams.size() != 1) || (param.getDataType() != 4) || (param.getValueAsInt(0) <= 0))
          {
            throw new Exception(ErrorFactory4.format("Invalid parameter in literal '{0}'", column.getColumnName()));
          }

          int pos = param.getValueAsInt(1);
          // The handler is shared, so the position is set on a copy that this caller alone holds.
          handler = handler.clone();
          handler.setPosition(pos);
        }
        // With no parameters, the shared instance itself is returned.
        return handler;
      }
    }
    return null;
  }
}
