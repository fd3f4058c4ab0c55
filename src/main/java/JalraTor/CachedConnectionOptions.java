/*
 * Reads connection settings lazily: each parsed value sits in a boxed field that is null until its
 * getter first reads the connection, and after that the stored value is returned even if the
 * property changes. Number and boolean parse failures fall back to defaults, while locale parse
 * failures propagate. The location and the user-defined views path are recomputed on every call,
 * and the views path is built from the location when it is not set.
 */
package JalraTor;

import cdata.sql.DbOptions;

import java.util.Locale;

public class CachedConnectionOptions {
  private ExtendedDataConnection connection;

  private Integer verbosity;
  private Boolean queryPassthrough;
  private Boolean telemetryDisabled;
  private Boolean realDb;
  private Boolean offline;
  private Boolean upperCaseIdentifiers;
  private String location;
  private Locale clientCulture;
  private Locale culture;

  public CachedConnectionOptions(ExtendedDataConnection connection) {
    this.connection = connection;
  }

  public int getVerbosity() {
    if (verbosity == null) {
      String verbosity = connection.getConnectionProperty("Verbosity");
      try {
        // 1 is both the parse default and the value used when parsing throws.
        this.verbosity = StringUtils.parseIntOrDefault(verbosity, 1);
      } catch (ConnectorException ex) {
        this.verbosity = 1;
      }
    }
    return this.verbosity;
  }

  public boolean isQueryPassthrough() {
    if (queryPassthrough == null) {
      // The property name comes from the DbOptions alternative-name option and defaults to
      // QueryPassthrough.
      String prop = connection.getConnectionProperty(connection.getStringOption(DbOptions.QueryPassthroughAlternativeName, "QueryPassthrough"));
      try {
        this.queryPassthrough = StringUtils3.parseBooleanOrDefault(prop, false);
      } catch (ConnectorException ex) {
        this.queryPassthrough = false;
      }
    }
    return queryPassthrough;
  }

  public boolean isTelemetryDisabled() {
    if (telemetryDisabled == null) {
      String prop = connection.getConnectionProperty("DisableTelemetry");
      if (StringUtils3.isNullOrEmpty(prop)) {
        prop = StringUtils3.defaultIfEmpty("DisableTelemetry", "false");
      }
      try {
        this.telemetryDisabled = StringUtils3.parseBooleanOrDefault(prop, false);
      } catch (ConnectorException ex) {
        this.telemetryDisabled = false;
      }
    }
    return telemetryDisabled;
  }

  public boolean isRealDb() {
    if (realDb == null) {
      // Read from JdbcTypeNames, not from the connection; only a case-insensitive TRUE counts.
      this.realDb = StringUtils3.equalsIgnoreCase(JdbcTypeNames.getProperty("RealDB"), "TRUE");
    }
    return realDb;
  }

  public boolean isOffline() {
    if (offline == null) {
      offline = connection.getBooleanProperty("offline", false);
    }
    return offline;
  }

  public boolean isUpperCaseIdentifiers() {
    if (upperCaseIdentifiers == null) {
      upperCaseIdentifiers = connection.getBooleanProperty("UpperCaseIdentifiers", false);
    }
    return upperCaseIdentifiers;
  }

  /**
   * An explicit UserDefinedViews property wins; otherwise a location D gives UserDefinedViews.json
   * combined onto D, and no location gives null.
   */
  public String getUserDefinedViews() {
    String result = connection.getConnectionProperty("UserDefinedViews");
    if (StringUtils3.isNullOrEmpty(result)) {
      String location = getLocation();
      if (StringUtils3.isNullOrEmpty(location)) {
        result = null;
      } else {
        result = StringUtils3.combinePath(location, "UserDefinedViews.json");
      }
    }
    return result;
  }

  /**
   * An empty setting gives an empty string and an absolute path is kept as it is; any other value
   * loses a file scheme and is reduced to its directory, which becomes empty if none is found.
   */
  public String getLocation() {
    String location = connection.getConnectionProperty("Location");
    if (StringUtils3.isNullOrEmpty(location)) {
      location = "";
    } else if (StringUtils.isAbsolutePath(location)) {
      // Absolute paths are returned as they are
    } else {
      String scheme = StringUtils.getScheme(location);
      if (StringUtils3.equalsIgnoreCase("file", scheme)) {
        location = StringUtils.stripFileScheme(location);
      }
      location = StringUtils.getDirectory(location);
      if (location == null) {
        location = "";
      }
    }
    return location;
  }

  public Locale getClientLocale() throws ConnectorException {
    if (clientCulture == null) {
      String culture = connection.getConnectionProperty("ClientCulture");
      if (StringUtils3.isNullOrEmpty(culture)) {
        String invariant = "Invariant";
        culture = "Current";
      }
      // An empty setting is parsed as Current; if parsing throws, the field stays null, so the
      // next call reads and parses again.
      clientCulture = DataTypeConverter.parseLocale(culture);
    }
    return clientCulture;
  }

  public Locale getCultureLocale() throws ConnectorException {
    if (culture == null) {
      String cultureName = connection.getConnectionProperty("culture");
      if (StringUtils3.isNullOrEmpty(cultureName)) {
        // The culture property wins, else the DbOptions culture name, which may be null; either
        // one goes to parseUsLocale.
        cultureName = connection.getStringOption(DbOptions.CultureName, (String)null);
      }
      culture = DataTypeConverter.parseUsLocale(cultureName);
    }
    return culture;
  }
}
