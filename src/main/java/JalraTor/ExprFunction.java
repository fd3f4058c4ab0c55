/*
 * Evaluates the expression text given as the first argument and passes the remaining arguments to
 * the evaluation. Parsed expressions are cached per instance, keyed by their exact text, so the
 * same text is parsed only once. Parse and evaluation errors are rethrown as ConnectorException
 * under the EXPR name.
 */
package JalraTor;

import java.util.Hashtable;

/**
 * Evaluates an expression.
 */
public class ExprFunction extends 
		NamespaceFormatter 
			implements SqlNameMapper
{

	/**
	 * We maintain a table of compiled expressions to avoid the compilation cost.
	 */
	private Hashtable<String, Expression> compiledExpressions = new Hashtable<String, Expression>();

	@Override
	public String describe() 
	{
		return
			"<rsb:info title='EXPR ( expression )' desc='Evaluates the expression.'>" +
				"<ns prefix=SqlMath        name=http://www.formatters.example/formatters/string />" +
				"<input name='expression' desc='The expression. Operators allowed are +, -, *, /, ==, !=, >, <, >=, and <=.' required='true' />" +
				"<output desc='The value of the expression.' xs:type='string'/>" +
			"</rsb:info>";
	}	

	@Override
	public String format3(String [] args) throws ConnectorException 
	{
		if (args.length < 1)
			throw ErrorFactory4.create("EXPR", "You must set one parameter.", new Object[0]);

		String s = args[0];
		Expression e = null;

		// A failed parse stores nothing, so the same text is parsed again on the next call.
		if (compiledExpressions.containsKey(s))
			e = compiledExpressions.get(s);
		else
		{
			try
			{
				e = Expression.parse(s);
				compiledExpressions.put(s, e);
			}
			catch (Exception ex)
			{
				throw new ConnectorException("EXPR", StringUtils3.getErrorMessage(ex));
			}
		}

		// With three arguments, rest holds args[1] and args[2]; with one argument, rest is empty.
		String [] rest = new String[args.length-1];
		System.arraycopy(args, 1, rest, 0, args.length-1);

		try
		{
			return e.evaluate(rest);
		}
		catch (EvaluationException ex)
		{
			throw new ConnectorException("EXPR", StringUtils3.getErrorMessage(ex));
		}
	}
}
