/*
 * Rewrites ORDER BY items of the statement being modified. If an item names a select-list alias,
 * it is first replaced by that column's expression, which ColumnAliasMatcher finds through
 * SqlUtilities.fetchElement over this.statement's columns. The resolved expression is then tested
 * twice: as a table-less subquery with one constant column, and as an evaluatable string value.
 */
package JalraTor;

import cdata.sql.ISqlElement;
import cdata.sql.ISqlElementComparable;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

public class ConstantSubqueryModifier
  extends SqlModifier
{
  public ConstantSubqueryModifier() {}
  
  // Drops ORDER BY items that are constant subqueries or evaluate to string constants
  @Override
  protected SqlOrderSpec modifyOrderSpec(SqlOrderSpec orderSpec)
    throws Exception
  {
    SqlExpression orderExpression = orderSpec.getExpr();
    // Only a plain column reference is resolved by alias. The lookup must yield exactly one
    // select-list column that can be evaluated; otherwise the item is kept untouched.
    if ((orderExpression instanceof SqlGeneralColumn))
    {
      String columnAlias = ((SqlGeneralColumn)orderExpression).getAlias();
      ColumnAliasMatcher<SqlColumn> aliasMatcher = new ColumnAliasMatcher<SqlColumn>();
      aliasMatcher.setAlias(columnAlias);
      
      SqlCollection matchingColumns = new SqlCollection();
      SqlUtilities.fetchElement(this.statement.getColumns(), matchingColumns, aliasMatcher);
      if ((matchingColumns.size() != 1) || (!((SqlColumn)matchingColumns.get(0)).isEvaluatable())) {
        return orderSpec;
      }
      orderExpression = ((SqlColumn)matchingColumns.get(0)).getExpr();
    }
    SqlQueryStatement subQuery = null;
    if ((orderExpression instanceof SqlSubQueryExpression)) {
      subQuery = ((SqlSubQueryExpression)orderExpression).getQuery();
    } else if ((orderExpression instanceof SqlSubQueryColumn)) {
      // A subquery column is expected to wrap a SqlSubQueryExpression; the cast throws
      // ClassCastException for any other wrapped expression.
      subQuery = ((SqlSubQueryExpression)((SqlSubQueryColumn)orderExpression).getExpr()).getQuery();
    }
    // Only a table-less subquery whose single column is constant, such as ORDER BY (SELECT 1), is
    // removed here.
    if ((subQuery != null) && (SqlUtilities.isNoTable(subQuery.getTableName())))
    {
      SqlCollection subQueryColumns = subQuery.getColumns();
      if ((subQueryColumns.size() == 1) && (SqlUtilities.isConstantColumn((SqlColumn)subQueryColumns.get(0)))) {
        return null;
      }
    }
    // A numeric constant fails this test and is kept, while a quoted literal evaluates to STRING
    // and is removed.
    if ((orderExpression.isEvaluatable()) && 
      (orderExpression.evaluate().getValueType() == SqlValueType.STRING)) {
      return null;
    }
    return orderSpec;
  }
  
  /**
   * Comparable used as a search key. It reports 0 for a column whose alias equals the set alias
   * and -1 for anything else.
   */
  static class ColumnAliasMatcher<T extends SqlColumn>
    implements ISqlElementComparable
  {
    private String alias;
    
    ColumnAliasMatcher() {}
    
    public void setAlias(String columnAlias)
    {
      this.alias = columnAlias;
    }
    
    public int matches(T column)
    {
      if (null == column) {
        return -1;
      }
      if (StringUtils3.namesEqual(this.alias, column.getAlias())) {
        return 0;
      }
      // A wildcard column answers 0 for every alias, so a star in the select list adds a hit to
      // any lookup.
      if ((column instanceof SqlWildcardColumn)) {
        return 0;
      }
      return -1;
    }
    
    @Override
    public int compareTo(ISqlElement element)
    {
      // Assumes every element is a SqlColumn; any other element throws ClassCastException.
      return matches((T)(SqlColumn)element);
    }
  }
}
