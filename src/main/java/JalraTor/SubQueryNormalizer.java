/*
 * Rewrites a SELECT so that IN (SELECT ...) and EXISTS (SELECT ...) conditions in its WHERE clause
 * become joins on the main table. The public visit method first recurses into UNION branches and
 * runs a nested-query visitor. It then passes the table and criteria to normalizeNode through
 * one-element arrays. normalizeNode walks AND/OR and NOT nodes recursively and replaces each
 * subquery condition with a join plus the subquery's own criteria. Key-column metadata decides
 * whether a semi join can become an inner join, and the changed table, criteria and inherited
 * limit/offset are written back onto the statement at the end.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

final class SubQueryNormalizer
extends MetadataVisitor
{
  private final NormalizationOptions options;
  /**
   * Fixed in the constructor: LEFT_SEMI for the two semi/anti-join options and INNER for any other
   * option; NOT subtrees switch to LEFT_ANTI per call instead of changing this field.
   */
  private final JoinType joinType;

  private final TableColumnQualifier tableAliaser = new TableColumnQualifier();

  public SubQueryNormalizer(NormalizationOptions normalizationOption, MetadataVisitor parent, List<Exception> warnings) {
    super(parent, warnings);
    this.joinType = (normalizationOption == NormalizationOptions.SemiAntiJoinIN || normalizationOption == NormalizationOptions.SemiAntiJoinEXISTS)
      ? JoinType.LEFT_SEMI
      : JoinType.INNER;
    this.options = normalizationOption;
  }

  @Override
  public void visit(SqlStatement stmt, IDataMetadata metaData) throws Exception {
    if(!(stmt instanceof SqlQueryStatement)) return;

    // nested UNIONs
    if(stmt instanceof SqlSelectUnionStatement) {
      SqlSelectUnionStatement union = (SqlSelectUnionStatement)stmt;
      visit(union.getLeft(), metaData);
      visit(union.getRight(), metaData);
      return;
    }

    // nested subqueries
    NestedQueryVisitor nestedQueryPreprocessor = new NestedQueryVisitor(this, errors, metaData);
    stmt.accept(nestedQueryPreprocessor);

    SqlSelectStatement select = (SqlSelectStatement)stmt;
    SqlCollection<SqlColumn> columns = select.getColumns();
    SqlConditionNode criteria = select.getCriteria();
    SqlTable table = select.getTable();
    // Without a main table there is nothing to attach a join to, so the statement is returned
    // unchanged.
    if(table == null) return;

    SqlCollection<SqlTable> tables = select.getTables();

    // single-element arrays so that normalizeNode can hand back the replaced table and criteria
    SqlTable[] updatedTable = {table};
    SqlConditionNode[] updatedCriteria = {criteria};

    // limit and offset taken over from a normalized subquery
    SqlExpression[] limitOffset = {null, null};

    // normalizeNode may replace updatedTable[0] with a copy carrying the join, set
    // updatedCriteria[0] to the remaining criteria (null when every condition became a join), and
    // fill limitOffset from an IN subquery.
    normalizeNode(columns, updatedTable, updatedCriteria, this.joinType, limitOffset, metaData);

    table = updatedTable[0];
    criteria = updatedCriteria[0];

    // a changed criteria is rewritten against the alias of the resulting table
    if (criteria != select.getCriteria()) {
      String queryTableAlias = table.getAlias();
      // A reference table named after the alias makes every column left in the criteria qualified
      // by that alias, e.g. 'a' for FROM t a.
      criteria = (SqlConditionNode) ExpressionRewriter.rewriteExpression(criteria, null, tableAliaser.setTable(SqlTable.createBuilder(queryTableAlias).build()));
    }

    // Position 0 receives the possibly rebuilt table; the other FROM entries are kept as they
    // were.
    tables.set(0, table);
    select.setTables(tables);
    select.setCriteria(criteria);
    // The subquery's limit and offset are used only where the main query has none; both may still
    // be null.
    if(null == select.getLimitExpr()) {
      select.setLimitExpr(limitOffset[0]);
    }
    if(null == select.getOffsetExpr()) {
      select.setOffsetExpr(limitOffset[1]);
    }
  }

  /**
   * Returns INNER only when defaultJoin is LEFT_SEMI and each column is the single key column of
   * its table, e.g. a.id IN (SELECT b.id FROM b) with id the sole key of both. Missing metadata,
   * failed lookups, composite or absent keys and any other join type return defaultJoin unchanged.
   */
  private JoinType joinTypeForColumns(SqlTable table, SqlGeneralColumn tableColumn, SqlTable subQueryTable, SqlGeneralColumn subQueryColumn, IDataMetadata metaData, JoinType defaultJoin) {
    if(null == metaData) return defaultJoin;

    // handle only the LEFT_SEMI optimization
    if(defaultJoin != JoinType.LEFT_SEMI) return defaultJoin;

    ArrayList<ColumnInfo> tableKeyColumns = getKeyColumns(metaData, null, table.getSchema(), table.getName());

    // we need to be able to determine key columns
    if(null == tableKeyColumns || tableKeyColumns.size() != 1) {
      return defaultJoin;
    }

    ArrayList<ColumnInfo> subQueryKeyColumns = getKeyColumns(metaData, null, subQueryTable.getSchema(), subQueryTable.getName());

    // we need to be able to determine key columns
    if(null == subQueryKeyColumns || subQueryKeyColumns.size() != 1) {
      return defaultJoin;
    }

    // when both columns are the single key column of their table, the LEFT_SEMI join becomes an INNER join
    if(StringUtils3.namesEqual(tableColumn.getColumnName(), tableKeyColumns.get(0).getColumnName()) &&
       StringUtils3.namesEqual(subQueryColumn.getColumnName(), subQueryKeyColumns.get(0).getColumnName()))
    {
      return JoinType.INNER;
    }

    return defaultJoin;
  }

  // this method assumes alias is properly set for tables
  private JoinType joinTypeForCriteria(SqlExpression clause, IDataMetadata metaData, SqlTable table, SqlTable subQueryTable, JoinType defaultJoin) {
      JoinType checkedJoinType = defaultJoin;

      if (clause instanceof SqlCriteria) {
          SqlCriteria criteria = (SqlCriteria) clause;
          if (criteria.getLeft() instanceof SqlGeneralColumn && criteria.getRight() instanceof SqlGeneralColumn) {
            // make sure the mapped to_column is not a column from the subquery table -- if thats the case, swap the arguments
            SqlGeneralColumn columnLeft = (SqlGeneralColumn) criteria.getLeft();
            SqlGeneralColumn columnRight = (SqlGeneralColumn) criteria.getRight();

            // check whether we can drop the LeftSemi
            if (columnLeft.getTable() != null && StringUtils3.namesEqual(columnLeft.getTable().getAlias(), subQueryTable.getAlias()) ) {
                return joinTypeForColumns(table, columnRight, subQueryTable, columnLeft, metaData, defaultJoin);
            } else {
                return joinTypeForColumns(table, columnLeft, subQueryTable, columnRight, metaData, defaultJoin);
            }
          }
      } else if (clause instanceof SqlCondition) {
          SqlExpression left = ((SqlCondition) clause).getLeft();
          SqlExpression right = ((SqlCondition) clause).getRight();

          JoinType jt = joinTypeForCriteria(left, metaData, table, subQueryTable, defaultJoin);
          // One side yielding INNER is enough, so the right side is only checked when the left
          // does not.
          if (jt == JoinType.INNER) return jt;

          jt = joinTypeForCriteria(right, metaData, table, subQueryTable, defaultJoin);
          if (jt == JoinType.INNER) return jt;

          return checkedJoinType;

      } else {
          return checkedJoinType;
      }

      return checkedJoinType;
  }

  /**
   * Returns null when the metadata lookup throws and an empty list when no column is marked as
   * key; callers treat both, and more than one key, as undetermined.
   */
  private ArrayList<ColumnInfo> getKeyColumns(IDataMetadata metaData, String catalog, String schema, String table) {
      ArrayList<ColumnInfo> keyColumns = null;
      try {
        ColumnInfo[] allColumns = metaData.getColumnMetadata(catalog, schema, table);
        keyColumns = new ArrayList<ColumnInfo>();
        for(ColumnInfo ci: allColumns) {
            if (ci.getIsKey() ) {
                keyColumns.add(ci);
            }
        }
      } catch (Exception e) {
        // ignored, the key columns stay undetermined
      }

      return keyColumns;
  }

  /**
   * Uses one-element arrays as in/out parameters: table[0] may be replaced by a table carrying a
   * new join, node[0] by the rewritten criteria or null when nothing remains, and limitOffset by
   * the latest IN subquery's limit and offset. Throws when a subquery cannot become a join.
   */
  private void normalizeNode(SqlCollection<SqlColumn> columns, SqlTable[] table, SqlConditionNode[] node, JoinType joinType, SqlExpression[] limitOffset, IDataMetadata metaData)
    throws Exception
  {
    if(!(node[0] instanceof SqlConditionInSelect || node[0] instanceof SqlCriteria) ) {
      // EXISTS (Select ...)
      if(node[0] instanceof SqlConditionExists && (this.options == NormalizationOptions.SemiAntiJoinEXISTS || this.options == NormalizationOptions.CriteriaWithSubQuery)) {
        SqlQueryStatement subQueryQ = ((SqlConditionExists)node[0]).getSubQuery();

        SqlCollection<SqlTable> jointTables = new SqlCollection<SqlTable>();
        SqlTable mainTable = table[0];
        jointTables.add(SqlTable.createBuilder(mainTable.getName()).setAlias(mainTable.getAlias()).build());
        jointTables.add(SqlTable.createBuilder(subQueryQ.getTable().getName()).setAlias(subQueryQ.getTable().getAlias()).build());
        // Checks that the subquery's criteria can be expressed as a join using just the main and
        // subquery tables, identified by name and alias.
        boolean canJoinAnything = ExpressionRewriter.canJoinAll(subQueryQ.getCriteria(), jointTables);
        // Aggregation, GROUP BY, a non-source table or criteria that cannot be joined each make
        // the EXISTS unsupported, and the whole normalization fails with an exception.
        boolean isCorrelated = SqlQueryChecks.anyColumnAggregated(subQueryQ.getColumns()) || subQueryQ.getGroupBy().size() > 0 || !subQueryQ.getTable().isSourceTable() || !canJoinAnything;

        if(isCorrelated) {
          throw ErrorFactory4.create("Normalization No Support Exception", "Normalization is not supported for the SQL statement '{0}'.", new Object[] { subQueryQ.toString() });
        }

        JoinType defaultJoin = this.joinTypeForCriteria(subQueryQ.getCriteria(), metaData, mainTable, subQueryQ.getTable(), joinType);
        // The subquery's criteria becomes the ON clause, so nothing of the EXISTS remains in
        // WHERE.
        table[0] = ExpressionRewriter.addJoin(mainTable, subQueryQ.getTable(), defaultJoin, false, false, subQueryQ.getCriteria());

        node[0] = null;
      } else if (node[0] instanceof SqlCondition) {
          // normalize both sides of the condition
          SqlCondition criteriaContainer = (SqlCondition) node[0];

          SqlExpression leftExpr = criteriaContainer.getLeft();
          SqlConditionNode[] left = {(SqlConditionNode)leftExpr};

          SqlExpression rightExpr = criteriaContainer.getRight();
          SqlConditionNode[] right = {(SqlConditionNode)rightExpr};

          normalizeNode(columns, table, left, joinType, limitOffset, metaData);
          normalizeNode(columns, table, right, joinType, limitOffset, metaData);

          // a new container when either side changed
          if( left[0] != null && right[0] != null ) {
              if( left[0] != leftExpr || right[0] != rightExpr ) {
                  node[0] = new SqlCondition((SqlExpression) left[0], criteriaContainer.getLogicOp(), (SqlExpression) right[0]);
              }
          }
          else if(left[0] != null && right[0] == null) {
              node[0] = left[0];
          }
          else if(right[0] != null && left[0] == null) {
              node[0] = right[0];
          }
          else {
              node[0] = null;
          }
      } else if (node[0] instanceof SqlConditionNot && joinType == JoinType.LEFT_SEMI) {
          // NOT (...) is normalized with a LEFT_ANTI join
          SqlExpression container = ((SqlConditionNot) node[0]).getCondition();

          if (container instanceof SqlConditionNode) {
              SqlConditionNode[] containerNodes = {(SqlConditionNode) container};
              normalizeNode(columns, table, containerNodes, JoinType.LEFT_ANTI, limitOffset, metaData);

              // When the inner condition became an anti join, the NOT is dropped and node[0] takes
              // the remaining criteria, possibly null; an unchanged inner condition keeps its NOT.
              if (containerNodes[0] != container) {
                  node[0] = containerNodes[0];
              }
          }
      }

      return;
    }

    SqlTable tab = table[0];

    SqlCriteria criteria = (SqlCriteria)node[0];
    // (Not) IN (Select ...)
    if(criteria.getRight() instanceof SqlSubQueryExpression && (this.options == NormalizationOptions.SemiAntiJoinIN || this.options == NormalizationOptions.CriteriaWithSubQuery)) {
      SqlQueryStatement innerQueryQ = ((SqlSubQueryExpression)criteria.getRight()).getQuery();

      // Every check must hold: no aggregate in the subquery's columns, no GROUP BY, both tables
      // are source tables, and the compared expression and the subquery's first column are plain
      // columns; only the first selected column is used.
      boolean canJoin =
        (
          !SqlQueryChecks.anyColumnAggregated(innerQueryQ.getColumns()) &&
          innerQueryQ.getGroupBy().size() == 0 &&
          innerQueryQ.getTable().isSourceTable() &&
          tab.isSourceTable()&&
          criteria.getLeft() instanceof SqlGeneralColumn &&
          innerQueryQ.getColumns().get(0) instanceof SqlGeneralColumn
        );

      if(!canJoin) {
        throw ErrorFactory4.create("Normalization No Support Exception", "Normalization is not supported for the SQL statement '{0}'.", new Object[] { innerQueryQ.toString() });
      }
      else {
        // the inner query is turned into a join on the main table
        String mainTableAlias = tab.getAlias();
        String subQueryAlias = innerQueryQ.getTable().getAlias();

        // if table aliases match, we must rename them (aliases)
        if(mainTableAlias.equals(subQueryAlias)) {
          // E.g. both aliased t: the main table becomes t1 and the subquery table t2, so the join
          // condition can tell them apart.
          mainTableAlias += "1";
          subQueryAlias += "2";
        }

        // the joined table of the subquery, with its alias
        SqlTable deNormalizedJoinTable = SqlTable.createBuilder(innerQueryQ.getTable().getCatalog(), innerQueryQ.getTable().getSchema(), innerQueryQ.getTable().getName()).setAlias(subQueryAlias).build();

        // this is the mainTable with the correct alias
        SqlTable aliasedMainTable = SqlTable.createBuilder(tab.getCatalog(), tab.getSchema(), mainTableAlias).build();

        // this is the joinTable with the correct alias
        SqlTable aliasedJoinTable = SqlTable.createBuilder(deNormalizedJoinTable.getCatalog(), tab.getSchema(), subQueryAlias).build();

        // rewire the original condition to match with the aliasedMainTable
        SqlCriteria joinCriteria = new SqlCriteria(
          ExpressionRewriter.rewriteExpression(criteria.getLeft(), criteria, tableAliaser.setTable(aliasedMainTable)), ComparisonType.EQUAL, criteria.getCustomOp(),
          ExpressionRewriter.rewriteExpression(innerQueryQ.getColumns().get(0), null, tableAliaser.setTable(aliasedJoinTable))
        );

        // convert the join condition to a joinType/tableAndCondition
        JoinType defaultJoin = this.joinTypeForColumns(tab, (SqlGeneralColumn) criteria.getLeft(), innerQueryQ.getTable(), (SqlGeneralColumn) innerQueryQ.getColumns().get(0), metaData, joinType);
        SqlJoin join = new SqlJoin(defaultJoin, deNormalizedJoinTable, joinCriteria);

          // a new main table carrying the join
          SqlTable updatedTable = SqlTable.createBuilder(tab.getCatalog(), tab.getSchema(), tab.getName())
                                    .setAlias(mainTableAlias)
                                    .setJoin(join)
                                    .setNestedJoin(tab.getNestedJoin())
                                    .setQuery(tab.getQuery())
                                    .setTableValueFunction(tab.getTableValueFunction())
                                    .setCrossApply(tab.getCrossApply())
                                    .setPivot(tab.getPivot())
                                    .build();

          // The new table copies the nested join, query, table-valued function, cross apply and
          // pivot of the old one, while its join slot holds only this join.
          table[0] = updatedTable;

        // the inner query's criteria replaces this node and must now point to the aliased joinTable
        node[0] = (SqlConditionNode) ExpressionRewriter.rewriteExpression(innerQueryQ.getCriteria(), null, tableAliaser.setTable(aliasedJoinTable));

        // the subquery's limit/offset are handed to the main query,
        // where a limit/offset already set on the main query takes precedence
        limitOffset[0] = innerQueryQ.getLimitExpr();
        limitOffset[1] = innerQueryQ.getOffsetExpr();

        // update the columns to reference the aliased main table
        for(int i = 0; i < columns.size(); i++) {
          SqlColumn inQueryColumn = columns.get(i);

          SqlColumn deNormalizedColumn = (SqlColumn) ExpressionRewriter.rewriteExpression(inQueryColumn, null, tableAliaser.setTable(aliasedMainTable));

          if(deNormalizedColumn != inQueryColumn) {
            columns.set(i, deNormalizedColumn);
          }
        }
      }
    }
  }
}
