/*
 * Exposes an expression evaluator as a formatter. format2 takes the first parameter as the
 * expression, passes the remaining parameters to it as arguments and returns the evaluated value
 * as a string. A syntax error becomes an ExpressionSyntaxException whose message places a caret
 * under the failing position. runTests prints a pass or fail line for each of a fixed set of
 * expressions, comparing against expected result strings.
 */
package JalraTor;

public class CalcFunction implements SqlNameMapper {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | expr(expression[, param1][, param2]...)]' desc='Evaluates the mathematical expression.'>" +
            "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
            "<input name='expression' desc='The expression.'/><output desc='The value of the expression.'/>" +
            "</rsb:info>";
  }

  @Override
  public String format2(String[] formatStrings, String[] parameters) throws ConnectorException {
    String expr;
    if (parameters.length < 1) {
      throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
    }
    expr = parameters[0];

    // Quick bypass
    if ( StringUtils3.isEmpty(expr) ) {
      return expr;
    }

    // Evaluation
    try {
      // The expression itself is dropped from the arguments: ("a+b", "1", "2") gives newParams
      // {"1", "2"}. With only the expression, the array is empty and the copy is skipped.
      String[] newParams = new String[parameters.length - 1];
      if (parameters.length > 1) {
        System.arraycopy(parameters, 1, newParams, 0, parameters.length - 1);
      }
      return Expression.parseWithOption(expr, 1).evaluate(newParams);
    }
    catch ( EvaluationException eee ) {
      String errMsg = "Invalid expression syntax.";
      // The location is added only for a positive position. Position 4 prints the expression, then
      // three spaces and a caret on the next line, under its fourth character.
      if ( eee.getPosition() > 0 ) {
        errMsg += StringUtils3.LINE_BREAK + expr + StringUtils3.LINE_BREAK;
        for ( int index = 0; index < eee.getPosition() - 1; index++ ) {
          errMsg += " ";
        }
        errMsg += "^";
      }
      throw new ExpressionSyntaxException(errMsg);
    } // try/catch

  } // format2

  public static void runTests(String[] args) {
    check("12+34+56+78+90", "270");
    check("-15*2+3*(1+2)", "-21");
    check("1+((2-3)*4/5%(6+7)-8)*9", "-78.2");
    check("-1--1", "0");
    check("1.1+2.2-3.3*4.4/5.5%6.6", "0.6600000000000001");
    check("~1|2&3^4", "-2");
    check("true || true && false", "true");
    check("1>=2 || 3!=4 && 5<=5", "true");
    check("1+2-3* 4/5 >=6<=7", "true");
    check("1+2-3* 4/5 >=6<=7>8 <9&&10||11& 12|13**14%15^(16+17)", "true");
    check("!!!!true+~~~~~2", "-2");
    check("3**3*2", "54");
  }

  private static void check(String expr, String result) {
    String res = null;
    try {
      // Tests evaluate with null arguments, so they can use no parameters. The result must match
      // the expected string exactly, so "0.6600000000000001" checks the floating-point result as
      // printed.
      res = Expression.parse(expr).evaluate(null);
      if (res.equals(result)) {
        System.out.println("Passed...");
      } else {
        System.out.println("Failed:[calc:" + expr + ", expected:" + result + ", result:" + res + "]...");
      }
    }
    catch (EvaluationException ex) {
      System.out.println("Failed:" + StringUtils3.errorMessage(ex));
    }
  }

} // class
