package JalraTor;

import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

/**
 * An alias columns.
 */
public class AliasedSqlExpression extends GeneralColumnExpr implements AliasTableHolder {
  /**
   * All alias columns share one placeholder table, since the column belongs to no real table until
   * setAliasTable is called.
   */
  private static final String placeholderName = "@Alias@";
  private static SqlTable placeholderTable = SqlTable.createBuilder(placeholderName).build();
  private SqlTable aliasTable;

  /**
   * Construct an AliasedSqlExpression to represent the alias column.
   *
   * @param expr the expression
   * @param c the condition is used to transform the data in the column
   * @param element the element is the ElementBase that refers to the column
   */
  public AliasedSqlExpression(SqlValueExpression expr, ExprNode c, String element) {
    // The element name also serves as the original expression text.
    this(expr, c, element, element);
  }

  /**
   * Construct an AliasedSqlExpression to represent the alias column.
   *
   * @param expr the expression
   * @param c the condition is used to transform the data in the column
   * @param element the element is the ElementBase that refers to the column
   */
  protected AliasedSqlExpression(SqlExpression expr, ExprNode c, String element, String originalExpression) {
    super(expr, expr, element, placeholderTable, originalExpression, placeholderName, c);
  }

  /**
   * Copy constructor.
   */
  protected AliasedSqlExpression(AliasedSqlExpression t) throws Exception {
    super(t);
    // The alias table reference is shared with the copy, not duplicated.
    aliasTable = t.aliasTable;
  }

  @Override
  protected SqlColumnNode newInstance() throws Exception {
    return new AliasedSqlExpression(this);
  }

  /**
   * Return the name of the alias table.
   *
   * @return name of the alias table
   */
  protected String getAlias2() {
    // Until setAliasTable is called, the alias comes from the base class's placeholder table.
    return aliasTable == null ? super.getTableAlias() : aliasTable.getAlias();
  }

  @Override
  public void setAliasTable(SqlTable tableFactor) {
    aliasTable = tableFactor;
  }
}
