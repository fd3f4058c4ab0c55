package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;

// Passes the table of each general column to the resolver before the default handling
final class TableReferenceModifier
    extends SqlModifier {
  private RowVisitor resolver;

  public TableReferenceModifier(RowVisitor nameResolver) {
    this.resolver = nameResolver;
  }

  /**
   * Formula columns go through modifyColumn, but only general columns reach the resolver.
   */
  public void visitFormulaColumn(SqlFormulaColumn column) throws
      Exception {
    modifyColumn( (SqlColumn) column);
  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn column) throws
      Exception {
    if (column instanceof SqlGeneralColumn) {
      SqlGeneralColumn generalColumn = (SqlGeneralColumn) column;
      // The resolver sees the table before the default handling runs; the first argument is always
      // null.
      resolver.populate(null, generalColumn.getTable());
    }
    return super.modifyColumn(column);
  }
}
