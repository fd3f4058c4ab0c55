package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlModifier;

import java.util.List;

/**
 * Replaces each function call that one of the substitutions resolves, at any depth of the
 * statement: the first substitution that accepts a column rewrites it, then its parameters are
 * walked as usual.
 */
class FunctionSubstitutionModifier extends SqlModifier {
  private final List<ColumnResolver2> substitutions;

  public FunctionSubstitutionModifier(List<ColumnResolver2> substitutions) {
    this.substitutions = substitutions;
  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
    for (ColumnResolver2 substitution : substitutions) {
      if (substitution.isResolvable(column)) {
        column = (SqlColumn) substitution.resolveExpression(column);
        break;
      }
    }
    return super.modifyColumn(column);
  }
}
