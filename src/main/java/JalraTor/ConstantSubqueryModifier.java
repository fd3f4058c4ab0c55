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

/**
 * Rewrites ORDER BY items so that sorting by a constant is removed.
 */
public class ConstantSubqueryModifier
  extends SqlModifier
{
  public ConstantSubqueryModifier() {}
  
  // Drops ORDER BY items that are constant subqueries or evaluate to string constants
  @Override
  protected SqlOrderSpec modifyOrderSpec(SqlOrderSpec paramSqlOrderSpec)
    throws Exception
  {
    SqlExpression localSqlExpression = paramSqlOrderSpec.getExpr();
    // An alias reference is resolved to its select-list expression, but only if exactly one column
    // matches and it is evaluatable.
    if ((localSqlExpression instanceof SqlGeneralColumn))
    {
      String str = ((SqlGeneralColumn)localSqlExpression).getAlias();
      ColumnAliasMatcher<SqlColumn> localAliasMatcher = new ColumnAliasMatcher<SqlColumn>();
      localAliasMatcher.setAlias(str);
      
      SqlCollection localSqlCollection = new SqlCollection();
      SqlUtilities.fetchElement(this.statement.getColumns(), localSqlCollection, localAliasMatcher);
      if ((localSqlCollection.size() != 1) || (!((SqlColumn)localSqlCollection.get(0)).isEvaluatable())) {
        return paramSqlOrderSpec;
      }
      localSqlExpression = ((SqlColumn)localSqlCollection.get(0)).getExpr();
    }
    SqlQueryStatement localSqlQueryStatement = null;
    if ((localSqlExpression instanceof SqlSubQueryExpression)) {
      localSqlQueryStatement = ((SqlSubQueryExpression)localSqlExpression).getQuery();
    } else if ((localSqlExpression instanceof SqlSubQueryColumn)) {
      localSqlQueryStatement = ((SqlSubQueryExpression)((SqlSubQueryColumn)localSqlExpression).getExpr()).getQuery();
    }
    // A table-less subquery with one constant column sorts nothing, so the item is dropped.
    if ((localSqlQueryStatement != null) && (SqlUtilities.isNoTable(localSqlQueryStatement.getTableName())))
    {
      SqlCollection localSqlCollection = localSqlQueryStatement.getColumns();
      if ((localSqlCollection.size() == 1) && (SqlUtilities.isConstantColumn((SqlColumn)localSqlCollection.get(0)))) {
        // Returning null removes this order item.
        return null;
      }
    }
    // String constants are dropped too. Other evaluatable constants, such as numbers, are kept,
    // possibly because they can be read as column positions.
    if ((localSqlExpression.isEvaluatable()) && 
      (localSqlExpression.evaluate().getValueType() == SqlValueType.STRING)) {
      return null;
    }
    return paramSqlOrderSpec;
  }
  
  static class ColumnAliasMatcher<T extends SqlColumn>
    implements ISqlElementComparable
  {
    private String alias;
    
    ColumnAliasMatcher() {}
    
    public void setAlias(String paramString)
    {
      this.alias = paramString;
    }
    
    /**
     * Returns 0 on a match and -1 otherwise. A wildcard column always matches, so "*" makes the
     * match count ambiguous.
     */
    public int matches(T paramT)
    {
      if (null == paramT) {
        return -1;
      }
      if (StringUtils3.namesEqual(this.alias, paramT.getAlias())) {
        return 0;
      }
      if ((paramT instanceof SqlWildcardColumn)) {
        return 0;
      }
      return -1;
    }
    
    @Override
    public int compareTo(ISqlElement paramISqlElement)
    {
      return matches((T)(SqlColumn)paramISqlElement);
    }
  }
}
