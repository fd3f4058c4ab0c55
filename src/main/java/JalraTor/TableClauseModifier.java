/*
 * Walks the table references of a parsed statement and reports each one to a RowVisitor before the
 * base SqlModifier processes it. A select hands over its whole table list, and other statements
 * hand over their single table if present. Formula columns are handled as ordinary columns.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

final class TableClauseModifier extends SqlModifier {
   private RowVisitor callback;

   public TableClauseModifier(RowVisitor callback) {
      this.callback = callback;
   }

   public void modifyColumns(SqlStatement statement) throws Exception {
      // Marks the clause as TABLE before walking, so the base modifier treats what follows as
      // table references.
      this.clause = CLAUSE_TYPE.TABLE;
      if(statement instanceof SqlSelectStatement) {
         this.modifyCollection(((SqlSelectStatement)statement).getTables());
      } else if(statement.getTable() != null) {
         this.modifyTable(statement.getTable());
      }

   }

   public void modifyFormulaColumn(SqlFormulaColumn column) throws Exception {
      this.modifyColumn((SqlColumn)column);
   }

   @Override
   protected SqlTable modifyTable(SqlTable table) throws Exception {
      // The callback sees the table before the base class modifies it, and always gets null as its
      // first argument.
      this.callback.populate(null, table);
      return super.modifyTable(table);
   }
}
