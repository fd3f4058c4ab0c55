/*
 * Base for catalog readers that serve both as a table visitor and as a metadata source. initialize
 * reads the connection's catalog and schema options and its table and view type lists. The visitor
 * callbacks route into writeObjects, which subclasses implement along with every lookup and store
 * method. onBegin asks for the root level and onTable for one table's objects, each with the
 * filter "*". Each set method takes the same key arguments as its get, plus the array to store.
 * initialize must run before the filter helpers, because they read the flags and names it fills
 * in.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.ILogger;
import cdata.sql.ITableTypeExtension;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractCatalogReader implements TableVisitor, MetaDataSource {

   /**
    * Object-kind names; onBegin and onTable pass the literal values of ROOT_TYPE and TABLE_TYPE to
    * writeObjects.
    */
   public static final String ROOT_TYPE = "ROOT";
   public static final String CATALOG_TYPE = "CATALOG";
   public static final String SCHEMA_TYPE = "SCHEMA";
   public static final String TABLE_TYPE = "TABLE";
   public static final String VIEW_TYPE = "VIEW";
   public static final String PROCEDURE_TYPE = "PROCEDURE";
   public static final String FUNCTION_TYPE = "FUNCTION";
   public static final String COLUMNS_TYPE = "COLUMNS";
   public static final String INDEXES_TYPE = "INDEXES";
   public static final String PARAMETERS_TYPE = "PARAMETERS";
   public static final String FUNC_PARAMETERS_TYPE = "FUNC_PARAMETERS";
   public static final String PRIMARY_KEYS_TYPE = "PRIMARYKEYS";
   public static final String IMPORTED_FOREIGN_KEYS_TYPE = "IMPORTED_FOREIGNKEYS";
   public static final String EXPORTED_FOREIGN_KEYS_TYPE = "EXPORTED_FOREIGNKEYS";
   protected ExtendedDataConnection connection;
   protected ILogger logger;
   /**
    * Set by initialize only when the connection lacks multiple-catalog support; otherwise stays
    * null.
    */
   protected String catalogName;
   /**
    * Set by initialize only when the connection lacks multiple-schema support; otherwise stays
    * null.
    */
   protected String schemaName;
   protected boolean supportsMultipleCatalogs;
   protected boolean supportsMultipleSchemas;
   protected boolean supportsOnlyCatalogOrSchema;
   /**
    * Null until initialize sets them, either from the connection's ITableTypeExtension or to
    * one-element defaults.
    */
   protected String[] tableTypes;
   protected String[] viewTypes;
   /**
    * All table types followed by all view types, in that order, filled by initialize.
    */
   protected List<String> types;

   protected AbstractCatalogReader(ExtendedDataConnection connection) {
      this.connection = connection;
      this.logger = connection.getLogger();
      this.catalogName = null;
      this.schemaName = null;
      this.supportsMultipleCatalogs = false;
      this.supportsMultipleSchemas = false;
      this.supportsOnlyCatalogOrSchema = false;
      this.tableTypes = null;
      this.viewTypes = null;
      // Flags start false and names null, so getCatalogFilter and getSchemaFilter called before
      // initialize return their argument unchanged.
      this.types = new ArrayList();
   }

   public void initialize() throws Exception {
      this.supportsMultipleCatalogs = this.connection.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
      this.supportsMultipleSchemas = this.connection.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
      this.supportsOnlyCatalogOrSchema = this.connection.getBooleanOption(DbOptions.SupportsOnlyCatalogOrSchema, false);
      // With a single catalog, the connection's current catalog becomes the value getCatalogFilter
      // substitutes for a null pattern.
      if(!this.supportsMultipleCatalogs) {
         this.catalogName = this.connection.getCatalogName();
      }

      if(!this.supportsMultipleSchemas) {
         this.schemaName = this.connection.getSchemaName();
      }

      // An extension on the connection can widen what counts as a table or a view; without one,
      // only "TABLE" and "VIEW" are used.
      ITableTypeExtension typeExtension = (ITableTypeExtension)this.connection.getByClass(ITableTypeExtension.class);
      if(typeExtension != null) {
         this.tableTypes = typeExtension.getTableTypes();
         this.viewTypes = typeExtension.getViewTypes();
      } else {
         this.tableTypes = new String[]{"TABLE"};
         this.viewTypes = new String[]{"VIEW"};
      }

      // types is appended to, not replaced, so each call to initialize adds the table and view
      // types again after any earlier entries.
      String[] typeArray = this.tableTypes;
      int count = this.tableTypes.length;

      int index;
      String type;
      for(index = 0; index < count; ++index) {
         type = typeArray[index];
         this.types.add(type);
      }

      typeArray = this.viewTypes;
      count = this.viewTypes.length;

      for(index = 0; index < count; ++index) {
         type = typeArray[index];
         this.types.add(type);
      }

   }

   public abstract void finishRead() throws Exception;

   @Override
   public void onBegin() throws Exception {
      // Null catalog, schema and name with the root type ask for the top level; "*" is passed as
      // the filter.
      this.writeObjects(null, null, null, "ROOT", "*");
   }

   @Override
   public void onTable(SqlTable table) throws Exception {
      // Passes the visited table's own catalog, schema and name together with the table type.
      this.writeObjects(table.getCatalog(), table.getSchema(), table.getName(), "TABLE", "*");
   }

   @Override
   public abstract void onEnd() throws Exception;

   @Override
   public abstract CatalogInfo[] getCatalogs() throws Exception;

   @Override
   public abstract void setCatalogs(CatalogInfo[] catalogs) throws Exception;

   @Override
   public abstract SchemaInfo[] getSchemas(String catalog) throws Exception;

   @Override
   public abstract void setSchemas(String catalog, SchemaInfo[] schemas) throws Exception;

   @Override
   public abstract TableInfo[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception;

   @Override
   public abstract void setTables(String catalog, String schema, String table, String[] tableTypes, TableInfo[] tables) throws Exception;

   @Override
   public abstract void onTableInfo(TableInfo table) throws Exception;

   @Override
   public abstract SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;

   @Override
   public abstract void setProcedures(String catalog, String schema, String procedure, SpInfo[] procedures) throws Exception;

   @Override
   public abstract SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception;

   @Override
   public abstract void setFunctions(String catalog, String schema, String function, SpInfo[] functions) throws Exception;

   @Override
   public abstract ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;

   @Override
   public abstract void setColumns(String catalog, String schema, String table, ColumnInfo[] columns) throws Exception;

   @Override
   public abstract void onColumns(SqlTable table, ColumnInfo[] columns) throws Exception;

   @Override
   public abstract SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception;

   @Override
   public abstract void setProcedureParameters(String catalog, String schema, String procedure, SpParameterInfo[] parameters) throws Exception;

   @Override
   public abstract SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function) throws Exception;

   @Override
   public abstract void setFunctionParameters(String catalog, String schema, String function, SpParameterInfo[] parameters) throws Exception;

   @Override
   public abstract IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception;

   @Override
   public abstract void setIndexes(String catalog, String schema, String table, IndexInfo[] indexes) throws Exception;

   @Override
   public abstract PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

   @Override
   public abstract void setPrimaryKeys(String catalog, String schema, String table, PrimaryKeyInfo[] keys) throws Exception;

   @Override
   public abstract ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int kind) throws Exception;

   @Override
   public abstract void setForeignKeys(String catalog, String schema, String table, int kind, ForeignKeyInfo[] keys) throws Exception;

   /**
    * Lookup hooks keyed like writeObjects but without a filter; the Object result type leaves the
    * shape of the result to the subclass.
    */
   public abstract Object getEntry(String catalog, String schema, String name, String type) throws Exception;

   public abstract Object getEntries(String catalog, String schema, String name, String type) throws Exception;

   public abstract void writeObjects(String catalog, String schema, String name, String type, String filter) throws Exception;

   public abstract long getRowCount();

   // Falls back to the connection's catalog when only one catalog is supported.
   protected String getCatalogFilter(String pattern) {
      // When only schemas vary and only one of catalog or schema is supported, no catalog filter
      // is used at all. Example: with a single catalog and catalogName "c1", null gives "c1" and
      // "sales" stays "sales".
      if(this.supportsMultipleSchemas && this.supportsOnlyCatalogOrSchema) {
         return null;
      } else {
         return pattern == null && !this.supportsMultipleCatalogs?this.catalogName:pattern;
      }
   }

   // Falls back to the connection's schema when only one schema is supported.
   protected String getSchemaFilter(String pattern) {
      // Mirror of getCatalogFilter: when only catalogs vary and only one of catalog or schema is
      // supported, the schema is dropped and null is returned. Example: with a single schema and
      // schemaName "s1", null gives "s1" and any given pattern passes through.
      if(this.supportsMultipleCatalogs && this.supportsOnlyCatalogOrSchema) {
         return null;
      } else {
         return pattern == null && !this.supportsMultipleSchemas?this.schemaName:pattern;
      }
   }
}
