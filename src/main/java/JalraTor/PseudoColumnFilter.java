/*
 * Parses a semicolon-separated list of table=column,column rules once, through the static factory,
 * into table and column pairs. matches then checks a table and column against them in order. A "*"
 * on either side is stored as null and matches anything.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

public class PseudoColumnFilter {
	private List<KeyValue> pseudoColumns;
	private PseudoColumnFilter() { }
	
	public static PseudoColumnFilter parse(String pseudoColumnFilter) throws Exception {
		PseudoColumnFilter result = new PseudoColumnFilter();
		
		result.pseudoColumns = parseColumns(pseudoColumnFilter);
		
		return result;
	}
	
	private static List<KeyValue> parseColumns(String s) throws ConnectorException {
		if (StringUtils3.isNullOrEmpty(s)) {
			// A null result list makes matches return false for every table and column.
			return null;
		}
		
		List<KeyValue> result = null;
		
	    String[] parts = StringUtils3.split(s, true, ";");
	    
	    for (int i = 0; i < parts.length; i++) {
	    	String part = parts[i];
	    	String[] map = StringUtils3.split(part, false, "=");
	    	if (map.length != 2)
	    		throw ErrorFactory4.create("ConnectionStringException", "Invalid value for Pseudo Columns connection option [{0}]. Expected 'name=value' pairs.", new Object[] { s });
	    	
	    	String value = map[0];
	    	// The table name sits on the left of '=' and is stored as the pair's value, while each
	    	// column is stored as a key.
	    	if (value.equals("*")) value = null;
	    	
	    	String[] columnNames = StringUtils3.splitByChar(map[1], ',');
	    	for (int j = 0; j < columnNames.length; j++) {
		    	String key = columnNames[j];
		    	if (key.equals("*")) key = null;
		    	
		    	KeyValue kv = new KeyValue();
		    	kv.value = value;
		    	kv.key = key;
		    	
		    	if (result == null)
		    		result = new ArrayList<KeyValue>();
		    	result.add(kv);
	    	}
	    }
	    
	    return result;
	}
	
	public boolean matches(String tableName, String columnName) {
		if (pseudoColumns == null)
			return false;
		else
		for (int i = 0; i < this.pseudoColumns.size(); i++) {
			KeyValue kv = this.pseudoColumns.get(i);
			// A null table argument or a wildcard table skips the table test, so "Orders=*"
			// matches any column of Orders.
			if (tableName != null && kv.value != null) {
				if (!StringUtils3.namesEqual(tableName, kv.value))
					continue;
			}
			if (kv.key != null && !StringUtils3.namesEqual(columnName, kv.key))
				continue;
			return true;
		}
		return false;
	}
}
