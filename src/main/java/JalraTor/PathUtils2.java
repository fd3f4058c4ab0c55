/*
 * Path string helpers: trimPath rebuilds a slash-separated path without its last segments, and the
 * resolveName family picks the name segment that a wildcarded path refers to.
 */
package JalraTor;

public class PathUtils2 {
	public static String WILDCARD = "%";
	
	public static String trimPath(String path, int numItemsToTrim) {
		String[] parts = StringUtils3.split(path, true, "/");
		StringBuilder sb = new StringBuilder();
		// Each kept part gets a leading '/', so the result is empty when numItemsToTrim covers
		// every part.
		for (int i=0; i < parts.length - numItemsToTrim; i++)
			sb.append("/").append(parts[i]);
		
		return sb.toString();
	}
	
	public static String resolveNameSimple(String wildcardedname, String tablename, boolean isProcedure)
			throws Exception {
		return resolveNameWithSuffix(wildcardedname, tablename, isProcedure, false);
	}
	
	public static String resolveNameWithSuffix(String wildcardedname, String tablename, boolean isProcedure, boolean addSuffix)
			throws Exception {
		return resolveName(wildcardedname, tablename, isProcedure, addSuffix, WILDCARD);
	}
	
	public static String resolveName(String wildcardedname, String tablename, boolean isProcedure, boolean addSuffix, String wildcard)
			throws Exception {
		int lastslash = wildcardedname.lastIndexOf('/') ;
		String lastpart = wildcardedname.substring(lastslash+1);
		// For a procedure path that ends in the wildcard, the parent segment is used instead:
		// "/x/Orders/%" gives "Orders", or "OrdersTchild" with addSuffix and a tablename of "T".
		if (isProcedure && lastpart.equals(wildcard))
		{
			String parent = wildcardedname.substring(0, lastslash);
			lastslash = parent.lastIndexOf('/');
			lastpart = parent.substring(lastslash+1);
			
			if (addSuffix)
				lastpart = lastpart + tablename + "child";
		}
		return lastpart;
	}
}
