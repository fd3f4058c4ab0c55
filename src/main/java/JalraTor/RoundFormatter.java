package JalraTor;

/**
 * <p>Returns the attribute value rounded to the number of decimal places indicated by the first parameter.</p>
 */
public class RoundFormatter extends AttributeFormatter2 implements SqlNameMapper {

    /**
     * Returns a short description of this function for the help system.
     */
    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title='[rss:attr | ").append(StringUtils3.nameOf(this))
		  .append("([integer_value])]' desc='Returns the numeric attribute value rounded to the number of decimal places specified by the parameter.'>")
			.append("<ns prefix=Math             name=http://www.formatters.example/formatters/math /><input name='value' desc='The optional number of decimal places. Default is 2.'")
			.append(" default='2' /><output desc='Result of rounding the attribute value to the specified number of decimal places.'/></rsb:info>");

        return sb.toString();
    }

    /**
     * <p>Returns the numeric attribute value rounded to the number of decimal places indicated by the parameters.</p>
     */
    @Override
    public String formatSingle(String source, String[] args) throws ConnectorException {
    	
    	// default to two decimal places
    	int c = 2;
    	
    	// determine the number of decimal places
    	if (args != null && args.length > 0) {
    		// A missing or unparsable argument keeps two places.
    		c = StringUtils3.parseIntOrDefault(args[0], 2);
    	}

    	// Input that cannot be parsed rounds as zero.
    	double i = StringUtils3.parseDouble(source, 0.0);
		
		// Scales, rounds half up and scales back, e.g. 3.14159 with c=2 gives round(314.159)=314,
		// then 3.14; a negative c rounds to tens, e.g. c=-1 turns 123 into 120.
		return StringUtils3.formatDouble(Math.round(i * Math.pow(10.0, c)) / Math.pow(10.0, c));
    }
}
