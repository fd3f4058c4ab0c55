package JalraTor;

import java.util.HashSet;
import java.util.Set;

/**
 * The options a script runs with: whether it runs and pages, the row limit, the proxy that remote
 * feeds go through and the credentials they present. The engine features, numbered, are on until
 * turned off.
 */
public class EngineOptions implements Cloneable {
  private static final Set<Integer> disabledFeatures = new HashSet<Integer>();

  public boolean enabled;
  public boolean active;
  public boolean usePaging;
  public int maxRows = -1;
  /** Inputs are read with their surrounding white space taken off. */
  public boolean trimValues;
  /** The rows of a run may be kept and handed out again by the one who asked for them. */
  public boolean cacheResults;
  /** The context these options were made for; a copy handed to a sub-context has none. */
  public Object owner;

  public String authToken;
  public String authBaseUrl;

  public String proxyAutoDetect;
  public String proxyServer;
  public String proxyPort;
  public String proxyUser;
  public String proxyPassword;
  public String proxyAuthScheme;
  public String proxySSLType;
  public String proxyType;

  public static synchronized boolean isEnabled(int feature) {
    return !disabledFeatures.contains(Integer.valueOf(feature));
  }

  public static synchronized void setFeature(int feature, boolean enabled) {
    if (enabled) {
      disabledFeatures.remove(Integer.valueOf(feature));
    } else {
      disabledFeatures.add(Integer.valueOf(feature));
    }
  }

  /**
   * A copy of every option, or null for null.
   */
  public static EngineOptions copy(EngineOptions options) {
    if (options == null) {
      return null;
    }
    try {
      return (EngineOptions) options.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
