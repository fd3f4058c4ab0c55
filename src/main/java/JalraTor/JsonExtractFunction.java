package JalraTor;

import java.sql.Types;

import cdata.sql.FunctionEvaluationContext;

public class JsonExtractFunction extends BaseFunction
{
	/** Name of the function. */
	public static final String FUNCTION_NAME = "JSON_EXTRACT";

	/**
	 * Default constructor.
	 * Creates an instance of the function.
	 */
	public JsonExtractFunction() {
        super(
            FUNCTION_NAME, Types.VARCHAR, 2, 2
        );
	}

	/**
	 * Evaluates this function for the given arguments.
	 * 
	 * @param context The evaluation context.
	 * @param args The arguments to evaluate.
	 * @return The evaluated result.
	 */
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);

		try {
			JsonPathQuery q;

			// The first argument may be a connection configuration or JSON text; null JSON gives
			// null.
			if (args[0] instanceof ConnectionConfig) {
				q = JsonPathQuery.wrap((ConnectionConfig)args[0]);
			} else if (args[0] == null) {
				return null;
			} else {
				q = JsonPathQuery.open(
					(String)args[0]
				);
			}

			return q.evaluate((String)args[1]);

		} catch (Exception ex) {
			if (
				(context.getConnection() != null)
				&& (context.getConnection().getLogger() != null)
			) {
				context.getConnection().getLogger().log(3, LogCategory.INFO,
					"{0}: {1}",
					new Object[] {
						FUNCTION_NAME,
						ExceptionText.messageOf(ex)
					}
				);
			}
		}
		return null;
	}
}
