/*
 * Holds one connection's settings: a name, two class references, a primary and a fallback locale
 * that each have defaults, an enabled flag, and a RealDB switch read once from JdbcTypeNames.
 */
package JalraTor;

import java.util.Locale;

public class ConnectionSettings3 {

  public static final int
    MODE_NONE = 0;
    
  
  public static final int
    FLAG_BIT_TWO = 2;
    
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  private String name = null;

  public void setJavaClass(Class javaClass) {
    this.javaClass = javaClass;
  }

  public Class getJavaClass() {
    return javaClass;
  }

  public void setTargetClass(Class targetClass) {
    this.targetClass = targetClass;
  }

  public Class getTargetClass() {
    return targetClass;
  }
  private Class javaClass;
  private Class targetClass;

  private Locale locale;
  private Locale fallbackLocale;

  public Locale getLocale() {
    // An unset locale is not stored; each call returns the current default locale.
    if (locale == null) {
      return Locale.getDefault();
    }

    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public Locale getFallbackLocale() {
    if (fallbackLocale == null) {
      // An unset fallback locale is reported as Locale.US.
      return Locale.US;
    }

    return fallbackLocale;
  }

  public void setFallbackLocale(Locale fallbackLocale) {
    this.fallbackLocale = fallbackLocale;
  }

  /**
   * Null means the property has not been read yet; after the first isRealDb call the cached answer
   * never changes.
   */
  private Boolean realDb = null;

  public boolean isRealDb() {
    if (realDb == null) {
      // The comparison ignores case, so "true" or "True" also turn the switch on.
      realDb = StringUtils3.equalsIgnoreCase(JdbcTypeNames.getProperty("RealDB"), "TRUE");
    }

    return realDb;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  private boolean enabled;

}
