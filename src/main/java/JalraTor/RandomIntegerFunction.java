/*
 * Formatter that returns a random integer as text, using an optional first parameter as the upper
 * limit, and describes itself through an rsb:info markup string.
 */
package JalraTor;

public class RandomIntegerFunction extends AttributeFormatter implements SqlNameMapper {

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title='[rss:attr | "+StringUtils3.getFunctionName(this)+"([integer_value])]' desc='Returns a random integer between 0 and the parameter value.'>");
        sb.append("<ns prefix=Math             name=http://www.vendor.example/formatters/math />");
        sb.append("<input name='value' desc='The optional value that limits the highest possible random integer. Default is 100.' default='100' /><output desc='A random integer between 0 and the specified value.'/></rsb:info>");
        return sb.toString();
    }

    @Override
    public String formatValue(String input, String[] parameters) throws ConnectorException {            
            // The input string is ignored. With no parameters the limit stays 100; otherwise the
            // first parameter goes through StringUtils3.parseInt with 100 as its second argument.
            int max = 100; 
            
            if(parameters != null && parameters.length > 0)
                max = StringUtils3.parseInt(parameters[0],100);
            
          return StringUtils3.toText(StringUtils3.randomInt(max));
    }

}
