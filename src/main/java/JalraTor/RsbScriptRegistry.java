package JalraTor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds built-in scripts and column lists per driver name, keyed in upper case; instances only
 * view the shared tables.
 */
public class RsbScriptRegistry {
   private RsbScriptRegistry() {
   }

   /**
    * Filled once by the static initializer and shared by every instance.
    */
   private static Hashtable<String, Hashtable<String, String>> scriptsByDriver = new Hashtable();
   private static Hashtable<String, List<String[]>> columnsByDriver = new Hashtable();
   private Hashtable<String, String> scripts = new Hashtable<>();
   private List<String[]> columns = new ArrayList<>();

   public String getScript(String name) {
      String script = null;
      // Null or empty names return null, so hasScript reports false for them.
      if (name != null && name.length() > 0) {
         // Lookups are case-insensitive because all keys are stored upper-cased.
         name = name.toUpperCase();
         if (this.scripts.containsKey(name)) {
            script = (String)this.scripts.get(name);
         }

         return script;
      } else {
         return script;
      }
   }

   public List<String[]> getColumns() {
      return this.columns;
   }

   public boolean hasScript(String name) {
      return this.getScript(name) != null;
   }

   public String[] getScriptNames() {
      Enumeration _keys = this.scripts.keys();
      String[] ret = new String[this.scripts.size()];

      // Key order follows the hashtable, not insertion order.
      for(int i = 0; _keys.hasMoreElements(); ++i) {
         ret[i] = (String)_keys.nextElement();
      }

      return ret;
   }

   public static RsbScriptRegistry getDefault() throws ConnectorException {
      return forDriver("JDBCODBC");
   }

   /**
    * Throws on a null driver name, since it is upper-cased before the lookup.
    */
   public static boolean isSupported(String _driverName) {
      _driverName = _driverName.toUpperCase();
      return scriptsByDriver.containsKey(_driverName);
   }

   public static RsbScriptRegistry forDriver(String _driverName) throws ConnectorException {
      _driverName = _driverName.toUpperCase();
      RsbScriptRegistry result = new RsbScriptRegistry();
      // An unknown driver yields a registry with empty scripts and columns rather than an error.
      if (scriptsByDriver.containsKey(_driverName)) {
         // The shared tables are handed over by reference, so changes through an instance affect
         // every registry for that driver.
         result.scripts = (Hashtable)scriptsByDriver.get(_driverName);
         result.columns = (List)columnsByDriver.get(_driverName);
      }

      return result;
   }

   public static HashSet<String> getSupportedDrivers() {
      HashSet set = new HashSet();

      for(Enumeration _keys = scriptsByDriver.keys(); _keys.hasMoreElements(); set.add((String)_keys.nextElement())) {
      }

      return set;
   }

   static {
      // Columns are registered before scripts so both tables already hold the driver key when the
      // scripts are added.
      initColumns();
      Hashtable _rsbscripts = new Hashtable();
      scriptsByDriver.put("JDBCODBC".toUpperCase(), _rsbscripts);
      _rsbscripts.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"ProductKey\" required=\"true\" desc=\"The product key to be activated.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
      _rsbscripts.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\"><input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" /><input name=\"Name\" desc=\"The table or procedure name.\" /></rsb:info><rsb:push op=\"coreClearMetadataCache\" /></rsb:script>");
      _rsbscripts.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"Name\" required=\"true\" desc=\"The user name.\" /><input name=\"Email\" required=\"true\" desc=\"The user email address.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
      _rsbscripts.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\"><attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" /></rsb:info></rsb:script>");
   }

   private static void initColumns() {
      ArrayList _columns = new ArrayList();
      columnsByDriver.put("JDBCODBC".toUpperCase(), _columns);
   }
}
