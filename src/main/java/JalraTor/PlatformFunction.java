/*
 * Answers a platform(detail) call from the JVM's system properties, and describe returns the help
 * markup for that call.
 */
package JalraTor;

import java.util.Properties;

/**
 * 获取系统属性
 */
public class PlatformFunction extends AttributeFormatter implements SqlNameMapper {

  @Override
  public String describe() {
    return "<rsb:info title='platform([detail])' desc='Returns various aspects of the current runtime.'>"
        + "<input name='detail' desc='The optional information sought about the platform. If detail is not specified, Java or .NET is returned. "
        + "The allowed values are osname, osversion, version, username.' values='osname, osversion, version, username'/>"
        + "<output desc='The platform information.'/></rsb:info>";
  }

  @Override
  public String formatValue(String name, String[] args) throws ConnectorException {
    String result = "";
    // No argument, or an empty first argument, yields "java", as does any detail that matches none
    // of the keys below.
    if (args.length < 1)
      return "java";
    String detail = args[0];
    if (StringUtils3.isEmpty(detail))
      return "java";
    Properties properties = System.getProperties();
    // Matching is case-insensitive, so "OSName" reads os.name. "majorversion" is also accepted
    // though the help text does not list it, and a missing property gives null.
    String key = detail.toLowerCase();
    if (key.equals("version"))
      result = properties.getProperty("java.version");
    else if (key.equals("osversion"))
      result = properties.getProperty("os.version");
    else if (key.equals("osname"))
      result = properties.getProperty("os.name");
    else if (key.equals("username"))
      result = properties.getProperty("user.name");
    else if(key.equals("majorversion"))
      result = properties.getProperty("java.specification.version");
    else
      result = "java";
    return result;
  }
}
