package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The state behind ConnectionSettings5: the connection's fields, its attribute, element and named
 * value lists, its options and the key/value settings that load, save, reload and flush move to
 * and from a stream or the file named by setPath. Option changes are reported to the owner.
 */
public class ConnectionSettingsCore extends ElementBase {
  public boolean initializing;

  private MetadataListener2 owner;
  private Object source;

  private boolean active;
  private boolean enabled;
  private String name = "";
  private String title = "";
  private String catalog = "";
  private String schema = "";
  private boolean caseSensitive;
  private boolean trimValues;
  private String template = "";
  private String server = "";
  private String user = "";
  private String password = "";
  private String port = "";
  private String key = "";
  private String secret = "";
  private String path = "";

  private Vector attributes = new Vector();
  private Vector atomAttributes = new Vector();
  private Vector elements = new Vector();
  private Vector namedValues = new Vector();
  private ExtensionSetting extension = new ExtensionSetting();

  private Vector values = new Vector();
  private Hashtable optionValues = new Hashtable();
  private Hashtable optionFlags = new Hashtable();
  private Properties settings = new Properties();
  /** Lower-case setting names mapped to the names they were added under. */
  private Hashtable aliases = new Hashtable();

  public ConnectionSettingsCore(MetadataListener2 owner, Object source) {
    this.owner = owner;
    this.source = source;
  }

  public void setActive(boolean value) {
    active = value;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    enabled = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = nonNull(value);
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String value) {
    title = nonNull(value);
  }

  public String getCatalog() {
    return catalog;
  }

  public void setCatalog(String value) {
    catalog = nonNull(value);
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String value) {
    schema = nonNull(value);
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public void setCaseSensitive(boolean value) {
    caseSensitive = value;
  }

  public boolean isTrimValues() {
    return trimValues;
  }

  public void setTrimValues(boolean value) {
    trimValues = value;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String value) {
    template = nonNull(value);
  }

  public String getServer() {
    return server;
  }

  public void setServer(String value) {
    server = nonNull(value);
  }

  public String getUser() {
    return user;
  }

  public void setUser(String value) {
    user = nonNull(value);
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String value) {
    password = nonNull(value);
  }

  public String getPort() {
    return port;
  }

  public void setPort(String value) {
    String p = nonNull(value).trim();
    if (p.length() > 0) {
      try {
        int n = Integer.parseInt(p);
        if (n < 0 || n > 65535)
          throw new ProtocolException(201, "Invalid port: " + p);
      } catch (NumberFormatException ex) {
        throw new ProtocolException(201, "Invalid port: " + p);
      }
    }
    port = p;
  }

  public void setKey(String value) {
    key = nonNull(value);
  }

  public void setSecret(String value) {
    secret = nonNull(value);
  }

  public void setPath(String value) {
    path = nonNull(value);
  }

  /**
   * Takes the server, port and catalog from a URL of the form scheme://user@host:port/catalog.
   */
  public void setUrl(String value) {
    URI uri;
    try {
      uri = new URI(nonNull(value).trim());
    } catch (URISyntaxException ex) {
      throw new ProtocolException(ex, 201, "Invalid URL: " + value);
    }
    if (uri.getRawAuthority() != null)
      setAuthority(uri.getRawAuthority());
    String p = uri.getPath();
    if (p != null && p.startsWith("/") && p.length() > 1)
      setCatalog(p.substring(1));
  }

  /**
   * Reads an authority of the form [user[:password]@]host[:port].
   */
  public void setAuthority(String value) {
    String a = nonNull(value).trim();
    int at = a.lastIndexOf('@');
    if (at >= 0) {
      String credentials = a.substring(0, at);
      int colon = credentials.indexOf(':');
      if (colon >= 0) {
        setUser(credentials.substring(0, colon));
        setPassword(credentials.substring(colon + 1));
      } else {
        setUser(credentials);
      }
      a = a.substring(at + 1);
    }
    int colon = a.lastIndexOf(':');
    if (colon >= 0 && a.indexOf(']', colon) < 0) {
      setPort(a.substring(colon + 1));
      a = a.substring(0, colon);
    }
    setServer(a);
  }

  public Vector getAttributes() {
    return attributes;
  }

  public Vector getAtomAttributes() {
    return atomAttributes;
  }

  public Vector getElements() {
    return elements;
  }

  public Vector getNamedValues() {
    return namedValues;
  }

  public ExtensionSetting getExtension() {
    return extension;
  }

  public void setExtension(ExtensionSetting value) {
    extension = value;
  }

  /** The Database setting, else the catalog. */
  public String getDatabase() {
    String db = getSetting("Database");
    return (db == null) ? catalog : db;
  }

  /** The Charset setting, else the platform's. */
  public String getCharset() {
    String cs = getSetting("Charset");
    return (cs == null || cs.length() == 0) ? super.getCharset() : cs;
  }

  public void setLanguage(String language) {
    addSetting("Language", language);
  }

  /**
   * Puts back the values a new instance starts with; lists, options and settings are kept.
   */
  public void reset() {
    active = false;
    enabled = true;
    name = "";
    title = "";
    catalog = "";
    schema = "";
    caseSensitive = false;
    trimValues = true;
    template = "";
    server = "";
    user = "";
    password = "";
    port = "";
    key = "";
    secret = "";
    extension = new ExtensionSetting();
  }

  /**
   * Empties the lists, values, options and settings.
   */
  public void clear() {
    attributes.clear();
    atomAttributes.clear();
    elements.clear();
    namedValues.clear();
    values.clear();
    clearOptions();
    settings.clear();
    aliases.clear();
  }

  /**
   * The setting's value when value names one, else value itself, formatted.
   */
  public String resolveValue(String value) {
    String found = getSetting(value);
    return formatValue(found == null ? value : found);
  }

  public String formatValue(String value) {
    String v = nonNull(value);
    return trimValues ? v.trim() : v;
  }

  /**
   * With no values added every value is valid; otherwise it must be one of them, in the case
   * rule that caseSensitive sets.
   */
  public boolean isValid(String value) {
    if (value == null)
      return false;
    if (values.isEmpty())
      return true;
    return indexOfValue(formatValue(value)) >= 0;
  }

  public void addValue(String value) {
    String v = formatValue(value);
    if (indexOfValue(v) < 0)
      values.add(v);
  }

  public void removeValue(String value) {
    int i = indexOfValue(formatValue(value));
    if (i >= 0)
      values.removeElementAt(i);
  }

  private int indexOfValue(String value) {
    for (int i = 0; i < values.size(); i++) {
      String v = (String) values.get(i);
      if (caseSensitive ? v.equals(value) : v.equalsIgnoreCase(value))
        return i;
    }
    return -1;
  }

  public void addOption(String name, String value, String flags) {
    if (name == null || name.length() == 0)
      throw new ProtocolException(201, "Option name is required.");
    if (optionValues.containsKey(name))
      throw new ProtocolException(201, "Option already exists: " + name);
    optionValues.put(name, nonNull(value));
    optionFlags.put(name, nonNull(flags));
    if (owner != null)
      owner.addColumn(this.name, name, nonNull(value), false);
  }

  public void updateOption(String name, String value, String flags) {
    if (name == null || !optionValues.containsKey(name))
      throw new ProtocolException(201, "No such option: " + name);
    optionValues.put(name, nonNull(value));
    optionFlags.put(name, nonNull(flags));
    if (owner != null)
      owner.updateColumn(this.name, name, nonNull(value), false);
  }

  public void clearOptions() {
    optionValues.clear();
    optionFlags.clear();
  }

  public void clearFlags() {
    for (Enumeration e = optionFlags.keys(); e.hasMoreElements();)
      optionFlags.put(e.nextElement(), "");
  }

  public void clearAliases() {
    aliases.clear();
  }

  public void addSetting(String key, String value) {
    if (key == null || key.length() == 0)
      throw new ProtocolException(201, "Setting name is required.");
    String stored = caseSensitive ? key : (String) aliases.get(key.toLowerCase());
    if (stored != null && !stored.equals(key))
      settings.remove(stored);
    settings.setProperty(key, formatValue(value));
    aliases.put(key.toLowerCase(), key);
  }

  public boolean hasSetting(String key) {
    return getSetting(key) != null;
  }

  private String getSetting(String key) {
    if (key == null)
      return null;
    String v = settings.getProperty(key);
    if (v == null && !caseSensitive) {
      String stored = (String) aliases.get(key.toLowerCase());
      if (stored == null) {
        for (Enumeration e = settings.propertyNames(); e.hasMoreElements();) {
          String k = (String) e.nextElement();
          if (k.equalsIgnoreCase(key))
            stored = k;
        }
      }
      if (stored != null)
        v = settings.getProperty(stored);
    }
    return v;
  }

  public void load(InputStream is) {
    Properties loaded = new Properties();
    try {
      loaded.load(is);
    } catch (IOException ex) {
      throw new ProtocolException(ex, 202, "Cannot read settings: " + ex.getMessage());
    }
    for (Enumeration e = loaded.propertyNames(); e.hasMoreElements();) {
      String k = (String) e.nextElement();
      addSetting(k, loaded.getProperty(k));
    }
  }

  public void save(OutputStream os) {
    try {
      settings.store(os, null);
      os.flush();
    } catch (IOException ex) {
      throw new ProtocolException(ex, 202, "Cannot write settings: " + ex.getMessage());
    }
  }

  /**
   * Reads the settings again from the file set by setPath, in place of the ones held.
   */
  public void reload() {
    if (path.length() == 0)
      throw new ProtocolException(201, "No settings path is set.");
    settings.clear();
    aliases.clear();
    try {
      InputStream is = new FileInputStream(path);
      try {
        load(is);
      } finally {
        is.close();
      }
    } catch (IOException ex) {
      throw new ProtocolException(ex, 202, "Cannot read settings: " + ex.getMessage());
    }
  }

  /**
   * Writes the settings to the file set by setPath; with no path there is nowhere to write.
   */
  public void flush() {
    if (path.length() == 0)
      return;
    try {
      OutputStream os = new FileOutputStream(path);
      try {
        save(os);
      } finally {
        os.close();
      }
    } catch (IOException ex) {
      throw new ProtocolException(ex, 202, "Cannot write settings: " + ex.getMessage());
    }
  }

  public void close() {
    flush();
    clear();
    key = "";
    secret = "";
    password = "";
    active = false;
  }

  private static String nonNull(String value) {
    return (value == null) ? "" : value;
  }
}
