/*
 * Holds the driver's fixed identity strings and the static lookups a caller reads about it:
 * connection property descriptors, which property names are sensitive, reserved or hidden,
 * supported SQL features and comparison operators, and named product properties. Everything is
 * static. The feature string and the operator array are built on first request and then shared.
 * The license text is fetched from LicenseManager while the class initializes. The remaining calls
 * hand off to ConnectorRegistry, SettingsBase or LicenseManager.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

public class JdbcTypeNames {
 public static String buildNumber = "9175";
 public static String packageName = "cdata.jdbc.jdbcodbc";
 public static String productKey = "EJRKV";
 public static String datasourceName = "JDBC-ODBC Bridge";
 public static String urlPrefix = "jdbc:jdbcodbc:";
 public static String helpUrl = "https://docs.vendor.example/help/EJK/jdbc/default.htm";
 public static String vendorName = "Example Vendor Ltd.";
 public static String websiteUrl = "www.vendor.example";
 public static String copyright = "All rights reserved.";
 public static Boolean enabled = true;
 public static boolean advancedOnly = false;
 public static String jarName = "cdata.jdbc.jdbcodbc.jar";
 /**
  * Static fields initialize in the order written, so displayName gets jarName's value only because
  * jarName is declared above it; moved higher, it would be null.
  */
 public static String displayName = jarName;
 /**
  * Runs during class initialization, so a failure inside LicenseManager.getLicenseDesc surfaces as
  * a class-initialization error on first use of this class.
  */
 public static String license = getProperty("License");
 public static String[] tableSuffixes = {"_jdbc","_synch","_enthubh","_datahubh"};
 private static String[] sensitiveProperties = {"Password"};
 private static String[] oemKeyProperties = {"OEMKey"};
 private static String[] reservedProperties = {};
 private static String[] hiddenProperties = {};
 private static String[] comparisonOperators;
 private static String supportedFeatures;

 public static PropertyDescriptors describeProperties() {
  // Descriptors are laid out flat, with 18 consecutive strings per property. In order: display
  // name, description, type, an empty slot, default, category, a true/false flag, an empty slot, a
  // false flag, a slot only Password fills, the property key, three empty slots, the key again,
  // and three more empty slots. Eight properties give 144 strings, and a property with one slot
  // too many or too few shifts every property after it.
  List<String> properties = new ArrayList<String>();
  properties.add("Logfile");
  properties.add("A path to the log file.");
  properties.add("String");
  properties.add("");
  properties.add("");
  properties.add("Logging");
  properties.add("false");
  properties.add("");
  properties.add("false");
  properties.add("");
  properties.add("Logfile");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("Logfile");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("Max Log File Size");
  properties.add("A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.");
  properties.add("String");
  properties.add("");
  properties.add("20MB");
  properties.add("Logging");
  properties.add("false");
  properties.add("");
  properties.add("false");
  properties.add("");
  properties.add("MaxLogFileSize");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("MaxLogFileSize");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("Verbosity");
  properties.add("The verbosity level that determines the amount of detail included in the log file.");
  properties.add("String");
  properties.add("");
  properties.add("1");
  properties.add("Logging");
  properties.add("false");
  properties.add("");
  properties.add("false");
  properties.add("");
  properties.add("Verbosity");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("Verbosity");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("Driver");
  properties.add("The ODBC Driver to connect to.");
  properties.add("String");
  properties.add("");
  properties.add("");
  properties.add("Miscellaneous");
  properties.add("true");
  properties.add("");
  properties.add("false");
  properties.add("");
  properties.add("Driver");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("Driver");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("DSN");
  properties.add("The ODBC DSN to connect to.");
  properties.add("String");
  properties.add("");
  properties.add("");
  properties.add("Miscellaneous");
  properties.add("true");
  properties.add("");
  properties.add("false");
  properties.add("");
  properties.add("DSN");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("DSN");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("Ignore Types");
  properties.add("Removes support for the specified types. For example, Other. These types will then be reported as strings instead.");
  properties.add("String");
  properties.add("");
  properties.add("");
  properties.add("Miscellaneous");
  properties.add("false");
  properties.add("");
  properties.add("false");
  properties.add("");
  properties.add("IgnoreTypes");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("IgnoreTypes");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("Password");
  properties.add("The database account password.");
  properties.add("String");
  properties.add("");
  properties.add("");
  properties.add("Miscellaneous");
  properties.add("true");
  properties.add("");
  properties.add("false");
  properties.add("PASSWORD");
  properties.add("Password");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("Password");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("User");
  properties.add("The database user account id.");
  properties.add("String");
  properties.add("");
  properties.add("");
  properties.add("Miscellaneous");
  properties.add("true");
  properties.add("");
  properties.add("false");
  properties.add("");
  properties.add("User");
  properties.add("");
  properties.add("");
  properties.add("");
  properties.add("User");
  properties.add("");
  properties.add("");
  properties.add("");
  // A new array and a new PropertyDescriptors are made on each call, so every caller gets its own
  // descriptor set.
  return new PropertyDescriptors(properties.toArray(new String[properties.size()]));
 }

 public static ConnectorConfig createConnector(String url) {
  return ConnectorRegistry.create(url);
 }

 public static String[] getSensitiveProperties() {
  // Returns the shared array itself, as do the reserved, hidden and OEM-key getters, so a caller
  // that writes into it changes the list for every later caller.
  return sensitiveProperties;
 }

 public static String[] getOemKeyProperties() {
  return oemKeyProperties;
 }

 public static String[] getAllSensitiveProperties() {
  // Builds a fresh array with the OEM key names first and the sensitive names after; with the
  // current fields the result is {"OEMKey", "Password"}.
  String[] two = new String[oemKeyProperties.length + sensitiveProperties.length];
  System.arraycopy(oemKeyProperties, 0, two, 0, oemKeyProperties.length);
  System.arraycopy(sensitiveProperties, 0, two, oemKeyProperties.length, sensitiveProperties.length);
  return two;
 }

 public static String[] getReservedProperties() {
  return reservedProperties;
 }

 public static String[] getHiddenProperties() {
  return hiddenProperties;
 }

 public static void enableFipsCompliance() {
  // The setting is passed as one name=value string to a SettingsBase made with a null argument;
  // nothing is returned or checked here.
  SettingsBase handler = new SettingsBase(null);
  handler.applyConfigProperty("UseFIPSCompliantAPI=true");
 }
 public static String getSupportedFeatures() {
   // Built on the first call and kept; the names are comma-separated and the string ends with a
   // trailing comma.
   if (supportedFeatures == null) {
    supportedFeatures = "assignedid,foreignkeys,getdeleted,bulkinsert,bulkupdate,bulkdelete,joins,innerjoins,outerjoins,fullouterjoin,"+
     "crossjoins,aggs,count,distinct,countdistinct,orderby,offset,limit,like,groupby,groupbycollate,"+
     "groupbynorelation,union,unionall,subqueries,case,having,select,insert,update,delete,multiplecats,"+
     "multipleschemas,";
   }
   return supportedFeatures;
  }
 public static String[] getComparisonOperators() {
   // Built once and then shared; it holds 19 entries in the order added, including AND, OR and the
   // EXISTS forms alongside the comparisons.
   if (comparisonOperators == null) {
    List<String> operators = new ArrayList<String>();
    operators.add("=");
    operators.add(">");
    operators.add("<");
    operators.add(">=");
    operators.add("<=");
    operators.add("<>");
    operators.add("!=");
    operators.add("AND");
    operators.add("OR");
    operators.add("LIKE");
    operators.add("NOT LIKE");
    operators.add("IN");
    operators.add("NOT IN");
    operators.add("IS NULL");
    operators.add("IS NOT NULL");
    operators.add("ANY");
    operators.add("ALL");
    operators.add("EXISTS");
    operators.add("NOT EXISTS");
    comparisonOperators = operators.toArray(new String[0]);
   }
   return comparisonOperators;
  }

 public static String getProperty(String cat) {
  // Keys match case-insensitively, so "version" and "VERSION" give the same answer; an unknown or
  // null key falls through every branch and returns null.
  if ("Product".equalsIgnoreCase(cat)) {
   return "Example Vendor JDBC Driver for JDBC-ODBC Bridge 2024";
  } else if ("Edition".equalsIgnoreCase(cat)) {
   return "JDBC";
  } else if ("Version".equalsIgnoreCase(cat)) {
   return "24.0.9175.0";
  } else if ("Datasource".equalsIgnoreCase(cat)) {
   return datasourceName;
  } else if ("NodeId".equalsIgnoreCase(cat)) {
   return LicenseManager.GetMachineKey();
  } else if ("HelpURL".equalsIgnoreCase(cat)) {
   return helpUrl;
  } else if ("SKU".equalsIgnoreCase(cat)) {
   return "EJK";
  } else if ("Lang".equalsIgnoreCase(cat)) {
   return "en";
  } else if ("License".equalsIgnoreCase(cat)) {
   return LicenseManager.getLicenseDesc();
  } else if ("Location".equalsIgnoreCase(cat)) {
   // Gives the path of the code source this class was loaded from, such as its jar file or classes
   // directory.
   return JdbcTypeNames.class.getProtectionDomain().getCodeSource().getLocation().getPath();
  } else if ("Environment".equalsIgnoreCase(cat)) {
   return StringUtils3.getSystemProperty("java.version", null);
  } else if ("DataSyncVersion".equalsIgnoreCase(cat)) {
   return "Enterprise";
  } else if ("DataSyncCategory".equalsIgnoreCase(cat)) {
   return "Source";
  } else if ("AppCfg".equalsIgnoreCase(cat)) {
    return "";
  } else if ("DefaultLocation".equalsIgnoreCase(cat)) {
   return getDefaultLocation();
  } else if ("EnterpriseHubVersion".equalsIgnoreCase(cat)) {
   return "";
  } else if ("RealDB".equalsIgnoreCase(cat)) {
   return "false";
  } else if ("MarketingCategory".equalsIgnoreCase(cat)) {
   return "Other";
  } else if ("WhiteLabel".equalsIgnoreCase(cat)) {
   return "false";
  } else if("SNO".equalsIgnoreCase(cat)) {
   // Any exception from the serial-number lookup becomes null, the same answer as an unknown key,
   // so callers cannot tell the two apart.
   try {
    return LicenseManager.getSerialNumber((boolean[]) null, (boolean[]) null, (int[]) null);
   }
   catch (Exception e) {
    return null;
   }
  } 
  return null;
 }

 public static String getDescription(int index) {
  // Ignores the index and always returns null.
  return null;
 }

 public static UsageReporter getUsageReporter() {
  return LicenseManager.getTelemetryInstance();
 }

 private static String getDefaultLocation() {
  return "";
 }
}
