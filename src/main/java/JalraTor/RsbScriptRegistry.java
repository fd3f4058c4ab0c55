/*
 * Holds named script texts and column lists per driver key in two static tables, both filled once
 * by the static initializer. forDriver upper-cases the driver name and returns an instance whose
 * scripts and columns refer to that driver's shared tables, or empty ones for an unknown driver.
 * Lookups on an instance are by upper-cased script name, and the stored keys carry ".RSB" or
 * ".RSD" suffixes, so callers must include the suffix.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class RsbScriptRegistry {
   private RsbScriptRegistry() {
   }

   /**
    * Declared above the static block, so both tables exist before it runs.
    */
   private static Hashtable<String, Hashtable<String, String>> scriptsByDriver = new Hashtable();
   private static Hashtable<String, List<String[]>> columnsByDriver = new Hashtable();
   /**
    * Start empty; forDriver replaces them for known drivers.
    */
   private Hashtable<String, String> scripts = new Hashtable<>();
   private List<String[]> columns = new ArrayList<>();

   public String getScript(String name) {
      String script = null;
      // A null or empty name returns null without a lookup.
      if (name != null && name.length() > 0) {
         // Upper-casing the name makes lookups case-insensitive: "tables.rsd" finds "TABLES.RSD"
         // for the MYSQL key.
         name = name.toUpperCase();
         if (this.scripts.containsKey(name)) {
            script = this.scripts.get(name);
         }

         return script;
      } else {
         return script;
      }
   }

   public List<String[]> getColumns() {
      // Returns the list itself, which for known drivers is the same list held in the static
      // table.
      return this.columns;
   }

   public boolean hasScript(String name) {
      return this.getScript(name) != null;
   }

   public String[] getScriptNames() {
      // Names come in the Hashtable's enumeration order, which is not sorted.
      Enumeration _keys = this.scripts.keys();
      String[] ret = new String[this.scripts.size()];

      for(int i = 0; _keys.hasMoreElements(); ++i) {
         ret[i] = (String)_keys.nextElement();
      }

      return ret;
   }

   public static RsbScriptRegistry getDefault() throws ConnectorException {
      // The default registry is the one for the "JDBCODBC" key.
      return forDriver("JDBCODBC");
   }

   public static boolean isSupported(String _driverName) {
      // Upper-cased first, so "mysql" and "MYSQL" both match.
      _driverName = _driverName.toUpperCase();
      return scriptsByDriver.containsKey(_driverName);
   }

   public static RsbScriptRegistry forDriver(String _driverName) throws ConnectorException {
      _driverName = _driverName.toUpperCase();
      RsbScriptRegistry result = new RsbScriptRegistry();
      // An unknown driver is not an error: the result keeps its empty script table and column
      // list.
      if (scriptsByDriver.containsKey(_driverName)) {
         // The instance shares the static table rather than copying it, so changes made through
         // one registry reach every registry for that driver.
         result.scripts = (Hashtable)scriptsByDriver.get(_driverName);
         result.columns = (List)columnsByDriver.get(_driverName);
      }

      return result;
   }

   public static HashSet<String> getSupportedDrivers() {
      HashSet set = new HashSet();

      // The loop body is empty; each key is added in the update step.
      for(Enumeration _keys = scriptsByDriver.keys(); _keys.hasMoreElements(); set.add((String)_keys.nextElement())) {
      }

      return set;
   }

   static {
      // Called first so both driver keys have a column list; both lists stay empty here.
      initColumns();
      Hashtable _rsbscripts = new Hashtable();
      scriptsByDriver.put("JDBCODBC".toUpperCase(), _rsbscripts);
      _rsbscripts.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"ProductKey\" required=\"true\" desc=\"The product key to be activated.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
      _rsbscripts.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\"><input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" /><input name=\"Name\" desc=\"The table or procedure name.\" /></rsb:info><rsb:push op=\"coreClearMetadataCache\" /></rsb:script>");
      _rsbscripts.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"Name\" required=\"true\" desc=\"The user name.\" /><input name=\"Email\" required=\"true\" desc=\"The user email address.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
      _rsbscripts.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\"><attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" /></rsb:info></rsb:script>");
      // A fresh table is created for the second driver so its scripts do not mix with the first
      // driver's.
      _rsbscripts = new Hashtable();
      scriptsByDriver.put("MYSQL", _rsbscripts);
      _rsbscripts.put("TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"TABLES\"><attr name=\"TABLE_CATALOG\" xs:type=\"string\" /><attr name=\"TABLE_SCHEMA\" xs:type=\"string\" /><attr name=\"TABLE_NAME\" xs:type=\"string\" /><attr name=\"TABLE_TYPE\" xs:type=\"string\" /><attr name=\"ENGINE\" xs:type=\"string\" /><attr name=\"VERSION\" xs:type=\"long\" /><attr name=\"ROW_FORMAT\" xs:type=\"string\" /><attr name=\"TABLE_ROWS\" xs:type=\"long\" /><attr name=\"AVG_ROW_LENGTH\" xs:type=\"long\" /><attr name=\"DATA_LENGTH\" xs:type=\"long\" /><attr name=\"MAX_DATA_LENGTH\" xs:type=\"long\" /><attr name=\"INDEX_LENGTH\" xs:type=\"long\" /><attr name=\"DATA_FREE\" xs:type=\"long\" /><attr name=\"AUTO_INCREMENT\" xs:type=\"long\" /><attr name=\"CREATE_TIME\" xs:type=\"datetime\" /><attr name=\"UPDATE_TIME\" xs:type=\"datetime\" /><attr name=\"CHECK_TIME\" xs:type=\"datetime\" /><attr name=\"TABLE_COLLATION\" xs:type=\"string\" /><attr name=\"CHECKSUM\" xs:type=\"long\" /><attr name=\"CREATE_OPTIONS\" xs:type=\"string\" /><attr name=\"TABLE_COMMENT\" xs:type=\"string\" /></rsb:info></rsb:script>");
      _rsbscripts.put("SCHEMATA.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SCHEMATA\"><attr name=\"CATALOG_NAME\" xs:type=\"string\" /><attr name=\"SCHEMA_NAME\" xs:type=\"string\" /><attr name=\"DEFAULT_CHARACTER_SET_NAME\" xs:type=\"string\" /><attr name=\"DEFAULT_COLLATION_NAME\" xs:type=\"string\" /><attr name=\"SQL_PATH\" xs:type=\"string\" /></rsb:info></rsb:script>");
      _rsbscripts.put("COLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"COLUMNS\"><attr name=\"TABLE_CATALOG\" xs:type=\"string\" /><attr name=\"TABLE_SCHEMA\" xs:type=\"string\" /><attr name=\"TABLE_NAME\" xs:type=\"string\" /><attr name=\"COLUMN_NAME\" xs:type=\"string\" /><attr name=\"ORDINAL_POSITION\" xs:type=\"long\" /><attr name=\"COLUMN_DEFAULT\" xs:type=\"string\" /><attr name=\"IS_NULLABLE\" xs:type=\"string\" /><attr name=\"DATA_TYPE\" xs:type=\"string\" /><attr name=\"CHARACTER_MAXIMUM_LENGTH\" xs:type=\"long\" /><attr name=\"CHARACTER_OCTET_LENGTH\" xs:type=\"long\" /><attr name=\"NUMERIC_PRECISION\" xs:type=\"long\" /><attr name=\"NUMERIC_SCALE\" xs:type=\"long\" /><attr name=\"CHARACTER_SET_NAME\" xs:type=\"string\" /><attr name=\"COLLATION_NAME\" xs:type=\"string\" /><attr name=\"COLUMN_TYPE\" xs:type=\"string\" /><attr name=\"COLUMN_KEY\" xs:type=\"string\" /><attr name=\"EXTRA\" xs:type=\"string\" /><attr name=\"PRIVILEGES\" xs:type=\"string\" /><attr name=\"COLUMN_COMMENT\" xs:type=\"string\" /></rsb:info></rsb:script>");
   }

   private static void initColumns() {
      ArrayList _columns = new ArrayList();
      columnsByDriver.put("JDBCODBC".toUpperCase(), _columns);
      columnsByDriver.put("MYSQL", new ArrayList());
   }
}
