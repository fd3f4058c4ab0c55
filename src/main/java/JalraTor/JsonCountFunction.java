package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.ILogger;

import java.util.Vector;

/**
 * Counts JSON values at a path, expanding each "[x]" wildcard into every child index.
 */
public class JsonCountFunction
  extends BaseFunction
{
  public static final String NAME = "JSON_COUNT";
  public static final String ARRAY_TOKEN = "[x]";
  
  public JsonCountFunction()
  {
    // Takes one or two arguments.
    super("JSON_COUNT", 4, 1, 2);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext paramFunctionEvaluationContext, Object[] paramArrayOfObject)
    throws Exception
  {
    String str = null;
    ConnectionConfig localConnectionConfig = null;
    checkArgCount(paramArrayOfObject);
    String[] arrayOfString = new String[paramArrayOfObject.length];
    for (int i = 0; i < paramArrayOfObject.length; i++)
    {
      Object localObject = paramArrayOfObject[i];
      // Only the first argument can be a ConnectionConfig; when it is, its slot in arrayOfString
      // stays null.
      if ((i == 0) && ((localObject instanceof ConnectionConfig))) {
        localConnectionConfig = (ConnectionConfig)localObject;
      } else {
        arrayOfString[i] = this.sharedUtils.getValueAsString(localObject, "");
      }
    }
    if (localConnectionConfig != null)
    {
      try
      {
        // With a single ConnectionConfig argument there is no path, and the error is logged.
        str = normalizeJsonPath(arrayOfString.length > 1 ? arrayOfString[1] : null);
        return countMatches(localConnectionConfig, str);
      }
      catch (Exception localException)
      {
        IDataConnection localIDataConnection = paramFunctionEvaluationContext.getConnection();
        if (localIDataConnection != null)
        {
          ILogger localILogger = localIDataConnection.getLogger();
          if (localILogger != null) {
            localILogger.log(3, LogCategory.FUNCTION, "{0}: {1}", "JSON_COUNT", ErrorMessages.getMessage(localException));
          }
        }
      }
      return null;
    }
    // Without a config, the fallback counts the non-null array values of the string arguments.
    if (arrayOfString.length < 2) {
      return null;
    }
    if (arrayOfString[0] == null) {
      return null;
    }
    Vector localVector = JsonSumFunction.selectValues(arrayOfString);
    int j = 0;
    for (Object localObject : localVector) {
      if (localObject != null) {
        j++;
      }
    }
    return Integer.valueOf(j);
  }
  
  /**
   * Prefixes a bare path so it is rooted. For example "a.b" becomes "$.a.b" and "a/b" becomes
   * "/json/a/b"; paths already starting with "$" or "/json" pass unchanged. An empty string throws
   * at charAt(0).
   */
  public static String normalizeJsonPath(String paramString)
    throws Exception
  {
    if ((!paramString.startsWith("$")) && (!paramString.startsWith("/json")))
    {
      String str = null;
      StringBuilder localStringBuilder = null;
      // Paths containing '/' are treated as XPath-style, others as JSONPath
      if (paramString.indexOf('/') >= 0)
      {
        localStringBuilder = new StringBuilder("/json");
        if (paramString.charAt(0) != '/') {
          localStringBuilder.append('/');
        }
      }
      else
      {
        localStringBuilder = new StringBuilder("$");
        if (paramString.charAt(0) != '.') {
          localStringBuilder.append(".");
        }
      }
      localStringBuilder.append(paramString);
      
      paramString = localStringBuilder.toString();
    }
    return paramString;
  }
  
  /**
   * Without a wildcard the result is 1 or 0 for path existence. With one, each child index
   * replaces the first "[x]" and the rest of the path is counted recursively, so "$.a[x].b[x]"
   * with 2 and 3 children can give 6.
   */
  private static int countMatches(ConnectionConfig paramConnectionConfig, String paramString)
    throws Exception
  {
    if (!paramString.contains("[x]"))
    {
      if (paramConnectionConfig.hasPath(paramString)) {
        return 1;
      }
      return 0;
    }
    int i = 0;
    int j = paramString.length();
    int k = paramString.indexOf("[x]");
    
    String str1 = paramString.substring(0, k);
    String str2 = paramString.substring(k + "[x]".length(), j);
    
    // setPath moves the config's cursor, so getChildCount must follow it directly.
    paramConnectionConfig.setPath(str1);
    
    int m = paramConnectionConfig.getChildCount();
    // Expand the first "[x]" wildcard into each concrete index and count recursively
    for (int n = 0; n < m; n++)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(str1);
      localStringBuilder.append("[");
      localStringBuilder.append(n);
      localStringBuilder.append("]");
      localStringBuilder.append(str2);
      
      i += countMatches(paramConnectionConfig, localStringBuilder.toString());
    }
    return i;
  }
}
