/*
 * Builds the rows of a KEY_COLUMN_USAGE metadata table by walking catalog entries and asking each
 * entry's value for its tables, primary keys and foreign keys. getResultSet narrows the scan to
 * one catalog entry when tableAlias is set, and to one table name when schemaName is set. For each
 * table it emits one row per primary key column, followed by one row per foreign key column. The
 * two private helpers fill the fixed column set for each kind of row. Metadata calls that throw
 * are logged through rowHandler when one is present, and the scan continues.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IResultSet;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Iterator;

final class KeyColumnUsageTable extends ColumnMetaDataBase {
   public static final String KEY_COLUMN_USAGE = "KEY_COLUMN_USAGE";

   public KeyColumnUsageTable(CatalogList connection, ColumnInfo[] columns) throws Exception {
      super(connection, columns);
   }

   @Override
   public IResultSet getResultSet() throws Exception {
      ArrayList rows = new ArrayList();
      boolean singleSchema = true;
      // An empty or null tableAlias means every catalog entry in connectionParams is scanned.
      if(StringUtils3.isNullOrEmpty(this.tableAlias)) {
         singleSchema = false;
      }

      CatalogList catalogs = new CatalogList();
      if(singleSchema) {
         CatalogEntry entry = this.connectionParams.get(this.tableAlias);
         // An unknown alias leaves catalogs empty, so the result set has no rows rather than
         // raising an error.
         if(entry != null) {
            catalogs.entries.add(entry);
         }
      } else {
         catalogs = this.connectionParams;
      }

      boolean singleTable = true;
      // When schemaName is set, it is used as the only table name for each entry, without checking
      // that such a table exists.
      if(StringUtils3.isNullOrEmpty(this.schemaName)) {
         singleTable = false;
      }

      ArrayList tableNames = new ArrayList();
      Iterator entryIterator = catalogs.entries.iterator();

      while(entryIterator.hasNext()) {
         CatalogEntry catalogEntry = (CatalogEntry)entryIterator.next();
         // The name list is reused across catalog entries, so it is emptied before each one.
         tableNames.clear();
         if(singleTable) {
            tableNames.add(this.schemaName);
         } else {
            TableInfo[] tables = null;

            try {
               tables = catalogEntry.value.getTables(null, null, null);
            } catch (Exception e) {
               if(this.rowHandler != null) {
                  this.rowHandler.log(0, this.queryText, StringUtils3.getErrorMessage(e));
               }
            }

            // If listing the tables failed, this catalog entry is skipped entirely.
            if(tables == null) {
               continue;
            }

            TableInfo[] tableArray = tables;
            int tableCount = tables.length;

            for(int tableIndex = 0; tableIndex < tableCount; ++tableIndex) {
               TableInfo table = tableArray[tableIndex];
               tableNames.add(table.getTableName());
            }
         }

         Iterator nameIterator = tableNames.iterator();

         while(nameIterator.hasNext()) {
            String name = (String)nameIterator.next();
            // Starts as an empty array, so a failed lookup yields no primary key rows and the loop
            // still moves on to the foreign keys.
            PrimaryKeyInfo[] primaryKeys = new PrimaryKeyInfo[0];

            try {
               primaryKeys = catalogEntry.value.getPrimaryKeys(null, null, name);
            } catch (Exception e) {
               if(this.rowHandler != null) {
                  this.rowHandler.log(0, this.queryText, StringUtils3.getErrorMessage(e));
               }
            }

            PrimaryKeyInfo[] pkArray = primaryKeys;
            int n = primaryKeys.length;

            int k;
            for(k = 0; k < n; ++k) {
               PrimaryKeyInfo primaryKey = pkArray[k];
               ResultRow pkRow = RowBufferFactory.create();
               this.addPrimaryKeyRows(pkRow, primaryKey, catalogEntry);
               rows.add(pkRow);
            }

            ForeignKeyInfo[] foreignKeys = new ForeignKeyInfo[0];

            try {
               foreignKeys = catalogEntry.value.getForeignKeys(null, null, name, 2);
            } catch (Exception e) {
               if(this.rowHandler != null) {
                  this.rowHandler.log(0, this.queryText, StringUtils3.getErrorMessage(e));
               }
            }

            ForeignKeyInfo[] fkArray = foreignKeys;
            // k is reused here to hold the foreign key count.
            k = foreignKeys.length;

            for(int fkIndex = 0; fkIndex < k; ++fkIndex) {
               ForeignKeyInfo foreignKey = fkArray[fkIndex];
               ResultRow fkRow = RowBufferFactory.create();
               this.addForeignKeyRows(fkRow, foreignKey, catalogEntry);
               rows.add(fkRow);
            }
         }
      }

      // Rows are ordered by catalog entry, then by table name, with primary key rows before
      // foreign key rows.
      return new ListResultSet2(this.columns, rows, this.nullValue);
   }

   /**
    * The constraint name is fixed as PRIMARY and the referenced columns are null. ORDINAL_POSITION
    * is keySeq rendered as text, so keySeq 2 becomes "2".
    */
   private void addPrimaryKeyRows(ResultRow row, PrimaryKeyInfo key, CatalogEntry entry) throws ConnectorException {
      row.putAttribute("CONSTRAINT_CATALOG", "def");
      row.putAttribute("CONSTRAINT_SCHEMA", entry.name);
      row.putAttribute("CONSTRAINT_NAME", "PRIMARY");
      row.putAttribute("TABLE_CATALOG", "def");
      row.putAttribute("TABLE_SCHEMA", entry.name);
      row.putAttribute("TABLE_NAME", key.getTableName());
      row.putAttribute("COLUMN_NAME", key.getColumnName());
      row.putAttribute("ORDINAL_POSITION", key.getKeySeq() + "");
      row.putAttribute("POSITION_IN_UNIQUE_CONSTRAINT", null);
      row.putAttribute("REFERENCED_TABLE_SCHEMA", null);
      row.putAttribute("REFERENCED_TABLE_NAME", null);
      row.putAttribute("REFERENCED_COLUMN_NAME", null);
   }

   private void addForeignKeyRows(ResultRow row, ForeignKeyInfo key, CatalogEntry entry) throws ConnectorException {
      row.putAttribute("CONSTRAINT_CATALOG", "def");
      row.putAttribute("CONSTRAINT_SCHEMA", entry.name);
      row.putAttribute("CONSTRAINT_NAME", key.getFkName());
      row.putAttribute("TABLE_CATALOG", "def");
      row.putAttribute("TABLE_SCHEMA", entry.name);
      // Table name comes from the foreign key side and the referenced table from the primary key
      // side of ForeignKeyInfo.
      row.putAttribute("TABLE_NAME", key.getFkTableName());
      row.putAttribute("COLUMN_NAME", key.getFkColumnName());
      // Both position columns come from keySeq, so a key column at keySeq 1 reports "1" in each.
      row.putAttribute("ORDINAL_POSITION", key.getKeySeq() + "");
      row.putAttribute("POSITION_IN_UNIQUE_CONSTRAINT", key.getKeySeq() + "");
      // The referenced schema is taken to be the same catalog entry as the referencing table's.
      row.putAttribute("REFERENCED_TABLE_SCHEMA", entry.name);
      row.putAttribute("REFERENCED_TABLE_NAME", key.getPkTableName());
      // Referenced column comes from the primary key side of ForeignKeyInfo.
      row.putAttribute("REFERENCED_COLUMN_NAME", key.getPkColumnName());
   }
}
