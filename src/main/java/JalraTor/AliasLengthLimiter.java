/*
 * Shortens over-long formula column aliases in SELECT statements to 128 characters. A union is
 * split and each side is visited recursively. For a plain select, a NestedQueryVisitor handles the
 * nested queries first, and then qualifying formula columns are rebuilt with a truncated alias.
 * The select's column list is replaced only when at least one column changed.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

public class AliasLengthLimiter extends MetadataVisitor {
   private static final int MAX_ALIAS_LENGTH = 128;

   public AliasLengthLimiter(MetadataVisitor parent, List<Exception> errors) {
      super(parent, errors);
   }

   @Override
   public void visit(SqlStatement statement, IDataMetadata metadata) throws Exception {
      if (statement instanceof SqlQueryStatement) {
         if (statement instanceof SqlSelectUnionStatement) {
            this.visit(((SqlSelectUnionStatement)statement).getLeft(), metadata);
            this.visit(((SqlSelectUnionStatement)statement).getRight(), metadata);
         } else {
            // Every non-union query statement is treated as a SqlSelectStatement, once its nested
            // queries have been visited.
            statement.accept(new NestedQueryVisitor(this, this.errors, metadata));
            SqlSelectStatement select = (SqlSelectStatement)statement;
            SqlCollection columns = new SqlCollection();
            boolean any = false;

            for (SqlColumn column : select.getColumns()) {
               // Only aliases equal (ignoring case) to the one a new SqlFormulaColumn with the
               // same name and parameters reports are shortened, and only when longer than 128
               // characters; e.g. a matching 200-character alias keeps its first 128 characters.
               if (column instanceof SqlFormulaColumn && StringUtils3.equalsIgnoreCase(column.getAlias(), (new SqlFormulaColumn(column.getColumnName(), ((SqlFormulaColumn)column).getParameters())).getAlias()) && column.getAlias().length() > 128) {
                  any = true;
                  String alias = column.getAlias().substring(0, 128);
                  // The analytic subtype is tested first so that its null policy carries into the
                  // rebuilt column.
                  if (column instanceof SqlAnalyticFormulaColumn) {
                     columns.add(new SqlAnalyticFormulaColumn(column.getColumnName(), alias, ((SqlAnalyticFormulaColumn)column).getParameters(), column.hasAlias(), ((SqlAnalyticFormulaColumn)column).getOverClause(), ((SqlAnalyticFormulaColumn)column).getNullPolicy()));
                  } else {
                     columns.add(new SqlFormulaColumn(column.getColumnName(), alias, ((SqlFormulaColumn)column).getParameters(), column.hasAlias(), ((SqlFormulaColumn)column).getOverClause()));
                  }
               } else {
                  columns.add(column);
               }
            }

            if (any) {
               select.setColumns(columns);
            }

         }
      }
   }
}
