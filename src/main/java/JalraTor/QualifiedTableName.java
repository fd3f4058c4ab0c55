/*
 * Holds a catalog, schema and table name as three mutable fields, each null until set, on top of
 * ElementBase.
 */
package JalraTor;

public class QualifiedTableName extends ElementBase {
   private String catalog = null;
   private String table = null;
   private String schema = null;

   public String getSchema() {
      return this.schema;
   }

   public void setSchema(String schema) {
      this.schema = schema;
   }

   public String getCatalog() {
      return this.catalog;
   }

   public void setCatalog(String catalog) {
      this.catalog = catalog;
   }

   public String getTable() {
      return this.table;
   }

   public void setTable(String table) {
      this.table = table;
   }
}
