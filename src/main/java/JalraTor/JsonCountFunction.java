/*
 * The JSON_COUNT SQL function counts matches in JSON data in one of two ways. When the first
 * argument is a ConnectionConfig, the second is normalized into a rooted path, and countMatches
 * walks the config, expanding each "[x]" into every child index. Otherwise the string arguments go
 * to JsonSumFunction.selectValues, and the non-null results are counted. In the config case,
 * failures are logged through the connection's logger and yield null.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.ILogger;

import java.util.Vector;

public class JsonCountFunction
  extends BaseFunction
{
  public static final String NAME = "JSON_COUNT";
  public static final String ARRAY_TOKEN = "[x]";
  
  public JsonCountFunction()
  {
    super("JSON_COUNT", 4, 1, 2);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args)
    throws Exception
  {
    String path = null;
    ConnectionConfig config = null;
    checkArgCount(args);
    String[] stringArgs = new String[args.length];
    for (int i = 0; i < args.length; i++)
    {
      Object arg = args[i];
      // Only the first argument can be a ConnectionConfig; when it is, its slot in stringArgs
      // stays null.
      if ((i == 0) && ((arg instanceof ConnectionConfig))) {
        config = (ConnectionConfig)arg;
      } else {
        stringArgs[i] = this.sharedUtils.getValueAsString(arg, "");
      }
    }
    if (config != null)
    {
      try
      {
        // With a single ConnectionConfig argument there is no path, and the error is logged.
        path = normalizeJsonPath(stringArgs.length > 1 ? stringArgs[1] : null);
        return countMatches(config, path);
      }
      catch (Exception ex)
      {
        IDataConnection connection = context.getConnection();
        if (connection != null)
        {
          ILogger logger = connection.getLogger();
          if (logger != null) {
            logger.log(3, LogCategory.FUNCTION, "{0}: {1}", "JSON_COUNT", ErrorMessages.getMessage(ex));
          }
        }
      }
      return null;
    }
    if (stringArgs.length < 2) {
      return null;
    }
    // A non-null first string is required before values are selected.
    if (stringArgs[0] == null) {
      return null;
    }
    // Only non-null entries are counted, so the result is 0 when nothing is selected.
    Vector values = JsonSumFunction.selectValues(stringArgs);
    int count = 0;
    for (Object value : values) {
      if (value != null) {
        count++;
      }
    }
    return Integer.valueOf(count);
  }
  
  /**
   * Paths already starting with "$" or "/json" are returned unchanged. Others are rooted by shape:
   * "a/b" becomes "/json/a/b", "/a" becomes "/json/a", "store.book" becomes "$.store.book" and
   * ".x" becomes "$.x". A null path throws NullPointerException, and an empty one throws
   * StringIndexOutOfBoundsException.
   */
  public static String normalizeJsonPath(String path)
    throws Exception
  {
    if ((!path.startsWith("$")) && (!path.startsWith("/json")))
    {
      String str = null;
      StringBuilder rootedPath = null;
      // Paths containing '/' are treated as XPath-style, others as JSONPath
      if (path.indexOf('/') >= 0)
      {
        rootedPath = new StringBuilder("/json");
        if (path.charAt(0) != '/') {
          rootedPath.append('/');
        }
      }
      else
      {
        rootedPath = new StringBuilder("$");
        if (path.charAt(0) != '.') {
          rootedPath.append(".");
        }
      }
      rootedPath.append(path);
      
      path = rootedPath.toString();
    }
    return path;
  }
  
  private static int countMatches(ConnectionConfig config, String path)
    throws Exception
  {
    // A path without a wildcard counts 1 if the config has it and 0 if not.
    if (!path.contains("[x]"))
    {
      if (config.hasPath(path)) {
        return 1;
      }
      return 0;
    }
    // Example: for "$.a[x].b" where "$.a" has 3 children, the total is the sum of the counts for
    // "$.a[0].b", "$.a[1].b" and "$.a[2].b", so it is 0 to 3. Further "[x]" markers in the suffix
    // are expanded by the recursive calls.
    int total = 0;
    int length = path.length();
    int wildcardIndex = path.indexOf("[x]");
    
    String prefix = path.substring(0, wildcardIndex);
    String suffix = path.substring(wildcardIndex + "[x]".length(), length);
    
    // setPath moves the config's cursor, so getChildCount must follow it directly.
    config.setPath(prefix);
    
    int childCount = config.getChildCount();
    // Expand the first "[x]" wildcard into each concrete index and count recursively
    for (int n = 0; n < childCount; n++)
    {
      StringBuilder indexedPath = new StringBuilder();
      indexedPath.append(prefix);
      indexedPath.append("[");
      indexedPath.append(n);
      indexedPath.append("]");
      indexedPath.append(suffix);
      
      total += countMatches(config, indexedPath.toString());
    }
    return total;
  }
}
