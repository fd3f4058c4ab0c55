/*
 * Moves join conditions that ExpressionRewriter does not accept as flat out of inner joins and
 * into the WHERE clause. visit first runs a NestedQueryVisitor and handles each side of a union on
 * its own. It skips statements with no table, with any non-inner join, or whose root join already
 * passes SqlQueryChecks.isJoinValid. flattenJoins rebuilds the join chain with reduced conditions,
 * and extractJoinConditions splits each condition tree. The projected columns are then remapped
 * through the shared TableColumnQualifier.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;
import java.util.Vector;

class JoinFlattener extends MetadataVisitor {

  /**
   * Reused across visits; setTable points it at the current statement's alias-only table before
   * the columns are rewritten.
   */
  private TableColumnQualifier tableRegistry = new TableColumnQualifier();

  public JoinFlattener(MetadataVisitor parentVisitor, List<Exception> errors) {
    super(parentVisitor, errors);
  }

  
  @Override
  public void visit(SqlStatement node, IDataMetadata md) throws Exception {
    if (!(node instanceof SqlQueryStatement))
      return;

    if (node instanceof SqlSelectUnionStatement) {
      visit(((SqlSelectUnionStatement)node).getLeft(), md);
      visit(((SqlSelectUnionStatement)node).getRight(), md);
      return;
    }

    SqlSelectStatement select = (SqlSelectStatement)node;
    // Nested queries are flattened before this select's own joins are examined.
    select.accept(new NestedQueryVisitor(this, errors, md));
    
    SqlCollection columns = select.getColumns();
    SqlConditionNode where = select.getCriteria();
    SqlTable root = select.getTable();
    if (root == null)
      return;

    // If any of the joins is not an inner join, leave the statement as it is
    SqlCollection<SqlJoin> joins = select.getJoins();
    boolean hasNonInner = false;
    if (joins != null) {
      for (SqlJoin join : joins) {
        if (JoinType.INNER != join.getJoinType()) {
          hasNonInner = true;
          break;
        }
      }
    }
    if (hasNonInner)
    	return;
    
    if (SqlQueryChecks.isJoinValid(root.getJoin()))
      return;
    
    // One-element arrays serve as in/out parameters, because flattenJoins replaces both the root
    // table and the criteria.
    SqlTable[] roots = new SqlTable[] {root};
    SqlConditionNode[] criteria = new SqlConditionNode[] {where};
    
    // First pull any join conditions into the where clause
    flattenJoins(roots, criteria);

    // Build a table without joins from the root alias.
    SqlTable baseTable = SqlTable.createBuilder(root.getAlias()).build();
    
    // Map the column references to this table.
    tableRegistry.setTable(baseTable);
    
    // Run the join alias mapping only across the column projection list
    // since we are combining all the alias.
    for (int i = 0; i < columns.size(); i++) {
      // Each projected column is rewritten against the alias-only table, and only the columns for
      // which a new object comes back are replaced in place.
      SqlColumn column = (SqlColumn) columns.get(i);
      SqlColumn newColumn = (SqlColumn) ExpressionRewriter.rewriteExpression(column, null, tableRegistry);
      if (newColumn != column)
        columns.set(i, newColumn);
    }

    select.setColumns(columns);
    select.setCriteria(criteria[0]);
    select.setTable(roots[0]);        
  }
  
  
  /**
   * Walks the chain from the root, copying each table that has a join and reducing that join's
   * condition when it is not flat. The copies are then relinked from last to first, so each one
   * points at the next; the final table of the chain is reused unchanged. parentCriteria is
   * cleared first so it collects only extracted parts. The original WHERE W is then combined as W
   * AND extracted, as the extracted parts alone if W was null, or as W alone if nothing was
   * extracted.
   */
  private static void flattenJoins(SqlTable[] root, SqlConditionNode[] parentCriteria) throws Exception {
    SqlTable originalRoot = root[0];
    SqlTable parent = root[0];
    SqlConditionNode newCondition = parentCriteria[0];
    parentCriteria[0] = null;
    SqlTable outerMostTable = originalRoot;
    
    Vector joins = new Vector();
    SqlJoin join = null;
    for (join = outerMostTable.getJoin(); join != null; join = outerMostTable.getJoin()) {
      SqlConditionNode condition = join.getCondition();
      if (!ExpressionRewriter.isFlatCondition(condition)) {
        SqlConditionNode[] cond = new SqlConditionNode[] {condition};
        extractJoinConditions(cond, parentCriteria);
        join = new SqlJoin(join.getJoinType(), join.getTable(), cond[0], join.isEach(), join.hasOuter());
      }      
      SqlTable table = SqlTable.createBuilder(outerMostTable.getCatalog(), outerMostTable.getSchema(), outerMostTable.getName())
    		  .setAlias(outerMostTable.getAlias())
    		  .setJoin(join)
        .setNestedJoin(outerMostTable.getNestedJoin())
        .setQuery(outerMostTable.getQuery())
        .setTableValueFunction(outerMostTable.getTableValueFunction())
        .setCrossApply(outerMostTable.getCrossApply())
    		  .setPivot(outerMostTable.getPivot())
    		  .build();
      
      joins.add(table);
      outerMostTable = join.getTable();
    }

    // With no joins, parent is still the original root, so root[0] is unchanged.
    if (joins.size() > 0) {
      parent = (SqlTable)joins.get(joins.size() - 1);
      for (int i = joins.size() - 1; i >= 1; i--) {
        SqlTable nestedTable = parent;
        SqlTable fromTable = (SqlTable)joins.get(i-1);
        join = fromTable.getJoin();
        
        parent = SqlTable.createBuilder(fromTable.getCatalog(), fromTable.getSchema(), fromTable.getName())
        	.setAlias(fromTable.getAlias())
        		.setJoin(new SqlJoin(join.getJoinType(), nestedTable, join.getCondition(), join.isEach(), join.hasOuter()))
            .setNestedJoin(fromTable.getNestedJoin())
            .setQuery(fromTable.getQuery())
            .setTableValueFunction(fromTable.getTableValueFunction())
            .setCrossApply(fromTable.getCrossApply())
        	.setPivot(fromTable.getPivot())
        	.build();
      }
    }
    
    root[0] = parent;
    
    if (newCondition != null) {
      if (parentCriteria[0] != null)
        parentCriteria[0] = new SqlCondition(newCondition, SqlLogicalOperator.And, parentCriteria[0]);
      else
        parentCriteria[0] = newCondition;
    }
  }
  
  /**
   * Splits one condition tree: extracted parts are ANDed onto newCriteria[0] and removed from
   * joinCriteria[0], which may end up null. Example: for c1 AND c2, where c1 is flat and c2 is a
   * non-flat SqlCriteria, the recursion moves c2, leaving joinCriteria as c1 and appending c2 to
   * newCriteria.
   */
  private static void extractJoinConditions(SqlConditionNode[] joinCriteria, SqlConditionNode[] newCriteria) throws Exception {
    SqlConditionNode joinCond = joinCriteria[0];
    
    if (joinCond instanceof SqlCondition) {
      SqlCondition cond = (SqlCondition)joinCriteria[0];
      // A non-flat OR cannot be split, so the whole node is moved.
      if (SqlLogicalOperator.Or == cond.getLogicOp()) {
        joinCriteria[0] = null;
        if (newCriteria[0] != null)
          newCriteria[0] = new SqlCondition(newCriteria[0], SqlLogicalOperator.And, cond);
        else
          newCriteria[0] = cond;
        return;
      }
      SqlConditionNode left = (SqlConditionNode)cond.getLeft();
      SqlConditionNode[] leftCriteria = new SqlConditionNode[] {left};
      boolean handledLeft = false;
      if (!ExpressionRewriter.isFlatCondition(left)) {
        extractJoinConditions(leftCriteria, newCriteria);
        handledLeft = true;
      }      
      SqlConditionNode right = (SqlConditionNode)cond.getRight();
      SqlConditionNode[] rightCriteria = new SqlConditionNode[] {right};
      boolean handledRight = false;
      if (!ExpressionRewriter.isFlatCondition(right)) {
        extractJoinConditions(rightCriteria, newCriteria);
        handledRight = true;
      }
      
      // If neither side needed extraction, the node stays as it was. Otherwise the surviving sides
      // are rejoined with the original operator, or the single survivor, or null, replaces the
      // node.
      if (handledLeft || handledRight) {
        if (leftCriteria[0] != null && rightCriteria[0] != null) {
          joinCriteria[0] = new SqlCondition(leftCriteria[0], cond.getLogicOp(), rightCriteria[0]);
        }
        else if (leftCriteria[0] != null){
          joinCriteria[0] = leftCriteria[0];
        }
        else if (rightCriteria[0] != null){
          joinCriteria[0] = rightCriteria[0];
        }
        else {
          joinCriteria[0] = null;
        }
      }
    }
    else if (joinCond instanceof SqlCriteria) {
      SqlCriteria cond = (SqlCriteria)joinCond;
      // A flat SqlCriteria stays in the join; node types other than SqlCondition and SqlCriteria
      // are never changed.
      if (!ExpressionRewriter.isFlatCondition(cond)) {
        joinCriteria[0] = null;
        if (newCriteria[0] != null)
          newCriteria[0] = new SqlCondition(newCriteria[0], SqlLogicalOperator.And, cond);
        else
          newCriteria[0] = cond;
      }
    }
  }
}
