package JalraTor;

import java.util.Map;
import java.util.TreeMap;

/**
 * The MySQL system variables of one scope (GLOBAL, SESSION or the "@" user variables), looked up
 * by name in any case. A new scope knows the server version and the utf8 character sets.
 */
class MysqlConfigManager
{
  public static final String VERSION = "version";
  public static final String CHARSET_CLIENT = "character_set_client";
  public static final String CHARSET_CONNECTION = "character_set_connection";
  public static final String CHARSET_RESULTS = "character_set_results";

  private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public MysqlConfigManager()
  {
    values.put(VERSION, ProductInfo.productVersion);
    values.put(CHARSET_CLIENT, "utf8");
    values.put(CHARSET_CONNECTION, "utf8");
    values.put(CHARSET_RESULTS, "utf8");
  }

  /**
   * The value of the variable, or null when the scope does not hold it.
   */
  public String get(String name)
  {
    return values.get(name);
  }

  public void set(String name, String value)
  {
    values.put(name, value);
  }

  /**
   * Whether the scope holds the variable, so that a SET of it is accepted.
   */
  public boolean isKnown(String name)
  {
    return values.containsKey(name);
  }
}
