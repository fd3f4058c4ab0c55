/*
 * Merges a parsed connection string over a fixed set of defaults and writes the non-empty entries
 * back as key=value pairs joined by semicolons.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionStringBuilder2 {
	public static String buildConnectionString(String connectionString) throws Exception {
		StringBuilder out = new StringBuilder();
	
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("Driver".toLowerCase(), "");
		params.put("DSN".toLowerCase(), "");
		params.put("IgnoreTypes".toLowerCase(), "");
		params.put("Logfile".toLowerCase(), "");
		params.put("MaxLogFileSize".toLowerCase(), "20MB");
		params.put("Password".toLowerCase(), "");
		params.put("User".toLowerCase(), "");
		params.put("Verbosity".toLowerCase(), "1");
		
				
		// Input keys are lowercased before the put, so 'USER' and 'user' both overwrite the
		// default 'user'.
		Hashtable<String, String> paramUpdates = CriteriaUtil.parse(connectionString);
		for(Enumeration<String> en = paramUpdates.keys(); en.hasMoreElements();) {
			String key = en.nextElement();
			String value = paramUpdates.get(key);
			params.put(key.toLowerCase(), value);
		}
		
		// Entries with empty values are dropped, so an empty value supplied for a key removes it
		// from the output. Pair order follows Hashtable enumeration, not insertion order.
		for(Enumeration<String> en = params.keys(); en.hasMoreElements();) {
			String key = en.nextElement();
			String value = params.get(key);
			if (null == value || 0 == value.length()) {
				continue;
			}
			if (out.length() > 0) {
				out.append(";");
			}
			out.append(key).append("=").append(value);
		}
		
		return out.toString();
	}


}
