package JalraTor;

/**
 * Settings shared by every connection of the process, such as the application name.
 */
class DriverContext {
  private static DriverContext instance;
  private String appName = "*";

  static synchronized DriverContext getInstance() {
    if (instance == null) {
      instance = new DriverContext();
    }
    return instance;
  }

  public synchronized String getAppName() {
    return appName;
  }

  public synchronized void setAppName(String name) {
    appName = name;
  }
}
