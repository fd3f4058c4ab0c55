package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * <p>Determines whether a value is a date.</p>
 * Syntax
 * IsDate(expression [, format])
 * Where
 * <dl> 
 * <dt>expression</dt> 
 * <dd>An expression that can represent a date or time.</dd>
 * <dt>format</dt> 
 * <dd>An optional date format used to parse the expression.</dd>
 * </dl>
 * IsDate returns 1 if the evaluated expression can be parsed as a date, otherwise 0.
 */
public class IsDateFunction extends BaseFunction
{
	public IsDateFunction()
	{
		// Registers under the name ISDATE and accepts one or two arguments.
		super("ISDATE", 4, 1, 2);
	}

	/**
	 * Method evaluate
	 *
	 * @param context an EvaluationContext object that defines the global context in
	 * which the function is being evaluated.
	 * @param args an array of objects that represents the arguments to pass to the
	 * function.
	 *
	 *  @return an object that represents the result of evaluation of the function.
	 *
	 *  @exception Exception thrown if an error occurs.
	 *
	 */
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
	{
		checkArgCount(args);

		if(isNullValue(args[0]))
		{
			// A null expression yields integer 0, as does an empty string, so
			// callers see one type.
			return 0;
		}

		String dateText = sharedUtils.getValueAsString(args[0], null);
        String dateFormat ="";

        if (args.length>1) {
          // A null or empty format falls back to free-form parsing.
          dateFormat = sharedUtils.getValueAsString(args[1], null);
        }

		if(dateText == null || dateText.length() == 0)
			return 0;

        int isDate = 1;
		try
		{
            if(dateFormat!=null && dateFormat.length()>0) {
			  DateTimeValue.parseExact(dateText,dateFormat);
            }
            else {
              DateTimeValue.parse(dateText);
            }
		}
		catch(Exception e)
		{
            // Any parse failure, of whatever exception type, is reported as 0 instead of
            // propagating.
            isDate = 0;
		}

		return isDate;
	}

}
