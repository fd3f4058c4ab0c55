package JalraTor;

/**
 * Connection attributes.
 */
public class ObjectInfo implements Cloneable {
  public ObjectInfo() {
    reset();
  }

  /**
   * The timezone is not a constructor argument. It stays cleared until setTimezone is called.
   */
  public ObjectInfo(String userName, String database, long port, String driver, String server,
      String schema, String catalog, String charset) {
    reset();
    setUserName(userName);
    setDatabase(database);
    setPort(port);
    setDriver(driver);
    setServer(server);
    setSchema(schema);
    setCatalog(catalog);
    setCharset(charset);
  }

  /**
   * Restores the defaults: disabled, auto-commit on, port 0, and every text field cleared. Both
   * constructors call this first, so fields they do not set keep these values.
   */
  public void reset() {
    enabled = false;
    autoCommit = true;
    port = 0L;
    server.clear();
    database.clear();
    userName.clear();
    catalog.clear();
    schema.clear();
    driver.clear();
    charset.clear();
    timezone.clear();
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    enabled = value;
  }

  public String getServer() {
    return server.getValue();
  }

  public void setServer(String value) {
    server.setValue(value);
  }

  public String getDatabase() {
    return database.getValue();
  }

  public void setDatabase(String value) {
    database.setValue(value);
  }

  public boolean getAutoCommit() {
    return autoCommit;
  }

  public void setAutoCommit(boolean value) {
    autoCommit = value;
  }

  public String getUserName() {
    return userName.getValue();
  }

  public void setUserName(String value) {
    userName.setValue(value);
  }

  public String getCatalog() {
    return catalog.getValue();
  }

  public void setCatalog(String value) {
    catalog.setValue(value);
  }

  public String getSchema() {
    return schema.getValue();
  }

  public void setSchema(String value) {
    schema.setValue(value);
  }

  public long getPort() {
    return port;
  }

  public void setPort(long value) {
    port = value;
  }

  public String getDriver() {
    return driver.getValue();
  }

  public void setDriver(String value) {
    driver.setValue(value);
  }

  public String getCharset() {
    return charset.getValue();
  }

  public void setCharset(String value) {
    charset.setValue(value);
  }

  public String getTimezone() {
    return timezone.getValue();
  }

  public void setTimezone(String value) {
    timezone.setValue(value);
  }

  /**
   * Object.clone copies field references only. A clone therefore shares the same TextBuffer
   * objects as the original, so a text setter called on either one changes both.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  private TextBuffer server = new TextBuffer();
  private TextBuffer database = new TextBuffer();
  private boolean enabled;
  private boolean autoCommit;
  private TextBuffer userName = new TextBuffer();
  private TextBuffer catalog = new TextBuffer();
  private TextBuffer schema = new TextBuffer();
  private long port;
  private TextBuffer driver = new TextBuffer();
  private TextBuffer charset = new TextBuffer();
  private TextBuffer timezone = new TextBuffer();
}
