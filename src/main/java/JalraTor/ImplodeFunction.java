/*
 * Joins all values of an attribute into one string: describe returns the formatter's markup, and
 * format2 places the separator between the values.
 */
package JalraTor;

public class ImplodeFunction implements SqlNameMapper
{

    public ImplodeFunction() 
    {
    }
    
    @Override
    public String describe() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title='[rss:attr | ");
        sb.append(StringUtils3.getClassName(this));
        sb.append("([separator])]' desc='");
        sb.append("Implodes multiple values to a string separated by a separator.");
        sb.append("'>");
        sb.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />");
        sb.append("<input name='separator' desc='The optional separator.' default=' ' />");
        sb.append("<output desc='All the values of the attribute concatenated using the separator.'/>.");
        sb.append("'</rsb:info>");

        return sb.toString();
    }    

    @Override
    public String format2(String[] vals, String[] parameters) throws ConnectorException 
    {
        String separator = " ";
        // A null array is an error, but an empty array yields an empty string.
        if (vals == null) {
            throw new ConnectorException(StringUtils3.getClassName(this), "The attribute must exist for it to be exploded.");
        }
        // The first parameter overrides the single-space default; any further parameters are
        // ignored.
        if (parameters != null && parameters.length > 0) 
        { 
            separator = parameters[0];
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < vals.length; i++) 
        {
            // The separator goes only between values, so ["a","b","c"] with "," gives "a,b,c"; a
            // null element is appended as "null".
            if (i != 0) 
            {
                result.append(separator);
            }
            result.append(vals[i]);
        }
        return result.toString();
    }
}
