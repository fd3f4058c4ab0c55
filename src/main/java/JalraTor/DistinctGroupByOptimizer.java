/*
 * Rewrites SELECT statements in place, dropping DISTINCT and clearing GROUP BY when the columns
 * involved match the key columns of the statement's single source table. The statement visit does
 * the rewriting, while the table, condition and common-table-expression visits reach nested
 * queries, joins and subqueries, each with a fresh optimizer that shares the same metadata. Key
 * columns come from a metadata lookup on the table, and a KeyColumnComparator matches query
 * columns against them by name. Failures in nested queries are swallowed, so that query is simply
 * left unchanged.
 */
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
  /**
   * When null, no key columns are ever found, so the key-based rewrites never apply.
   */
  private IDataMetadata metadata = null;
  
  public DistinctGroupByOptimizer(IDataMetadata tableMetadata)
  {
    metadata = tableMetadata;
  }
  
  @Override
  public void visit(SqlTable table)
    throws ConnectorException
  {
    if (table.isNestedQueryTable())
    {
      SqlQueryStatement nestedQuery = table.getQuery();
      try
      {
        // Any exception from the nested pass is ignored, leaving that subquery as it was.
        nestedQuery.accept(new DistinctGroupByOptimizer(metadata));
      }
      catch (Exception ignored) {}
    }
    if (table.isNestedJoinTable()) {
      visit(table.getNestedJoin());
    }
    if (table.hasJoin()) {
      visit(table.getJoin().getTable());
    }
  }
  
  @Override
  public void visit(SqlStatement statement)
    throws ConnectorException
  {
    if (!(statement instanceof SqlSelectStatement)) {
      return;
    }
    SqlSelectStatement select = (SqlSelectStatement)statement;
    // Nothing can be removed when the query has neither DISTINCT nor GROUP BY.
    if ((!select.isDistinct()) && (0 == select.getGroupBy().size())) {
      return;
    }
    // With aggregates in the select list, removing grouping would change the results, so the
    // statement is left alone.
    if (SqlQueryChecks.anyColumnAggregated(select.getColumns())) {
      return;
    }
    SqlTable table = statement.getTable();
    // Only a source table can be looked up in metadata.
    if ((null == table) || (!table.isSourceTable())) {
      return;
    }
    ColumnInfo[] columns = new ColumnInfo[0];
    if (null != metadata) {
      try
      {
        // A failed lookup leaves the array empty, which disables the key-based rewrites below.
        columns = metadata.getColumnMetadata(table.getCatalog(), table.getSchema(), table.getName());
      }
      catch (Exception ignored) {}
    }
    ArrayList keyColumns = new ArrayList();
    for (ColumnInfo column : columns) {
      if (column.getIsKey()) {
        keyColumns.add(column);
      }
    }
    KeyColumnComparator keyComparator = new KeyColumnComparator(keyColumns);
    
    SqlCollection matchedKeys = new SqlCollection();
    SqlUtilities.fetchElement(statement.getColumns(), matchedKeys, keyComparator);
    // For keys id and region, selecting id, region and name gives two matches for two keys, so
    // DISTINCT is dropped. The size check stops a keyless table from passing as 0 equals 0.
    if ((matchedKeys.size() == keyColumns.size()) && (keyColumns.size() > 0)) {
      select.setDistinct(false);
    }
    // A DISTINCT query that also groups may drop DISTINCT when every GROUP BY entry is a
    // non-column expression or a column whose alias is selected.
    if ((select.isDistinct()) && (select.getGroupBy().size() > 0))
    {
      int coveredCount = 0;
      for (SqlExpression groupByExpression : select.getGroupBy()) {
        if (!(groupByExpression instanceof SqlColumn))
        {
          coveredCount++;
        }
        else
        {
          int aliasSelected = 0;
          SqlColumn groupedColumn = (SqlColumn)groupByExpression;
          for (SqlColumn selectedColumn : select.getColumns()) {
            if (StringUtils3.isSameName(groupedColumn.getAlias(), selectedColumn.getAlias()))
            {
              aliasSelected = 1;
              break;
            }
          }
          // The first grouped column missing from the select list ends the loop, so the count
          // falls short and DISTINCT stays.
          if (0 == aliasSelected) {
            break;
          }
          coveredCount++;
        }
      }
      if (coveredCount == select.getGroupBy().size()) {
        select.setDistinct(false);
      }
    }
    // Grouped columns are swapped for the selected column with the same alias, so key matching
    // sees the selected column's name. Wildcards and non-general columns are skipped.
    SqlCollection groupedColumns = new SqlCollection();
    for (int n = 0; n < select.getGroupBy().size(); n++)
    {
      SqlExpression groupByExpression = select.getGroupBy().get(n);
      if ((groupByExpression instanceof SqlGeneralColumn))
      {
        SqlGeneralColumn generalColumn = (SqlGeneralColumn)groupByExpression;
        for (SqlColumn selectedColumn : statement.getColumns()) {
          if (!(selectedColumn instanceof SqlWildcardColumn))
          {
            if ((selectedColumn instanceof SqlGeneralColumn))
            {
              if (StringUtils3.isSameName(selectedColumn.getAlias(), generalColumn.getAlias()))
              {
                generalColumn = (SqlGeneralColumn)selectedColumn;
                break;
              }
            }
          }
        }
        groupedColumns.add(generalColumn);
      }
    }
    matchedKeys.clear();
    SqlUtilities.fetchElement(groupedColumns, matchedKeys, keyComparator);
    // A HAVING clause filters on the groups, so GROUP BY is kept whenever one is present.
    if ((matchedKeys.size() == keyColumns.size()) && (keyColumns.size() > 0) && (select.getHavingClause() == null)) {
      select.getGroupBy().clear();
    }
  }
  
  @Override
  public void visit(SqlColumn column)
    throws ConnectorException
  {}
  
  @Override
  public void visit(SqlConditionNode condition)
    throws ConnectorException
  {
    // Only EXISTS and IN-select conditions carry a subquery worth optimizing; anything else
    // returns at once.
    SqlQueryStatement subQuery = null;
    if ((condition instanceof SqlConditionExists)) {
      subQuery = ((SqlConditionExists)condition).getSubQuery();
    }
    if ((condition instanceof SqlConditionInSelect)) {
      subQuery = ((SqlConditionInSelect)condition).getRightQuery();
    }
    if (null == subQuery) {
      return;
    }
    try
    {
      subQuery.accept(new DistinctGroupByOptimizer(metadata));
    }
    catch (Exception ignored) {}
  }
  
  @Override
  public void visit(SqlCommonTableExpression commonTableExpression)
    throws ConnectorException
  {
    // The CTE is wrapped as a nested query table named after the CTE, so the table visit optimizes
    // its query.
    visit(SqlTable.createNestedQueryBuilder(commonTableExpression.getQuery()).setAlias(commonTableExpression.getName()).build());
  }
  
  /**
   * Returns 0 for a column that names a key column and -1 for anything else.
   */
  final class KeyColumnComparator<T extends SqlColumn>
    implements ISqlElementComparable
  {
    private final ArrayList<ColumnInfo> keyColumns;
    
    public KeyColumnComparator(ArrayList<ColumnInfo> keys)
    {
      keyColumns = keys;
    }
    
    public int compareKeyColumn(T column)
    {
      // Wildcards and other non-general columns never count as key matches.
      if (!(column instanceof SqlGeneralColumn)) {
        return -1;
      }
      ColumnInfo keyColumn = findKeyColumn(column.getColumnName());
      if (null == keyColumn) {
        return -1;
      }
      if (keyColumn.getIsKey()) {
        return 0;
      }
      return -1;
    }
    
    private ColumnInfo findKeyColumn(String columnName)
    {
      for (ColumnInfo keyColumn : keyColumns) {
        // Names are compared with isSameName, and the first match wins.
        if (StringUtils3.isSameName(columnName, keyColumn.getColumnName())) {
          return keyColumn;
        }
      }
      return null;
    }
    
    @Override
    public int compareTo(ISqlElement element)
    {
      // Every element passed in is expected to be a SqlColumn.
      return compareKeyColumn((T)(SqlColumn)element);
    }
  }
}
