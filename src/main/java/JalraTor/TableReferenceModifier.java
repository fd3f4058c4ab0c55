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
  public void visitFormulaColumn(SqlFormulaColumn col0) throws
      Exception {
    modifyColumn( (SqlColumn) col0);
  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn col0) throws
      Exception {
    if (col0 instanceof SqlGeneralColumn) {
      SqlGeneralColumn col1 = (SqlGeneralColumn) col0;
      // The resolver sees the table before the default handling runs; the first argument is always
      // null.
      resolver.populate(null, col1.getTable());
    }
    return super.modifyColumn(col0);
  }
}
