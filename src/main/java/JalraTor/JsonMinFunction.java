package JalraTor;

import java.util.Vector;

/**
The min function is used to get the min value selected from a JSON document.
*/
public class JsonMinFunction extends NamespaceFormatter implements SqlNameMapper{

	@Override
	public String describe() {
		return "<rsb:info title='JSON_MIN(json, jsonpath)' desc='Get the minimum value in json according to the JSONPath expression. Return value is numeric or null.'><ns prefix=SqlString         name=http://formatters.example/formatters/string /><input name='json' desc='The JSON document to compute.' required='true'/><input name='jsonpath' desc='The JSONPath used to select the nodes, [x], [2..], [..8] or [1..12] are accepted.'/><output desc='Get the minimum value in json according to the JSONPath expression. Return value is numeric or null.' xsi:type='string'/></rsb:info>";
	}

	@Override
	public String format3(String[] vals) throws ConnectorException { 
		// The array length is checked before vals[0] is read, so an empty array raises an error
		// rather than an index exception.
		if(vals.length<1) throw ErrorFactory4.create("JSON_MIN", "You must set at least one parameter.");
		if(vals[0]==null)return null;
		Vector items = JsonSumFunction.selectValues(vals);
		// With no non-empty values the loop never lowers this, so null is returned instead
		// of a formatted Double.MAX_VALUE.
		double min=Double.MAX_VALUE;
		boolean found=false;
		for(Object val : items){
			// Empty entries are skipped rather than counted as 0.
			if(StringUtils3.isEmpty((String)val))continue;
			try{
				double d = StringUtils3.parseDouble((String)val, 0.0);
				if(d<min) min=d;
				found=true;
			}catch(Exception e){
				throw new DataFormatException("The value "+val+" is not a numeric.");
			}
		}
		if(!found) return null;
		return StringUtils3.formatDouble(min);
	}
	
	
}
