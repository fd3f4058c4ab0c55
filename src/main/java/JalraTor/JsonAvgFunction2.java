package JalraTor;

import java.util.Vector;

public class JsonAvgFunction2 extends NamespaceFormatter implements SqlNameMapper {
	@Override
	public String describe()
	{
	    return "<rsb:info title='JSON_AVG(json, jsonpath)' desc='Compute the average value in json according to the JSONPath expression. Return value is numeric or null.'>" +
	    	"<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string />" +
	        "<input name='json' desc='The JSON document to compute.' required='true'/>" +
	        "<input name='jsonpath' desc='The JSONPath used to select the nodes, [x], [2..], [..8] or [1..12] are accepted.'/>" +
	        "<output desc='Compute the average value in json according to the JSONPath expression. Return value is numeric or null.' xsi:type='string'/>" +
	        "</rsb:info>";
	}
	@Override
	public String format3(String [] args) throws ConnectorException
	{
	    if(args.length < 1)
	    {
	        throw ErrorFactory4.create("JSON_AVG", "You must set at least one parameter.", new Object[0]);
	    }
	    
	    // A null JSON document gives null before any selection is done.
	    if(args [0] == null)
	        return null;
	    
	    Vector values = JsonSumFunction.selectValues (args);
	    double result = 0;
	    int count = 0;
	    for(Object value : values)
		{
			// Null entries are neither summed nor counted, so "2", null, "4" averages to 3.
			if(value == null)
				continue;
			count ++;
			
			String sValue = (String)value;
	        try
	        {
	            result += StringUtils3.parseDouble(sValue, 0.0);
	        }
	        catch(Exception ex)
	        {
	            throw new DataFormatException("The value " + value + " is not a numeric.");
	        }
	    }	 
	    
	    // With nothing counted the sum is still 0, so the result is the formatted zero rather than
	    // null or a division by zero.
	    if(count == 0)
	    	return StringUtils3.formatDouble(result);	    
	    return StringUtils3.formatDouble(result / count);
	}

}
