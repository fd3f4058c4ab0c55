/*
 * Implements ISDATE. It returns "1" when the date parses, through DateTimeValue.parseExact with
 * the optional format or DateTimeValue.parse without one, and "0" for a null, empty or unparseable
 * value.
 */
package JalraTor;

public class IsDateFunction2 extends NamespaceFormatter implements SqlNameMapper {
	
	@Override
	public String describe() {
		return "<rsb:info title='ISDATE(date, [date_format])' desc='Returns 1 if the value is a valid date, time, or datetime value; otherwise, 0.'>" +
						"<ns prefix=SqlDate         name=http://www.sqlfunctions.example/formatters/string />" +
						"<input name='date' desc='The datetime string.' req='true'/>" +
						"<input name='date_format' desc='The optional datetime format.' />" +
						"<output desc='Returns 1 if the value is a valid date. Otherwise, 0.' xs:type='int'/>" +
					"</rsb:info>";
	}
	
	@Override
	public String format3(String[] parameters) throws ConnectorException {
		// Accepts one or two parameters; zero, or more than two, raises a ConnectorException
		// through ErrorFactory4.
		if (parameters.length < 1)
			throw ErrorFactory4.create(StringUtils3.getName(this), "At least one parameter is required.", new Object[0]);
		
		if (parameters.length > 2)
			throw ErrorFactory4.create(StringUtils3.getName(this), "You must set two parameters.", new Object[0]);
		
		String date = parameters[0];
		String dateFormat = "";
		
		if (parameters.length > 1)
			dateFormat = parameters[1];

		// A null or empty date returns "0" without any parse attempt.
		if (date == null || date.length() < 1) {
			return "0";
		}
		
		String result = "0";
		try {
		    // A null or empty format falls back to the format-free parse, and any exception from
		    // either parse becomes "0" instead of an error.
		    if (dateFormat != null && dateFormat.length() > 0) {
		        DateTimeValue.parseExact(date, dateFormat);
		    } else 
		        DateTimeValue.parse(date);
		    result = "1";
		} catch (Exception e) {
		    result = "0";
		}

		return result;
	}
}
