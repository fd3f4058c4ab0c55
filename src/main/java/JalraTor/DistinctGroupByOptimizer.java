package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.ISqlElement;
import cdata.sql.ISqlElementComparable;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;

// Drops DISTINCT and GROUP BY when the selected or grouped columns already cover all key columns of the source table.
final class DistinctGroupByOptimizer
implements ISqlQueryVisitor
{
  private IDataMetadata metadata = null;
  
  public DistinctGroupByOptimizer(IDataMetadata paramMetadata)
  {
    metadata = paramMetadata;
  }
  
  @Override
  public void visit(SqlTable paramSqlTable)
    throws ConnectorException
  {
    // Nested queries get their own optimizer, and exceptions from it are swallowed so the outer
    // statement is still processed.
    if (paramSqlTable.isNestedQueryTable())
    {
      SqlQueryStatement localSqlQueryStatement = paramSqlTable.getQuery();
      try
      {
        localSqlQueryStatement.accept(new DistinctGroupByOptimizer(metadata));
      }
      catch (Exception localException) {}
    }
    if (paramSqlTable.isNestedJoinTable()) {
      visit(paramSqlTable.getNestedJoin());
    }
    if (paramSqlTable.hasJoin()) {
      visit(paramSqlTable.getJoin().getTable());
    }
  }
  
  @Override
  public void visit(SqlStatement paramSqlStatement)
    throws ConnectorException
  {
    if (!(paramSqlStatement instanceof SqlSelectStatement)) {
      return;
    }
    SqlSelectStatement localSqlSelectStatement = (SqlSelectStatement)paramSqlStatement;
    // A statement with neither DISTINCT nor GROUP BY has nothing to drop, so it is left untouched.
    if ((!localSqlSelectStatement.isDistinct()) && (0 == localSqlSelectStatement.getGroupBy().size())) {
      return;
    }
    // Aggregates make the result depend on the grouping, so nothing is removed when any selected
    // column is aggregated.
    if (SqlQueryChecks.anyColumnAggregated(localSqlSelectStatement.getColumns())) {
      return;
    }
    SqlTable localSqlTable = paramSqlStatement.getTable();
    if ((null == localSqlTable) || (!localSqlTable.isSourceTable())) {
      return;
    }
    // Without metadata, or when the lookup throws, the array stays empty, no key columns are
    // found, and both size checks below fail.
    ColumnInfo[] arrayOfColumnInfo = new ColumnInfo[0];
    if (null != metadata) {
      try
      {
        arrayOfColumnInfo = metadata.getColumnMetadata(localSqlTable.getCatalog(), localSqlTable.getSchema(), localSqlTable.getName());
      }
      catch (Exception localException1) {}
    }
    ArrayList localArrayList = new ArrayList();
    for (ColumnInfo localColumnInfo : arrayOfColumnInfo) {
      if (localColumnInfo.getIsKey()) {
        localArrayList.add(localColumnInfo);
      }
    }
    KeyColumnComparator localKeyColumnComparator = new KeyColumnComparator(localArrayList);
    
    SqlCollection localSqlCollection1 = new SqlCollection();
    SqlUtilities.fetchElement(paramSqlStatement.getColumns(), localSqlCollection1, localKeyColumnComparator);
    // DISTINCT is dropped only when the matched key columns equal the table's key count. Requiring
    // a count above zero keeps a keyless table from matching with zero columns.
    if ((localSqlCollection1.size() == localArrayList.size()) && (localArrayList.size() > 0)) {
      localSqlSelectStatement.setDistinct(false);
    }
    // The remaining DISTINCT is redundant when every GROUP BY expression is either a non-column or
    // a column whose alias is also selected.
    if ((localSqlSelectStatement.isDistinct()) && (localSqlSelectStatement.getGroupBy().size() > 0))
    {
      int k = 0;
      for (SqlExpression localSqlExpression : localSqlSelectStatement.getGroupBy()) {
        if (!(localSqlExpression instanceof SqlColumn))
        {
          k++;
        }
        else
        {
          int m = 0;
          SqlColumn localSqlColumn1 = (SqlColumn)localSqlExpression;
          for (SqlColumn localSqlColumn2 : localSqlSelectStatement.getColumns()) {
            if (StringUtils3.isSameName(localSqlColumn1.getAlias(), localSqlColumn2.getAlias()))
            {
              m = 1;
              break;
            }
          }
          // One grouped column missing from the select list stops the count short of the GROUP BY
          // size, so DISTINCT is kept.
          if (0 == m) {
            break;
          }
          k++;
        }
      }
      if (k == localSqlSelectStatement.getGroupBy().size()) {
        localSqlSelectStatement.setDistinct(false);
      }
    }
    SqlCollection localSqlCollection2 = new SqlCollection();
    for (int n = 0; n < localSqlSelectStatement.getGroupBy().size(); n++)
    {
      SqlExpression localSqlExpression = localSqlSelectStatement.getGroupBy().get(n);
      // Only general columns are compared against the keys. Other GROUP BY expressions are not
      // collected, so they cannot count toward the key coverage.
      if ((localSqlExpression instanceof SqlGeneralColumn))
      {
        SqlGeneralColumn localSqlGeneralColumn = (SqlGeneralColumn)localSqlExpression;
        for (SqlColumn localSqlColumn3 : paramSqlStatement.getColumns()) {
          if (!(localSqlColumn3 instanceof SqlWildcardColumn))
          {
            if ((localSqlColumn3 instanceof SqlGeneralColumn))
            {
              if (StringUtils3.isSameName(localSqlColumn3.getAlias(), localSqlGeneralColumn.getAlias()))
              {
                // The grouped entry is swapped for the selected column with the same alias, so an
                // alias resolves to the selected column's real name before the key check.
                localSqlGeneralColumn = (SqlGeneralColumn)localSqlColumn3;
                break;
              }
            }
          }
        }
        localSqlCollection2.add(localSqlGeneralColumn);
      }
    }
    // The collection is reused here, so it is cleared to keep earlier select-list matches out of
    // the GROUP BY count.
    localSqlCollection1.clear();
    SqlUtilities.fetchElement(localSqlCollection2, localSqlCollection1, localKeyColumnComparator);
    // A HAVING clause needs the grouping, so GROUP BY is cleared only when there is none and all
    // key columns are grouped.
    if ((localSqlCollection1.size() == localArrayList.size()) && (localArrayList.size() > 0) && (localSqlSelectStatement.getHavingClause() == null)) {
      localSqlSelectStatement.getGroupBy().clear();
    }
  }
  
  @Override
  public void visit(SqlColumn paramSqlColumn)
    throws ConnectorException
  {}
  
  @Override
  public void visit(SqlConditionNode paramSqlConditionNode)
    throws ConnectorException
  {
    SqlQueryStatement localSqlQueryStatement = null;
    if ((paramSqlConditionNode instanceof SqlConditionExists)) {
      localSqlQueryStatement = ((SqlConditionExists)paramSqlConditionNode).getSubQuery();
    }
    if ((paramSqlConditionNode instanceof SqlConditionInSelect)) {
      localSqlQueryStatement = ((SqlConditionInSelect)paramSqlConditionNode).getRightQuery();
    }
    if (null == localSqlQueryStatement) {
      return;
    }
    try
    {
      // Subqueries under EXISTS or IN get a fresh optimizer, and any exception is ignored, leaving
      // that subquery unchanged.
      localSqlQueryStatement.accept(new DistinctGroupByOptimizer(metadata));
    }
    catch (Exception localException) {}
  }
  
  @Override
  public void visit(SqlCommonTableExpression paramSqlCommonTableExpression)
    throws ConnectorException
  {
    // A common table expression is handled as a nested-query table named after the expression, so
    // its query is optimized the same way.
    visit(SqlTable.createNestedQueryBuilder(paramSqlCommonTableExpression.getQuery()).setAlias(paramSqlCommonTableExpression.getName()).build());
  }
  
  final class KeyColumnComparator<T extends SqlColumn>
    implements ISqlElementComparable
  {
    private final ArrayList<ColumnInfo> keyColumns;
    
    public KeyColumnComparator(ArrayList<ColumnInfo> paramArrayList)
    {
      keyColumns = paramArrayList;
    }
    
    /**
     * Returns 0 only for a general column whose name matches a key column, and -1 for wildcards,
     * other column kinds or non-key names.
     */
    public int compareKeyColumn(T paramSqlColumn)
    {
      if (!(paramSqlColumn instanceof SqlGeneralColumn)) {
        return -1;
      }
      ColumnInfo localColumnInfo = findKeyColumn(paramSqlColumn.getColumnName());
      if (null == localColumnInfo) {
        return -1;
      }
      if (localColumnInfo.getIsKey()) {
        return 0;
      }
      return -1;
    }
    
    private ColumnInfo findKeyColumn(String paramString)
    {
      for (ColumnInfo localColumnInfo : keyColumns) {
        if (StringUtils3.isSameName(paramString, localColumnInfo.getColumnName())) {
          return localColumnInfo;
        }
      }
      return null;
    }
    
    @Override
    public int compareTo(ISqlElement paramISqlElement)
    {
      // The cast assumes every element passed in is a SqlColumn. Any other element type throws
      // ClassCastException.
      return compareKeyColumn((T)(SqlColumn)paramISqlElement);
    }
  }
}
