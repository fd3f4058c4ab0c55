/*
 * Turns a parsed SELECT statement into expression trees whose column-reference leaves are bound to
 * tables and registered in a case-insensitive column index for this scope. resolveFromTables runs
 * the passes in a fixed order: joins, select list, WHERE, GROUP BY and ORDER BY, HAVING, paging,
 * cross-apply sub-queries, then nested join predicates. buildExpression dispatches each SQL
 * expression to a node type, and resolveColumnTables gives each leaf a table and adds it to
 * columnIndex. applyContext then merges this scope's columns into the parent resolver's index,
 * checks the GROUP BY rules and passes the grouped columns and the sortRequired flag to the result
 * handler. Both columnIndex and sortRequired are shared by the passes, and window OVER clauses
 * also write sortRequired.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.JoinType;
import cdata.sql.SortOrder;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLiteralExpression;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlOverClause;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Each query scope gets its own resolver; a sub-query resolver can be created with no parent,
 * while applyContext casts any parent it has to QueryResolver to reach its columnIndex.
 */
public class QueryResolver extends BaseResolver<ExecutionContext> {
   
   /**
    * Holds every column reference registered in this scope, keyed as "qualifier.column" without
    * regard to case; resetIndex empties it.
    */
   private QueryResolver.ColumnIndex columnIndex = new QueryResolver.ColumnIndex();
   /**
    * Data access object that is handed on to sub-query nodes and to the resolvers built for
    * sub-queries.
    */
   private QueryContext context;
   /**
    * True when rows still need a separate sort after grouping; written by resolveSortAndGroup
    * through both the statement pass and window OVER clauses, and finally passed to setColumnMap.
    */
   private boolean sortRequired = false;
   /**
    * Filled in the static block with upper-cased names; isAggregateName upper-cases its argument
    * before looking it up.
    */
   private static HashSet<String> aggregateNames;
   /**
    * Window-capable names, upper-cased; a name in this set but not in aggregateNames can only be
    * used with an OVER clause.
    */
   private static HashSet<String> windowNames;

   /**
    * initialize() runs before this.context is assigned, so anything it does sees context as null.
    */
   QueryResolver(ExecutionContext queryContext, QueryContext dataAccess, SqlStatement statement, BaseResolver<ExecutionContext> parent) {
      super(queryContext, statement, parent);
      this.initialize();
      this.context = dataAccess;
   }

   /**
    * Null yields false; the upper-casing makes the check case-insensitive, so "sum" and "SUM"
    * match alike.
    */
   public static boolean isAggregateName(String name) {
      return name != null?aggregateNames.contains(name.toUpperCase()):false;
   }

   /**
    * Same case-insensitive, null-tolerant lookup as isAggregateName, but against the window name
    * set.
    */
   public static boolean isWindowName(String name) {
      return name != null?windowNames.contains(name.toUpperCase()):false;
   }

   /**
    * A case-insensitive match against three fixed names; these calls are rewritten through
    * WindowFunction in buildColumnExpr.
    */
   public static boolean isStreamingFunction(String functionName) {
      return StringUtils2.equalsIgnoreCase(functionName, "TumblingWindow") 
    		  || StringUtils2.equalsIgnoreCase(functionName, "HoppingWindow") 
    		  || StringUtils2.equalsIgnoreCase(functionName, "_ROW_NUMBER_");
   }

   /**
    * Only a function-valued table whose name is NativeQuery, in any case, counts; any other table
    * yields false before the name is looked at.
    */
   public static boolean isNativeQueryTable(SqlTable table) {
      return !table.isFunctionValueTable()?false:StringUtils2.equalsIgnoreCase(table.getName(), "NativeQuery");
   }

   /**
    * Always throws; the " for 'name'" part is added only when a table with a non-null full name is
    * given.
    */
   public static void throwAmbiguousColumn(String columnName, SqlTable table) throws Exception {
      throw new Exception("Ambiguous column name \'" + columnName + "\' " + (
              table != null && table.getFullName() != null?" for \'" + table.getFullName() + "\'":""));
   }

   /**
    * Always throws, keeping the caught exception as the cause.
    */
   static void throwUnknownTable(String name, Exception e) throws Exception {
      throw new Exception("Unknown table \'" + name + "\'", e);
   }

   /**
    * Climbs from the node's parent to the root of its expression tree so the message can quote the
    * whole clause text.
    */
   private static void throwStarInClause(ColumnRef node) throws Exception {
      ExprNode operand = node == null?null:node.getParent();
      if(operand != null) {
         while(operand.getParent() != null) {
            operand = operand.getParent();
         }
      }

      throw new Exception("* cannot be put into clause " + operand.getText());
   }

   /**
    * Uses ".." as the name when no node is given, and quotes the root expression text only when
    * the node has a parent.
    */
   private static void throwUnknownColumn(ColumnRef node, Exception e) throws Exception {
      String name = node == null?"..":node.getName();
      ExprNode operand = node == null?null:node.getParent();
      if(operand != null) {
         while(operand.getParent() != null) {
            operand = operand.getParent();
         }

         throw new Exception("Unknown column name \'" + name + "\'" + "in " + operand.getText(), e);
      } else {
         throw new Exception("Unknown column name \'" + name + "\'", e);
      }
   }

   /**
    * An empty subExpression means the offending column is the clause item itself, so the message
    * names the column; otherwise it names the enclosing expression.
    */
   private static void throwNotInGroupBy(String expressionName, String subExpression, String owner) throws Exception {
      StringBuilder sb = new StringBuilder();
      if(subExpression.length() == 0) {
         sb.append("Column or expression \'").append(expressionName);
      } else {
         sb.append("Expression \'").append(subExpression);
      }

      sb.append("\' is invalid in the ").append(owner).append(" clause because it is not contained in either an aggregate function or the GROUP BY clause.");
      throw new Exception(sb.toString());
   }

   // Expands "*" and qualified references of the outer scope against the columns resolved in the inner scope.
   private void resolveStarReferences(QueryResolver.ColumnIndex prevNodes, QueryResolver.ColumnIndex nodes, int sortIndex) throws Exception {
      if(prevNodes != null) {
         // The outer index is copied into a list first, because the loop below removes from and
         // adds to prevNodes, and changing a TreeMap while iterating its values would fail.
         ArrayList wildNodes = new ArrayList();
         Iterator it = prevNodes.values().iterator();

         while(it.hasNext()) {
            ItemList3 group = (ItemList3)it.next();
            Iterator groupIt = group.getItems().iterator();

            while(groupIt.hasNext()) {
               ColumnRef node = (ColumnRef)groupIt.next();
               wildNodes.add(node);
            }
         }

         Iterator wildIt = wildNodes.iterator();

         while(wildIt.hasNext()) {
            ColumnRef wildNode = (ColumnRef)wildIt.next();
            String nodeName = wildNode.getName();
            String tableName = wildNode.getTable().getName();
            // An outer "*" is replaced by the first non-WHERE reference of each inner group,
            // numbered upward from the wildcard's count(); a group with more than one active
            // reference is ambiguous.
            if(nodeName.equals("*")) {
               int index = wildNode.count();
               Iterator childGroups = nodes.values().iterator();

               while(childGroups.hasNext()) {
                  ItemList3 childGroup = (ItemList3)childGroups.next();
                  if(childGroup.hasMultipleActive()) {
                     throwAmbiguousColumn(wildNode.getName(), wildNode.getTable());
                  }

                  prevNodes.removeColumn(wildNode);
                  Iterator childIt = childGroup.getItems().iterator();

                  while(childIt.hasNext()) {
                     ColumnRef child = (ColumnRef)childIt.next();
                     if(!child.isWhere()) {
                        prevNodes.addColumn(child.getLevel(), index++, child);
                        break;
                     }
                  }
               }
            } else {
               // A qualified outer reference looks up the same "table.column" key in the inner
               // index and merges in every non-WHERE inner reference found there.
               String key = tableName + "." + nodeName;
               if(nodes.containsKey(key)) {
                  ItemList3 childGroup = nodes.get(key);
                  if(childGroup.hasMultipleActive()) {
                     throwAmbiguousColumn(wildNode.getName(), wildNode.getTable());
                  }

                  Iterator childIt = childGroup.getItems().iterator();

                  while(childIt.hasNext()) {
                     ColumnRef child = (ColumnRef)childIt.next();
                     if(!child.isWhere()) {
                        wildNode.mergeFrom(child);
                     }
                  }
               }
            }
         }

         // Inner WHERE references are added to the outer index as well, with sortIndex -1, so
         // nextSortKey gives them the maximum sort key.
         Iterator groupIt = nodes.values().iterator();

         while(groupIt.hasNext()) {
            ItemList3 group = (ItemList3)groupIt.next();
            Iterator nodeIt = group.getItems().iterator();

            while(nodeIt.hasNext()) {
               ColumnRef node = (ColumnRef)nodeIt.next();
               if(node.isWhere()) {
                  prevNodes.addColumn(node.getLevel(), -1, node);
               }
            }
         }

      }
   }

   /**
    * The node must already have a table. It is registered at this resolver's level with sortIndex
    * -1, so its sort key comes from nextSortKey.
    */
   private void registerColumn(ColumnRef node) throws Exception {
      Assertions.assertTrue(node.getTable() != null);
      this.columnIndex.addColumn(this.getLevel(), -1, node);
   }

   /**
    * Binds an unqualified column to a table. An empty table list is an unknown-column error. A
    * single table, or a table-agnostic node, takes the first table. A "*" over several tables
    * registers one copy per underlying table and returns without registering the original: SELECT
    * * FROM a JOIN b yields copies bound to a and to b. Any other name falls back to the context's
    * current table and is ambiguous when there is none.
    */
   protected void resolveColumnTables(ColumnRef node, List<SqlTable> tables) throws Exception {
      Assertions.assertTrue(node != null);
      Assertions.assertTrue(node.isEvaluable() || !StringUtils2.isNullOrEmpty(node.getName()));
      if(node.getTable() == null) {
         String tableNode = node.getName();
         if(tables.size() == 0) {
            throwUnknownColumn(node, (Exception)null);
         }

         if(tables.size() <= 1 || node.isTableAgnostic()) {
            node.setTable(tables.get(0));
         } else if(tableNode.equalsIgnoreCase("*")) {
            Iterator tableIt = tables.iterator();

            while(tableIt.hasNext()) {
               SqlTable list = (SqlTable)tableIt.next();
               Iterator subTableIt = listTables(list).iterator();

               while(subTableIt.hasNext()) {
                  SqlTable t = (SqlTable)subTableIt.next();
                  ColumnRef refNode = node.copy();
                  refNode.setTable(t);
                  this.registerColumn(refNode);
               }
            }

            return;
         } else {
            SqlTable reference = this.getContext().getTable();
            if(reference == null) {
               throwAmbiguousColumn(tableNode, (SqlTable)null);
            }

            node.setTable(reference);
         }
      }

      this.registerColumn(node);
   }

   /**
    * Follows the join chain before adding the table itself, so for a JOIN b the list becomes [b,
    * a]. A nested join is descended into. A query-backed table is added as it is, without
    * descending.
    */
   private static void collectJoinedTables(List<SqlTable> target, SqlTable table) {
      if(table.hasJoin()) {
         collectJoinedTables(target, table.getJoin().getTable());
      }

      SqlTable nested = table.getNestedJoin();
      SqlQueryStatement query = table.getQuery();
      if(nested == null && query == null) {
         target.add(table);
      } else {
         if(nested != null) {
            table = nested;
         } else if(query != null) {
            target.add(table);
            return;
         }

         collectJoinedTables(target, table);
      }

   }

   /**
    * Expands a nested join into its member tables; otherwise the table stands for itself. The
    * pseudo tables of its cross-apply chain are then appended in chain order.
    */
   public static List<SqlTable> listTables(SqlTable table) {
      ArrayList nodeList = new ArrayList();
      if(table.getNestedJoin() != null) {
         collectJoinedTables(nodeList, table.getNestedJoin());
      } else {
         nodeList.add(table);
      }

      for(SqlCrossApply applyClause = table.getCrossApply(); applyClause != null; applyClause = applyClause.getCrossApply()) {
         nodeList.add(applyClause.getPseudoTable());
      }

      return nodeList;
   }

   /**
    * Builds the node for one column. Function calls are split by name: names that are neither
    * aggregate nor window names go to special node types or to the connection's function resolver,
    * and aggregate or window names become window or aggregate nodes. Non-function columns either
    * recurse into their wrapped expression or become general column nodes.
    */
   private ChannelAccess buildColumnExpr(SqlColumn column, ExprNode parent, boolean forCriteria, List<SqlTable> tables) throws Exception {
      Object node;
      if(column instanceof SqlFormulaColumn) {
         SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;
         // Set only when the call becomes a NamedValueHolder; its parameters are then built with
         // no parent instead of under the new node.
         boolean parameterContext = false;
         String extension = formulaColumn.getColumnName();
         if(extension != null) {
            extension = extension.toUpperCase();
         }

         // The name is upper-cased first, so every name test below ignores case; a null name is in
         // neither set and falls into this branch.
         if(!isAggregateName(extension) && !isWindowName(extension)) {
            if(StringUtils2.equalsIgnoreCase(extension, "_@@@UNPIVOT@@@_")) {
               node = new UnpivotExpr(formulaColumn, parent, tables);
            } else if(StringUtils2.equalsIgnoreCase(extension, "_@@@PIVOT@@@_")) {
               node = new PivotColumn(formulaColumn, parent, tables);
            } else if(StringUtils2.equalsIgnoreCase(extension, "DISTINCT")) {
               node = new DistinctExpr(formulaColumn, parent);
            } else if(StringUtils2.equalsIgnoreCase(extension, ValueListFunction.FUNCTION_NAME)) {
               node = new ValueListFunction(extension, parent, this.getContext());
            } else if(StringUtils2.equalsIgnoreCase(extension, CrossApplyTable.TABLE_VALUE_KEY)) {
               node = new CrossApplyTable(extension, parent, this.getContext());
            } else {
               // Other names are resolved through the connection's function resolver for this
               // resolver's function scope; the assertion requires a result.
               ExtendedDataConnection jdc = this.getContext().getConnection();
               IFunctionResolver resolver = jdc.getFunctionResolver(this.getFunctionScope());
               IFunction function = resolver.resolveFunction(formulaColumn);
               Assertions.assertTrue(function != null);
               boolean parameterContext1 = false;
               // For a server-side function, each parameter is built once only to collect the
               // table aliases it uses. One distinct alias makes the whole call a single
               // GeneralColumnExpr on that table. No alias with exactly one FROM table does the
               // same with that table.
               if(function != null && function.isServerSideFunction()) {
                  HashMap aliasTables = new HashMap();
                  Iterator paramIt = formulaColumn.getParameters().iterator();

                  while(paramIt.hasNext()) {
                     SqlExpression param = (SqlExpression)paramIt.next();
                     ChannelAccess paramNode = this.buildExpression(param, formulaColumn.getAlias(), (ExprNode)null, (SqlJoin)null, forCriteria, tables);
                     this.collectAliases(paramNode, aliasTables);
                  }

                  if(aliasTables.size() == 1) {
                     SqlTable table1 = null;
                     Iterator aliasIt = aliasTables.values().iterator();
                     if(aliasIt.hasNext()) {
                        table1 = (SqlTable)aliasIt.next();
                     }

                     return new GeneralColumnExpr(formulaColumn, parent, table1);
                  }

                  if(aliasTables.size() == 0 && tables.size() == 1) {
                     SqlTable s = tables.get(0);
                     return new GeneralColumnExpr(formulaColumn, parent, s);
                  }

                  // Otherwise a local function of the same name is looked up, and any lookup
                  // failure counts as not found. The call must fit its argument range: three
                  // arguments against a minimum of 1 and a maximum of 2 rejects the statement.
                  IFunction function1 = null;

                  try {
                     function1 = resolver.lookup(extension, 1, null);
                  } catch (Exception ignored) {
                     ;
                  }

                  int n = formulaColumn.getParameters().size();
                  if(function1 == null || function1.getMinArgs() > n || function1.getMaxArgs() < n) {
                     throw new Exception("Statement clause with server-side function is not supported: " + SqlBuilder.createBuilder().buildExpr(formulaColumn));
                  }

                  parameterContext1 = true;
               } else if(isStreamingFunction(extension)) {
                  formulaColumn = ((WindowFunction)WindowFunction.create(formulaColumn, parent)).getColumn();
               }

               // A call becomes an evaluable node when the server-side fallback chose a local
               // function, or when the parent is a value list, an aggregate, or part of WHERE,
               // HAVING, GROUP BY, ORDER BY or a window; any other call becomes a
               // NamedValueHolder.
               if(!parameterContext1) {
                  parameterContext1 = parent != null && (parent instanceof ValueListFunction || parent.isAggregate() || parent.isWhere() || parent.isHaving() || parent.isGroupBy() || parent.isOrderBy() || parent.isInWindowFunction());
               }

               if(parameterContext1) {
                  if(isStreamingFunction(extension)) {
                     node = WindowFunction.create(formulaColumn, parent);
                     formulaColumn = ((WindowFunction)node).getColumn();
                  } else {
                     // The formula is compiled by SqlFormulaBuilder and bound to the connection's
                     // evaluation context for later evaluation.
                     IFormula builtFormula = SqlFormulaBuilder.INSTANCE.build(formulaColumn);
                     FormulaEvaluationContext evalContext = jdc.getEvaluationContext();
                     node = new FormulaFunc(formulaColumn, builtFormula, extension, parent, evalContext);
                  }
               } else {
                  node = new NamedValueHolder(extension, parent);
                  parameterContext = true;
               }
            }
         } else {
            // Aggregate or window names: an aggregate nested directly inside another aggregate is
            // rejected.
            if(parent != null && parent.isAggregate()) {
               throw new Exception("Cannot perform an aggregate function on an expression containing an aggregate");
            }

            SqlOverClause n1 = formulaColumn.getOverClause();
            // With OVER, the name must be a window name, the parent must be absent or an ORDER BY
            // item outside GROUP BY, aggregates and HAVING, and no frame clause is allowed.
            if(n1 != null) {
               if(!isWindowName(extension)) {
                  throw new Exception("Window function \'" + extension + "\' is not supported.");
               }

               if(parent != null && (!parent.isOrderBy() || parent.isGroupBy() || parent.isAggregate() || parent.isHaving())) {
                  throw new Exception("Function with the OVER window is valid only in the SELECT list or in the ORDER BY clause.");
               }

               if(n1.getFrameClause() != null) {
                  throw new Exception("Frame in the OVER window is not supported.");
               }

               node = new WindowAggregateColumn(formulaColumn, parent);
            } else {
               // Without OVER, names that are only window names, such as the rank-style names, are
               // rejected; names in both sets, such as SUM, become plain aggregates. The pivot
               // aggregation marker prefix selects PivotAggregationColumn.
               if(isWindowName(extension) && !isAggregateName(extension)) {
                  throw new Exception("Window function \'" + extension + "\' requires OVER clause.");
               }

               node = extension.startsWith("_@@@PIVOT_AGGREGATION@@@_")?new PivotAggregationColumn(formulaColumn, parent):new AggregateFormulaColumn(formulaColumn, parent);
            }
         }

         SqlExpression exp;
         ChannelAccess param;
         // Each parameter is built first and then attached with replaceChild and a null old child,
         // which is how children are added throughout this class; a NamedValueHolder call builds
         // them without a parent.
         for(Iterator paramIt = formulaColumn.getParameters().iterator(); paramIt.hasNext(); ((ExprNode)node).replaceChild((ColumnRef)null, param)) {
            exp = (SqlExpression)paramIt.next();
            param = this.buildExpression(exp, formulaColumn.getAlias(), parameterContext?null:(ExprNode)node, (SqlJoin)null, forCriteria, tables);
         }

         // The OVER clause is resolved after the arguments, so its partition and ordering contexts
         // are attached to the window node after them.
         if(formulaColumn.getOverClause() != null && node instanceof WindowAggregateColumn) {
            this.resolveOverClause(formulaColumn.getOverClause(), (WindowAggregateColumn)node, tables);
         }

         return (ChannelAccess)node;
      } else {
         // A column that wraps another expression is built from that expression under the column's
         // alias. Only general columns are accepted beyond that, and a wildcard on a table whose
         // alias starts with a particular fixed prefix becomes a WildcardExpr at ordinal 0.
         SqlExpression expr = column.getExpr();
         if(expr != null && expr != column) {
            return this.buildExpression(expr, column.getAlias(), parent, (SqlJoin)null, forCriteria, tables);
         } else if(!(column instanceof SqlGeneralColumn)) {
            throw new Exception("Not supported clause: " + column.getColumnName());
         } else if(column instanceof SqlWildcardColumn && column.getTable() != null && column.getTable().getAlias() != null && column.getTable().getAlias().startsWith("mq1234567890")) {
        	 return new QueryResolver.WildcardExpr(0, column.getColumnName(), column.getTable());
         } else {
        	 return new GeneralColumnExpr(column, parent, column.getTable());
         }
      }
   }

   /**
    * Normalizes a window's PARTITION BY and ORDER BY and resolves them as a grouping attached to
    * the window node; the ordering collection of the clause itself is changed in place.
    */
   private void resolveOverClause(SqlOverClause overClause, WindowAggregateColumn node, List<SqlTable> tables) throws Exception {
       SqlCollection partitionBy = overClause.getPartitionClause();
       SqlCollection orderBy = overClause.getOrderClause();
       // An ascending ORDER BY that repeats the PARTITION BY columns adds nothing
       if(!node.requiresOrder() && orderBy != null && orderBy.size() > 0 && partitionBy != null && partitionBy.size() == orderBy.size()) {
          boolean areEqual = true;

          for(int i = 0; i < orderBy.size(); ++i) {
             SqlOrderSpec spec = (SqlOrderSpec)orderBy.get(i);
             if(spec.getOrder() != SortOrder.Asc) {
                areEqual = false;
                break;
             }

             SqlExpression list = (SqlExpression)partitionBy.get(i);
             SqlExpression item = spec.getExpr();
             if(!(list instanceof SqlColumn) || !(item instanceof SqlColumn)) {
                areEqual = false;
                break;
             }

             SqlColumn listColumn = (SqlColumn)list;
             SqlColumn itemColumn = (SqlColumn)item;
             if(!StringUtils2.equalsIgnoreCase(listColumn.getColumnName(), itemColumn.getColumnName())) {
                areEqual = false;
                break;
             }

             if(!StringUtils2.equalsIgnoreCase(listColumn.getTableName(), itemColumn.getTableName())) {
                areEqual = false;
                break;
             }
          }

          if(areEqual) {
             orderBy = null;
          }
       }

       // Otherwise the partition columns are put ascending in front of the ordering. Inserting
       // from the last one at index 0 keeps their order: PARTITION BY a, b ORDER BY c becomes
       // ORDER BY a, b, c.
       if(orderBy != null && orderBy.size() > 0 && partitionBy != null) {
          for(int i = partitionBy.size() - 1; i >= 0; --i) {
             SqlExpression partitionExpr = (SqlExpression)partitionBy.get(i);
             orderBy.add(0, new SqlOrderSpec(partitionExpr, SortOrder.Asc, true, true));
          }
       }

       // Passing true as the incoming flag makes resolveSortAndGroup return true whenever the
       // window has any partition or ordering, and false for an empty OVER(). The result
       // overwrites sortRequired, and resolveOrderAndGroup later carries it forward.
       this.sortRequired = this.resolveSortAndGroup(partitionBy, orderBy, tables, (SqlCollection)null, node, true);
   }

   /**
    * Walks the tree depth-first and records the table of every column reference under its
    * upper-cased alias, so repeated references to one alias count once; the constant marker alias
    * is skipped so literals do not count as a table.
    */
   private void collectAliases(ExprNode n, HashMap<String, SqlTable> list) throws Exception {
      if(n.getChildren() != null) {
         Iterator reference = n.getChildren().iterator();

         while(reference.hasNext()) {
            ExprNode node = (ExprNode)reference.next();
            this.collectAliases(node, list);
         }
      }

      if(n instanceof ColumnRef) {
         ColumnRef queryNode = (ColumnRef)n;
         SqlTable table = queryNode.getTable();
         if(table != null) {
            String alias = table.getAlias();
            if(alias != null && !alias.equalsIgnoreCase(SqlColumnNode.constantMarker)) {
               list.put(alias.toUpperCase(), table);
            }
         }
      }

   }

   /**
    * Maps condition kinds to nodes: SqlCondition becomes LogicalCondition, SqlCriteria becomes
    * CriteriaPredicate, NOT becomes NotNode, and EXISTS becomes a DerivedTable carrying the outer
    * columns its sub-query uses. Only the top node and a NOT operand receive the join; the sides
    * of conditions and criteria are built with no join.
    */
   private ChannelAccess buildConditionExpr(SqlConditionNode column, String columnAlias, ExprNode parent, SqlJoin join, boolean forCriteria, List<SqlTable> tables) throws Exception {
      if(column instanceof SqlCondition) {
         LogicalCondition condition = new LogicalCondition((SqlCondition)column, parent, join, forCriteria);
         condition.setLeft(this.buildExpression(((SqlCondition)column).getLeft(), (String)null, condition, (SqlJoin)null, forCriteria, tables));
         condition.setRight(this.buildExpression(((SqlCondition)column).getRight(), (String)null, condition, (SqlJoin)null, forCriteria, tables));
         return condition;
      } else if(column instanceof SqlCriteria) {
         CriteriaPredicate criteria = new CriteriaPredicate((SqlCriteria)column, parent, join, forCriteria);
         SqlExpression left = ((SqlCriteria)column).getLeft();
         SqlExpression right = ((SqlCriteria)column).getRight();
         // A criterion with one side missing gets a boolean true literal for that side; when both
         // are missing, buildExpression later turns each null into a SQL NULL value.
         if(left == null && right != null) {
            left = new SqlValueExpression(SqlValueType.BOOLEAN, "true");
         }

         if(right == null && left != null) {
            right = new SqlValueExpression(SqlValueType.BOOLEAN, "true");
         }

         ChannelAccess leftNode = this.buildExpression(left, (String)null, criteria, (SqlJoin)null, forCriteria, tables);
         ChannelAccess rightNode = this.buildExpression(right, (String)null, criteria, (SqlJoin)null, forCriteria, tables);
         criteria.setLeft(leftNode);
         criteria.setRight(rightNode);
         return criteria;
      } else if(column instanceof SqlConditionNot) {
         NotNode notNode = new NotNode((SqlConditionNot)column, parent, join, forCriteria);
         notNode.replaceChild((ColumnRef)null, this.buildExpression(((SqlConditionNot)column).getCondition(), (String)null, notNode, join, forCriteria, tables));
         return notNode;
      } else if(column instanceof SqlConditionExists) {
         SqlQueryStatement subQuery = ((SqlConditionExists)column).getSubQuery();
         List subQueryColumns = this.buildSubQueryColumns(subQuery, tables);
         SqlSubQueryExpression subQueryExpr = new SqlSubQueryExpression(subQuery);
         return new DerivedTable(subQueryColumns, subQueryExpr, columnAlias, parent, forCriteria, this.context, this.getContext());
      } else {
         throw new Exception("Expression is not supported by condition clause: " + column.toString());
      }
   }

   // Collects the outer-scope columns that the sub-query refers to.
   private List<Column> buildSubQueryColumns(SqlQueryStatement subQuery, List<SqlTable> tables) throws Exception {
      // The sub-query gets its own resolver with no parent and a DefaultResultHandler, which is
      // then asked for the columns that belong to each outer table.
      QueryResolver subResolver = new QueryResolver(this.getContext(), this.context, subQuery, (BaseResolver)null);
      ResultHandler subHandler = new DefaultResultHandler(this.getContext());
      subResolver.setResultHandler(subHandler);
      // Lower-cased aliases of the tables in the sub-query's FROM join chain, used to spot outer
      // tables that the sub-query redeclares.
      Hashtable tableNames = new Hashtable();

      SqlJoin join;
      for(SqlTable subTables = subQuery.getTable(); subTables != null; subTables = join == null?null:join.getTable()) {
         if(!StringUtils2.isNullOrEmpty(subTables.getAlias())) {
            tableNames.put(subTables.getAlias().toLowerCase(), subTables);
         }

         join = subTables.getJoin();
      }

      ArrayList result = new ArrayList();
      Iterator tableIt = tables.iterator();

      while(tableIt.hasNext()) {
         SqlTable col = (SqlTable)tableIt.next();
         String alias = col.getAlias();
         if(!StringUtils2.isNullOrEmpty(alias)) {
            alias = alias.toLowerCase();
         }

         // An outer table whose alias and name both match a sub-query table is skipped, because
         // the sub-query's own table shadows it; an outer "orders o" against an inner "orders o"
         // contributes no columns.
         if(alias != null && tableNames.containsKey(alias)) {
            SqlTable subTable = (SqlTable)tableNames.get(alias);
            if(StringUtils2.equalsIgnoreCase(col.getName(), subTable.getName())) {
               continue;
            }
         }

         // Each column the handler finds for the outer alias is wrapped in a Column and returned
         // as an outer reference.
         Iterator columnIt = subHandler.findColumns(col.getAlias()).iterator();

         while(columnIt.hasNext()) {
            ColumnRef node = (ColumnRef)columnIt.next();
            result.add(new Column(node));
         }
      }

      return result;
   }

   /**
    * Central dispatcher from SQL expressions to nodes; a null expression is treated as a SQL NULL
    * value, and a literal is carried as a string value.
    */
   private ChannelAccess buildExpression(SqlExpression expr, String columnAlias, ExprNode parent, SqlJoin join, boolean forCriteria, List<SqlTable> tables) throws Exception {
      if(expr == null) {
         expr = new SqlValueExpression(SqlValue.getNullValueInstance());
      }

      if(expr instanceof SqlColumn) {
         return this.buildColumnExpr((SqlColumn)expr, parent, forCriteria, tables);
      } else if(expr instanceof SqlConditionNode) {
         return this.buildConditionExpr((SqlConditionNode)expr, columnAlias, parent, join, forCriteria, tables);
      } else if(expr instanceof SqlLiteralExpression) {
         SqlValueExpression literalValue = new SqlValueExpression(SqlValueType.STRING, ((SqlLiteralExpression)expr).getLiteralValue());
         return new AliasedSqlExpression(literalValue, parent, columnAlias);
      } else if(expr instanceof SqlValueExpression) {
         return new AliasedSqlExpression((SqlValueExpression)expr, parent, columnAlias);
      } else if(expr instanceof SqlOperationExpression) {
         return this.buildOperationExpr((SqlOperationExpression)expr, parent, forCriteria, tables);
      } else {
         if(expr instanceof SqlSubQueryExpression) {
            SqlSubQueryExpression subQueryExpr = (SqlSubQueryExpression)expr;
            SqlQueryStatement subQuery = subQueryExpr.getQuery();
            if(subQuery instanceof SqlSelectStatement || subQuery instanceof SqlSelectUnionStatement) {
               boolean isSubQuery = false;
               // Under a sub-query criterion such as IN (SELECT ...), a one-column sub-query
               // becomes InSubQueryCursor and a wider one a ColumnCountSubQuery told its column
               // count.
               if(parent != null && parent instanceof CriteriaPredicate && ((CriteriaPredicate)parent).isSubQuery()) {
                  isSubQuery = true;
               }

               int cols;
               if(isSubQuery) {
                  cols = subQuery.getColumns().size();
                  return (ChannelAccess)(cols == 1?new InSubQueryCursor(subQueryExpr, columnAlias, parent, forCriteria, this.context, this.getContext()):new ColumnCountSubQuery(subQueryExpr, columnAlias, parent, forCriteria, this.context, this.getContext(), cols));
               }

               // A sub-query that uses outer columns becomes ScalarSubQuery3 with those columns;
               // one that uses none becomes ScalarSubQuery2. Sub-query statements of any other
               // kind fall through to the list check and then fail.
               List cols1 = this.buildSubQueryColumns(subQuery, tables);
               if(cols1 != null && cols1.size() != 0) {
                  boolean hasParent = parent != null;
                  return new ScalarSubQuery3(hasParent, cols1, (SqlSubQueryExpression)expr, columnAlias, parent, forCriteria, this.context, this.getContext());
               }

               return new ScalarSubQuery2((SqlSubQueryExpression)expr, columnAlias, parent, forCriteria, this.context, this.getContext());
            }
         }

         if(expr instanceof SqlExpressionList) {
            return this.buildExpressionList((SqlExpressionList)expr, columnAlias, parent, join, forCriteria, tables);
         } else {
            throw new Exception("Expression is not supported: " + expr.toString());
         }
      }
   }

   /**
    * Builds each element with the list node as its parent and appends it, keeping element order;
    * alias, join and criteria flag pass down unchanged.
    */
   private ChannelAccess buildExpressionList(SqlExpressionList column, String columnAlias, ExprNode parent, SqlJoin join, boolean forCriteria, List<SqlTable> tables) throws Exception {
      SqlExpression[] nodes = column.getExprList();
      InSubqueryList list = new InSubqueryList(parent);
      SqlExpression[] expressions = nodes;
      int count = nodes.length;

      for(int i = 0; i < count; ++i) {
         SqlExpression node = expressions[i];
         ChannelAccess item = this.buildExpression(node, columnAlias, list, join, forCriteria, tables);
         list.replaceChild((ColumnRef)null, item);
      }

      return list;
   }

   /**
    * A binary operation is rewritten as a call named EXPR whose first parameter is the operator
    * text, followed by the left and right operands, so a + 1 goes through the function-resolver
    * path in buildColumnExpr.
    */
   private ChannelAccess buildOperationExpr(SqlOperationExpression column, ExprNode parent, boolean forCriteria, List<SqlTable> tables) throws Exception {
      SqlCollection nodes = new SqlCollection();
      nodes.add(new SqlValueExpression(SqlValueType.STRING, column.getOperatorAsString()));
      nodes.add(column.getLeft());
      nodes.add(column.getRight());
      SqlFormulaColumn func = new SqlFormulaColumn("EXPR", nodes);
      return this.buildColumnExpr(func, parent, forCriteria, tables);
   }

   // Collects the column nodes below root; ORDER BY positions and select-list aliases are replaced by the selected expressions.
   protected ArrayList<ColumnRef> resolveOrdinalColumns(ExprNode root, SqlCollection<SqlColumn> columns, SqlJoin join, boolean allowEmptyJoin, List<SqlTable> tables) throws Exception {
      // Leaves are collected depth-first, children before the node itself; a DerivedTable is never
      // returned as a leaf.
      ArrayList retList = new ArrayList();
      if(root == null) {
         return retList;
      } else {
         List children = root.getChildren();
         if(children != null) {
            ChannelAccess[] target = (ChannelAccess[])children.toArray(new ChannelAccess[children.size()]);
            ChannelAccess[] childArray = target;
            int count = target.length;

            for(int i = 0; i < count; ++i) {
               ChannelAccess exp = childArray[i];
               retList.addAll(this.resolveOrdinalColumns(exp, columns, join, allowEmptyJoin, tables));
            }
         }

         if(root instanceof ColumnRef && !(root instanceof DerivedTable)) {
            ColumnRef columnNode = (ColumnRef)root;
            int ndx = -1;
            // A number literal that sits directly under the ORDER BY root is a 1-based select-list
            // position. With three select columns, ORDER BY 2 gives index 1, the second column; 0
            // or 4 is out of range. A negative number stays below zero and is instead matched by
            // alias.
            if(columns != null && columnNode.isOrderBy() && columnNode.isEvaluable()) {
               ExprNode parent = columnNode.getParent();
               if(parent != null && parent.getParent() == null) {
                  SqlExpression expression = columnNode.getExpression();
                  if(expression != null && expression.isEvaluatable()) {
                     SqlValue value = expression.evaluate();
                     if(value != null && value.getValueType() == SqlValueType.NUMBER) {
                        ndx = value.getValueAsInt(-1);
                     }
                  }
               }

               if(ndx >= 0) {
                  if(ndx == 0 || ndx > columns.size()) {
                     throw new Exception("The ORDER BY position number " + ndx + " is out of range of the number of items in the select list.");
                  }

                  --ndx;
               }
            }

            // Other ORDER BY, GROUP BY and HAVING references are matched against select-list
            // aliases.
            if(ndx < 0 && (columnNode.isOrderBy() || columnNode.isGroupBy() || columnNode.isHaving())) {
               ndx = this.findOrdinalOf(columnNode, columns);
            }

            // The selected expression is rebuilt under the same parent and takes the reference's
            // place. Recursion into it passes no columns, so an alias cannot be substituted again,
            // as SELECT a AS a ... ORDER BY a would otherwise loop. The replaced reference is not
            // returned.
            if(ndx >= 0) {
               SqlColumn selected = columns.get(ndx);
               ExprNode parent = root.getParent();
               ChannelAccess resolved = this.buildExpression(selected, selected.getAlias(), parent, join, allowEmptyJoin, tables);
               if(parent != null) {
                  parent.replaceChild(columnNode, resolved);
               }

               return this.resolveOrdinalColumns(resolved, (SqlCollection)null, join, allowEmptyJoin, tables);
            }

            retList.add(columnNode);
         }

         return retList;
      }
   }

   private SqlTable resolveTable(SqlStatement statement, SqlTable table) {
      return this.resolveTableJoins(statement, table);
   }

   /**
    * The current sortRequired is passed in, so a sort already demanded by a window during
    * select-list resolution is not lost when the result overwrites it.
    */
   private void resolveOrderAndGroup(SqlStatement statement, ArrayList<SqlTable> nodes) throws Exception {
      this.sortRequired = this.resolveSortAndGroup(this.groupByOf(statement), this.orderByOf(statement), nodes, this.columnsOf(statement), (WindowAggregateColumn)null, this.sortRequired);
   }

   private SqlCollection<SqlExpression> groupByOf(SqlStatement statement) throws Exception {
      return this.selectGroupBy(statement);
   }

   private SqlCollection<SqlOrderSpec> orderByOf(SqlStatement statement) throws Exception {
      return this.selectOrderBy(statement);
   }

   private SqlCollection<SqlColumn> columnsOf(SqlStatement statement) throws Exception {
      return this.selectColumns(statement);
   }

   private void resolveHavingPass(SqlStatement statement, ArrayList<SqlTable> tables) throws Exception {
      this.resolveHaving(statement, tables);
   }

   private void applyPagingTo(SqlStatement statement, ResultHandler context) throws Exception {
      this.applyPaging(statement, context);
   }

   /**
    * An empty table list skips join resolution, because resolveJoinTables asserts exactly one
    * starting table.
    */
   private void resolveJoins(ArrayList<SqlTable> tables) throws Exception {
      if(tables.size() > 0) {
         this.resolveJoinTables(tables);
      }

   }

   private void resolveSubQueries(ResultHandler actionList, ArrayList<SqlTable> tables) throws Exception {
      this.resolveNestedQueries(actionList, tables);
   }

   /**
    * The nested join predicates, possibly null, are handed to the handler through setOrderBy.
    */
   private void attachNestedJoins(ResultHandler actionList, ArrayList<SqlTable> tables) throws Exception {
      actionList.setOrderBy(this.resolveNestedJoins(tables, (List)null));
   }

   private void resolveSelectColumns(SqlStatement statement, ArrayList<SqlTable> tables) throws Exception {
      this.resolveColumns(statement.getColumns(), tables);
   }

   /**
    * Finds the select column whose alias equals the reference's column name, ignoring case. When
    * the reference is qualified and the column's table has an alias, a matching alias returns at
    * once and a different alias skips the column. Any other second match is ambiguous: SELECT x AS
    * n, y AS n ... ORDER BY n throws. Returns -1 when nothing matches or no columns are given.
    */
   private int findOrdinalOf(ColumnRef node, SqlCollection<SqlColumn> columns) throws Exception {
      if(columns == null) {
         return -1;
      } else {
         String columnName = node.getColumnName();
         SqlTable table = node.getTable();
         String tableName = table == null?null:table.getAlias();
         int targetIndex = -1;
         int currentIndex = -1;
         Iterator columnIt = columns.iterator();

         while(columnIt.hasNext()) {
            SqlColumn col = (SqlColumn)columnIt.next();
            ++currentIndex;
            if(columnName != null && StringUtils2.equalsIgnoreCase(columnName, col.getAlias())) {
               if(tableName != null) {
                  SqlTable colTable = col.getTable();
                  if(colTable != null) {
                     String colAlias = colTable.getAlias();
                     if(!StringUtils2.isNullOrEmpty(colAlias)) {
                        if(StringUtils2.equalsIgnoreCase(colAlias, tableName)) {
                           return currentIndex;
                        }
                        continue;
                     }
                  }
               }

               if(targetIndex >= 0) {
                  throwAmbiguousColumn(columnName, table);
               }

               targetIndex = currentIndex;
            }
         }

         return targetIndex;
      }
   }

   // Returns whether a separate sort is still needed after GROUP BY and ORDER BY have been resolved.
   private boolean resolveSortAndGroup(SqlCollection<SqlExpression> groupBy, SqlCollection<SqlOrderSpec> orderBy, List<SqlTable> defaultTables, SqlCollection<SqlColumn> columns, WindowAggregateColumn group, boolean sortRequired) throws Exception {
      // With neither grouping nor ordering the result is false, whatever flag came in.
      if((groupBy == null || groupBy.size() == 0) && (orderBy == null || orderBy.size() == 0)) {
         return false;
      } else {
         Object orderList = null;
         OrderingContext orderContext = null;
         // Starts from the incoming flag, so a caller can force the result to true whenever there
         // is any grouping or ordering.
         boolean aggregateFound = sortRequired;
         if(orderBy != null && orderBy.size() > 0) {
            // Maps each built ORDER BY node to its spec, so the sort direction can be found from
            // the node later.
            Hashtable orderByContext = new Hashtable();
            orderContext = new OrderingContext((SqlCollection)null, orderBy, group);
            orderContext.setSpecMap(orderByContext);
            Iterator specIt = orderBy.iterator();

            ChannelAccess target;
            while(specIt.hasNext()) {
               SqlOrderSpec spec = (SqlOrderSpec)specIt.next();
               target = this.buildExpression(spec.getExpr(), (String)null, orderContext, (SqlJoin)null, false, defaultTables);
               orderContext.replaceChild((ColumnRef)null, target);
               orderByContext.put(target, spec);
            }

            // The first pass substitutes positions and aliases and binds the remaining columns to
            // tables; the second pass, with no columns, only collects the leaves of the
            // substituted tree to look for aggregates or window references, either of which
            // demands a separate sort.
            Iterator nodeIt = this.resolveOrdinalColumns(orderContext, columns, (SqlJoin)null, false, defaultTables).iterator();

            ColumnRef node;
            while(nodeIt.hasNext()) {
               node = (ColumnRef)nodeIt.next();
               this.resolveColumnTables(node, defaultTables);
            }

            orderList = this.resolveOrdinalColumns(orderContext, (SqlCollection)null, (SqlJoin)null, false, defaultTables);
            nodeIt = ((ArrayList)orderList).iterator();

            while(nodeIt.hasNext()) {
               node = (ColumnRef)nodeIt.next();
               if(node.isAggregate() || node.isInWindowFunction()) {
                  aggregateFound = true;
                  break;
               }
            }
         }

         ArrayList groupList = null;
         OrderingContext groupContext = null;
         if(groupBy != null && groupBy.size() > 0) {
            // The grouping context receives the ORDER BY only when no separate sort has been
            // decided on yet.
            groupContext = new OrderingContext(groupBy, aggregateFound?null:orderBy, group);
            Iterator exprIt = groupBy.iterator();

            while(exprIt.hasNext()) {
               SqlExpression groupExpr = (SqlExpression)exprIt.next();
               groupContext.replaceChild((ColumnRef)null, this.buildExpression(groupExpr, (String)null, groupContext, (SqlJoin)null, false, defaultTables));
            }

            Iterator nodeIt = this.resolveOrdinalColumns(groupContext, columns, (SqlJoin)null, false, defaultTables).iterator();

            while(nodeIt.hasNext()) {
               ColumnRef node = (ColumnRef)nodeIt.next();
               this.resolveColumnTables(node, defaultTables);
            }

            groupList = this.resolveOrdinalColumns(groupContext, (SqlCollection)null, (SqlJoin)null, false, defaultTables);
         }

         // An ORDER BY fully covered by the GROUP BY needs no separate sort
         if(group == null && !aggregateFound && orderList != null && groupList != null) {
            // ORDER BY items are checked from the last one back; each must be equivalent to some
            // GROUP BY item. A match is recorded as an ordered group item, its column references
            // leave the index and the item leaves the ordering. The first unmatched item forces a
            // sort: GROUP BY a, b ORDER BY b returns false, and GROUP BY a ORDER BY c returns
            // true.
            List orderItems = orderContext.getChildren();
            List groupItems = groupContext.getChildren();

            for(int i = orderItems.size() - 1; i >= 0; --i) {
               boolean matched = false;
               ChannelAccess orderItem = (ChannelAccess)orderItems.get(i);

               for(int j = 0; j < groupItems.size(); ++j) {
                  ChannelAccess groupItem = (ChannelAccess)groupItems.get(j);
                  if(orderItem.isEquivalent(groupItem, this.getContext())) {
                     groupContext.addOrderedItem(groupItem);
                     Iterator nodeIt = this.resolveOrdinalColumns(orderItem, (SqlCollection)null, (SqlJoin)null, false, defaultTables).iterator();

                     while(nodeIt.hasNext()) {
                        ColumnRef n = (ColumnRef)nodeIt.next();
                        this.columnIndex.removeColumn(n);
                     }

                     orderContext.removeItem(orderItem);
                     matched = true;
                     break;
                  }
               }

               if(!matched) {
                  aggregateFound = true;
                  break;
               }
            }
         }

         // For a window, the grouping and ordering contexts become children of the window node
         // instead of standing alone.
         if(group != null) {
            if(groupContext != null) {
               group.replaceChild((ColumnRef)null, groupContext);
            }

            if(orderContext != null) {
               group.replaceChild((ColumnRef)null, orderContext);
            }
         }

         return aggregateFound;
      }
   }

   /**
    * Accepts digits only: "12" gives 12, while "-1" or "1a" give -1; a run of digits too long for
    * an int makes Integer.parseInt throw.
    */
   private int parseOrdinal(String ordinal) throws Exception {
      return ordinal != null && ordinal.matches("[0-9]+")?Integer.parseInt(ordinal):-1;
   }

   /**
    * A null condition does nothing. Otherwise the condition is built, positions and aliases are
    * substituted when result columns are given, as HAVING does, and every remaining column is
    * bound to a table.
    */
   private void resolveConditionColumns(SqlConditionNode condition, ArrayList<SqlTable> tables, SqlJoin join, boolean forCriteria, SqlCollection<SqlColumn> resultColumns) throws Exception{
      if(condition != null) {
         ArrayList list = this.resolveOrdinalColumns(this.buildExpression((SqlExpression)condition, (String)null, (ExprNode)null, join, forCriteria, tables), resultColumns, join, forCriteria, tables);
         Iterator nodeIt = list.iterator();

         while(nodeIt.hasNext()) {
            ColumnRef node = (ColumnRef)nodeIt.next();
            this.resolveColumnTables(node, tables);
         }
      }

   }

   /**
    * Checks every grouped reference. A "*" is rejected in WHERE and GROUP BY and inside any
    * top-level aggregate other than COUNT, and an aggregate inside GROUP BY is rejected. ORDER BY
    * items are checked only when the query aggregates or groups, while non-aggregate HAVING
    * references are always checked. With GROUP BY a, ORDER BY b fails naming b.
    */
   private static void validateGroupBy(TreeMap<String, ItemContainer> groups, ExecutionContext context) throws Exception {
      boolean aggregateFound = false;
      HashSet groupByItems = new HashSet();
      HashSet orderByItems = new HashSet();
      HashSet havingItems = new HashSet();
      Iterator groupIt = groups.values().iterator();

      while(groupIt.hasNext()) {
         ItemContainer container = (ItemContainer)groupIt.next();
         Iterator nodeIt = container.getItems().iterator();

         while(nodeIt.hasNext()) {
            ColumnRef n = (ColumnRef)nodeIt.next();
            if(n.isAggregate()) {
               aggregateFound = true;
            }

            if(StringUtils2.equalsIgnoreCase(n.getName(), "*")) {
               if(n.isWhere() || n.isGroupBy()) {
                  throwStarInClause(n);
               }

               if(n.isAggregate()) {
                  ExprNode lastOperand;
                  // Climbs to the root of the expression; SUM(*) fails here because its root
                  // aggregate is not COUNT.
                  for(lastOperand = n; lastOperand.getParent() != null; lastOperand = lastOperand.getParent()) {
                     ;
                  }

                  if(lastOperand.isAggregate() && !((AggregateRef)lastOperand).isCount()) {
                     throwStarInClause(n);
                  }
               }
            }

            if(n.isGroupBy()) {
               if(n.isAggregate()) {
                  throw new Exception("Cannot use an aggregate in GROUP BY clause");
               }

               if(!n.isInWindowFunction()) {
                  addGroupByItem(n, groupByItems);
               }
            } else if(n.isOrderBy()) {
               if(!n.isInWindowFunction()) {
                  addGroupByItem(n, orderByItems);
               }
            } else if(!n.isAggregate() && !n.isEvaluable() && n.isHaving()) {
               addGroupByItem(n, havingItems);
            }
         }
      }

      if(aggregateFound || groupByItems.size() > 0) {
         validateClauseExpressions(orderByItems, groupByItems, "ORDER BY", context);
      }

      validateClauseExpressions(havingItems, groupByItems, "HAVING", context);
   }

   // Adds the topmost expression below the clause root that contains the node.
   private static void addGroupByItem(ColumnRef n, HashSet<ChannelAccess> columnRefs) {
      ExprNode columnRef = n;
      // Climbs while the current node has a parent, stopping at the direct child of the clause
      // root; for a reference a in ORDER BY a + 1, the a + 1 node is recorded.
      for(ExprNode current = columnRef; current instanceof ChannelAccess && current.getParent() != null; current = current.getParent()) {
         columnRef = (ChannelAccess)current;
      }

      ((HashSet)columnRefs).add(columnRef);
   }

   /**
    * Each item that is neither an aggregate nor inside a window must be covered by the other set;
    * the message names the offending column and, when that column is only part of the item, the
    * item as well.
    */
   private static void validateClauseExpressions(HashSet<ChannelAccess> groupByItems, HashSet<ChannelAccess> otherItems, String clauseText, ExecutionContext context) throws Exception {
      Iterator itemIt = groupByItems.iterator();

      while(itemIt.hasNext()) {
         ChannelAccess ca = (ChannelAccess)itemIt.next();
         if(!ca.isAggregate() && !ca.isInWindowFunction()) {
            ExprNode result = findUngroupedColumn(ca, otherItems, context);
            if(result != null) {
               throwNotInGroupBy(result.getText(), ca == result?"":ca.getText(), clauseText);
            }
         }
      }

   }

   /**
    * Returns null when the node matches an item in the set or sits directly under a scalar
    * sub-query. Otherwise it searches the children, skipping evaluable and aggregate ones, and a
    * leaf with no match is returned. With GROUP BY a, a + b is not itself matched and a is
    * covered, so b is returned. A node with an empty child list returns null.
    */
   static ExprNode findUngroupedColumn(ExprNode ca, HashSet<ChannelAccess> columnRefs, ExecutionContext context) throws Exception {
      Iterator refIt = columnRefs.iterator();

      while(refIt.hasNext()) {
         ExprNode cr = (ExprNode)refIt.next();
         if(ca.isEquivalent(cr, context)) {
            return null;
         }
      }

      if(ca.getParent() != null && ca.getParent() instanceof ScalarSubQuery) {
         return null;
      } else {
         List children = ca.getChildren();
         if(children != null) {
            Iterator childIt = children.iterator();

            while(childIt.hasNext()) {
               ExprNode child = (ExprNode)childIt.next();
               if(child.isEvaluable() || child.isAggregate()) {
                  continue;
               }

               ExprNode found = findUngroupedColumn(child, columnRefs, context);
               if(found != null) {
                  return found;
               }
            }

            return null;
         } else {
            return ca;
         }
      }
   }

   /**
    * The index caches its regrouped map, so the second call in applyContext returns the same map.
    */
   private TreeMap<String, ItemContainer> groupedColumns() throws Exception {
      return this.columnIndex.buildIndex();
   }

   @Override
   protected ArrayList<SqlTable> resolveFromTables(ResultHandler actionList, SqlStatement statement) throws Exception {
      ArrayList tables = super.resolveFromTables(actionList, statement);
      this.resolveJoins(tables);
      this.resolveSelectColumns(statement, tables);
      this.resolveConditionColumns(statement.getCriteria(), tables, (SqlJoin)null, false, (SqlCollection)null);
      this.resolveOrderAndGroup(statement, tables);
      this.resolveHavingPass(statement, tables);
      this.applyPagingTo(statement, actionList);
      this.resolveSubQueries(actionList, tables);
      this.attachNestedJoins(actionList, tables);
      return tables;
   }

   @Override
   protected void resetIndex(List<PlanStep<ExecutionContext>> list) {
      // The base index is reset and this scope's column registrations are dropped together.
      super.resetIndex(list);
      this.columnIndex.clear();
   }

   @Override
   protected void applyContext(int upperIndex, ResultHandler handler) throws Exception {
      this.resolveStarReferences(this.getParentResolver() == null?null:((QueryResolver)this.getParentResolver()).columnIndex, this.columnIndex, upperIndex);
      validateGroupBy(this.groupedColumns(), this.getContext());
      handler.setColumnMap(this.groupedColumns(), this.sortRequired);
   }

   @Override
   protected SqlTable findTableFor(SqlStatement statement) {
      SqlTable table = super.findTableFor(statement);
      return this.resolveTable(statement, table);
   }

   /**
    * Each select column is built at top level under its own alias. Its leaves are collected
    * without alias substitution, and each is bound to a table and registered.
    */
   protected void resolveColumns(SqlCollection<SqlColumn> list, ArrayList<SqlTable> defaultTables) throws Exception {
      Iterator columnIt = list.iterator();

      while(columnIt.hasNext()) {
         SqlColumn column = (SqlColumn)columnIt.next();
         ChannelAccess node = this.buildExpression(column, column.getAlias(), (ExprNode)null, (SqlJoin)null, false, defaultTables);
         ArrayList columnNodes = this.resolveOrdinalColumns(node, (SqlCollection)null, (SqlJoin)null, false, defaultTables);
         Iterator nodeIt = columnNodes.iterator();

         while(nodeIt.hasNext()) {
            ColumnRef columnNode = (ColumnRef)nodeIt.next();
            this.resolveColumnTables(columnNode, defaultTables);
         }
      }

   }

   /**
    * These hooks cast to SqlSelectStatement, so any other statement kind fails with a
    * ClassCastException unless a subclass overrides them.
    */
   protected SqlCollection<SqlExpression> selectGroupBy(SqlStatement statement) throws Exception {
      return ((SqlSelectStatement)statement).getGroupBy();
   }

   protected SqlCollection<SqlOrderSpec> selectOrderBy(SqlStatement statement) throws Exception {
      return ((SqlSelectStatement)statement).getOrderBy();
   }

   protected SqlCollection<SqlColumn> selectColumns(SqlStatement statement) throws Exception {
      return statement.getColumns();
   }

   /**
    * HAVING is built with the criteria flag set and with the select columns, so aliases in HAVING
    * resolve to the selected expressions.
    */
   protected void resolveHaving(SqlStatement statement, ArrayList<SqlTable> tables) throws Exception {
      this.resolveConditionColumns(((SqlSelectStatement)statement).getHavingClause(), tables, (SqlJoin)null, true, statement.getColumns());
   }

   /**
    * The statement's limit and offset are copied to the handler as they are.
    */
   protected void applyPaging(SqlStatement statement, ResultHandler context) throws Exception {
      SqlSelectStatement selectStatement = (SqlSelectStatement)statement;
      context.setLimit(selectStatement.getLimit());
      context.setOffset(selectStatement.getOffset());
   }

   /**
    * Starts from just the FROM table and appends each joined table before resolving its ON
    * condition, so in a JOIN b ON ... JOIN c ON ..., b's condition sees [a, b] and c's sees [a, b,
    * c].
    */
   protected void resolveJoinTables(ArrayList<SqlTable> tables) throws Exception {
      Assertions.assertTrue(tables.size() == 1);

      SqlTable table;
      for(SqlJoin join = tables.get(0).getJoin(); join != null; join = table.getJoin()) {
         table = join.getTable();
         tables.add(table);
         this.resolveConditionColumns(join.getCondition(), tables, join, false, (SqlCollection)null);
      }

   }

   /**
    * Index 0 is the starting table and is skipped; for each cross-apply table, the outer
    * references of its sub-query are bound against all tables, and a StatementPlan holding them is
    * attached to that sub-query.
    */
   protected void resolveNestedQueries(ResultHandler actionList, ArrayList<SqlTable> tables) throws Exception {
      for(int i = 1; i < tables.size(); ++i) {
         SqlTable table = tables.get(i);
         if(CrossApplyRewriter.isCrossApplyTable(table)) {
            List subQueryColumns = this.buildSubQueryColumns(table.getQuery(), tables);
            Iterator columnIt = subQueryColumns.iterator();

            while(columnIt.hasNext()) {
               Column column = (Column)columnIt.next();
               ColumnRef node = column.getWrapped();
               column.addChild((ExprNode)null);
               this.resolveColumnTables(node, tables);
            }

            actionList.attachPlan(table.getQuery(), new StatementPlan(subQueryColumns));
         }
      }

   }

   /**
    * For each nested join, the inner pair of tables is resolved first, so inner predicates come
    * before outer ones. Only conditions that build into a JoinCondition are kept, and the list is
    * created on first use, so the result can be null.
    */
   protected List<JoinCondition> resolveNestedJoins(ArrayList<SqlTable> tables, List<JoinCondition> joinPredicates) throws Exception {
      Iterator iter = tables.iterator();

      while(iter.hasNext()) {
         SqlTable table = (SqlTable)iter.next();
         if(table.isNestedJoinTable()) {
            ArrayList nodes = new ArrayList();
            SqlTable subTable = table.getNestedJoin();
            SqlJoin nestedJoin = subTable.getJoin();
            nodes.add(subTable);
            nodes.add(nestedJoin.getTable());
            joinPredicates = this.resolveNestedJoins(nodes, joinPredicates);
            ChannelAccess joinPredicate = this.buildExpression(nestedJoin.getCondition(), (String)null, (ExprNode)null, nestedJoin, false, nodes);
            if(joinPredicate instanceof JoinCondition) {
               if(joinPredicates == null) {
                  joinPredicates = new ArrayList();
               }

               joinPredicates.add((JoinCondition)joinPredicate);
            }
         }
      }

      return joinPredicates;
   }

   // Turns a comma-separated FROM list into a chain of inner joins carrying the WHERE criteria.
   static SqlTable applyImplicitJoins(SqlTable firstTable, SqlSelectStatement select) {
      SqlTable table = firstTable;
      SqlConditionNode criteria = select.getCriteria();
      SqlCollection tables = select.getTables();
      // Applies only when the first table has no explicit join and the FROM list has more than one
      // table. The chain is built from the back. For FROM a, b, c WHERE x, the first pass makes b
      // join c on x, and the second makes a join that result with no condition, since criteria is
      // cleared after the first join. The copies keep alias, query, cross apply and pivot, but
      // drop any nested join and table-value function.
      if(firstTable.getJoin() == null && tables.size() > 1) {
         SqlTable nextTable = (SqlTable)tables.get(tables.size() - 1);

         for(int i = tables.size() - 2; i >= 0; --i) {
            SqlJoin jn = new SqlJoin(JoinType.INNER, nextTable, criteria);
            SqlTable target = (SqlTable)tables.get(i);
            nextTable = SqlTable.createBuilder(target.getCatalog(), target.getSchema(), target.getName())
                .setAlias(target.getAlias())
                .setJoin(jn)
                .setNestedJoin(null)
                .setQuery(target.getQuery())
                .setTableValueFunction(null)
                .setCrossApply(target.getCrossApply())
                .setPivot(target.getPivot())
                .build();
            criteria = null;
         }

         table = nextTable;
      }

      return table;
   }

   protected SqlTable resolveTableJoins(SqlStatement statement, SqlTable firstTable) {
      SqlSelectStatement select = (SqlSelectStatement)statement;
      return applyImplicitJoins(firstTable, select);
   }

   static {
      // Names are upper-cased here to match the upper-cased lookups; the pivot aggregation marker
      // counts as an aggregate name so pivot aggregation reaches the aggregate branch of
      // buildColumnExpr.
      aggregateNames = new HashSet();
      windowNames = new HashSet();
      aggregateNames.add(AggregateFunction.avgName.toUpperCase());
      aggregateNames.add(AggregateFunction.medianName.toUpperCase());
      aggregateNames.add(AggregateFunction.countName.toUpperCase());
      aggregateNames.add(AggregateFunction.countBigName.toUpperCase());
      aggregateNames.add(AggregateFunction.minName.toUpperCase());
      aggregateNames.add(AggregateFunction.maxName.toUpperCase());
      aggregateNames.add(AggregateFunction.sumName.toUpperCase());
      aggregateNames.add(AggregateFunction.varName.toUpperCase());
      aggregateNames.add(AggregateFunction.stdevName.toUpperCase());
      aggregateNames.add(AggregateFunction.stdevpName.toUpperCase());
      aggregateNames.add(AggregateFunction.varpName.toUpperCase());
      aggregateNames.add(AggregateFunction.stringAggName.toUpperCase());
      aggregateNames.add("_@@@PIVOT_AGGREGATION@@@_".toUpperCase());
      // Names added both here and above may be used with or without OVER; the names added only
      // here must have OVER.
      windowNames.add(AggregateFunction.sumName.toUpperCase());
      windowNames.add(AggregateFunction.minName.toUpperCase());
      windowNames.add(AggregateFunction.maxName.toUpperCase());
      windowNames.add(AggregateFunction.avgName.toUpperCase());
      windowNames.add(AggregateFunction.medianName.toUpperCase());
      windowNames.add(AggregateFunction.varName.toUpperCase());
      windowNames.add(AggregateFunction.varpName.toUpperCase());
      windowNames.add(AggregateFunction.stdevName.toUpperCase());
      windowNames.add(AggregateFunction.stdevpName.toUpperCase());
      windowNames.add(AggregateFunction.countName.toUpperCase());
      windowNames.add(AggregateFunction.countBigName.toUpperCase());
      windowNames.add(AggregateFunction.rankName.toUpperCase());
      windowNames.add(AggregateFunction.denseRankName.toUpperCase());
      windowNames.add(AggregateFunction.rowNumberName.toUpperCase());
      windowNames.add(AggregateFunction.ntileName.toUpperCase());
      windowNames.add(AggregateFunction.percentRankName.toUpperCase());
      windowNames.add(AggregateFunction.lagName.toUpperCase());
   }

   /**
    * Groups references under the key "qualifier.column", ignoring case, with one ItemList3 per
    * key. groupCache holds the same references regrouped by table full name and is cleared
    * whenever a reference is removed.
    */
   public class ColumnIndex extends TreeMap<String, ItemList3> {
      private TreeMap<String, ItemContainer> groupCache = null;
      /**
       * Starts at -1 and grows by 10000 for each select-list reference that has no explicit sort
       * index, giving 9999, 19999 and so on.
       */
      private int sortCounter = -1;

      public ColumnIndex() {
         super(new CaseInsensitiveComparator());
      }

      /**
       * WHERE, GROUP BY and ORDER BY references get Integer.MAX_VALUE so they sort after all
       * select-list references; a non-negative explicit index is kept; anything else takes the
       * next counter value.
       */
      private int nextSortKey(int sortIndex, ChannelAccess node) {
         if(node != null && (node.isWhere() || node.isGroupBy() || node.isOrderBy())) {
            return Integer.MAX_VALUE;
         } else if(sortIndex >= 0) {
            return sortIndex;
         } else {
            this.sortCounter += 10000;
            return this.sortCounter;
         }
      }

      /**
       * A null qualifier still yields a key, because string concatenation turns it into
       * "null.column".
       */
      private String qualifiedKey(String columnName, String qualifier) {
         return qualifier + "." + columnName;
      }

      /**
       * The group for a key is created on first use; index is the resolver level at which the
       * reference was found.
       */
      public void addColumn(int index, int sortIndex, ColumnRef node) throws Exception {
         String key = this.qualifiedKey(node.getColumnName(), node.getAlias4());
         ItemList3 group;
         if(this.containsKey(key)) {
            group = this.get(key);
         } else {
            group = new ItemList3();
            this.put(key, group);
         }

         group.addItem(index, this.nextSortKey(sortIndex, node), node);
      }

      /**
       * Removes the node from the group it was added to; the assertion requires that group. An
       * emptied group drops its key, and the regrouped cache is invalidated.
       */
      public void removeColumn(ColumnRef node) {
         ItemList3 group = node.getItem();
         String key = this.qualifiedKey(node.getColumnName(), node.getAlias4());
         Assertions.assertTrueWithMessage(group != null, "Associated node is not assigned");
         group.getItems().remove(node);
         if(group.getItems().size() == 0) {
            this.remove(key);
         }

         this.groupCache = null; // invalidate the index
      }

      /**
       * Regroups every reference by its table's full name, ignoring case; the result is reused
       * until removeColumn clears it.
       */
      public TreeMap<String, ItemContainer> buildIndex() throws Exception {
         if(this.groupCache != null) {
            return this.groupCache;
         } else {
            TreeMap result = new TreeMap(new CaseInsensitiveComparator());
            Iterator groupIt = this.values().iterator();

            while(groupIt.hasNext()) {
               ItemList3 group = (ItemList3)groupIt.next();
               Iterator nodeIt = group.getItems().iterator();

               while(nodeIt.hasNext()) {
                  ColumnRef node = (ColumnRef)nodeIt.next();
                  String fullName = node.getTable().getFullName();
                  Object targetGroup;
                  if(result.containsKey(fullName)) {
                     targetGroup = (ItemContainer)result.get(fullName);
                  } else {
                     targetGroup = new QueryResolver.ColumnGroup();
                     result.put(fullName, targetGroup);
                  }

                  ((ItemContainer)targetGroup).addItem(node);
               }
            }

            this.groupCache = result;
            return result;
         }
      }

      /**
       * Returns a flat list of all references, ordered by key.
       */
      public List<ColumnRef> allColumns() {
         ArrayList result = new ArrayList();
         Iterator groupIt = this.values().iterator();

         while(groupIt.hasNext()) {
            ItemList3 group = (ItemList3)groupIt.next();
            Iterator nodeIt = group.getItems().iterator();

            while(nodeIt.hasNext()) {
               ColumnRef node = (ColumnRef)nodeIt.next();
               result.add(node);
            }
         }

         return result;
      }
   }

   /**
    * Placeholder for a wildcard on a marker-aliased table: the column name serves as its value,
    * name and alias, and the given index is both ordinal and position.
    */
   class WildcardExpr extends AliasedSqlExpression {
      private boolean resolving = false;

      public WildcardExpr(int index, String columnName, SqlTable table) {
         super(new SqlValueExpression(new SqlValue(SqlValueType.UNKNOWN, columnName)), (ExprNode)null, columnName, columnName);
         this.setOrdinal(index);
         this.setPosition(index);
         this.setTable(table);
      }

      @Override
      public void bindContext(ExecutionContext context) throws Exception {
      }

      @Override
      public Value evaluateRow(ValueList context) throws Exception {
         Value value = null;

         try {
            // While the base evaluation runs, isEvaluable reports false; the finally block
            // restores it even when evaluation throws.
            this.resolving = true;
            value = super.evaluateRow(context);
         } finally {
            this.resolving = false;
         }

         return value;
      }

      @Override
      public boolean isEvaluable() {
         return !this.resolving;
      }

      @Override
      protected SqlColumnNode newInstance() throws Exception {
         // Copies carry the same ordinal, name and table.
         return new QueryResolver.WildcardExpr(this.getOrdinal(), this.getName(), this.getTable());
      }
   }

   /**
    * Holds the references of one table in the regrouped index. Its count is a separate stored
    * value, -1 until setCount is called, and is not the list size; getItems returns the list
    * itself, so changes made through it change the group.
    */
   public class ColumnGroup extends ArrayList<ColumnRef> implements ItemContainer {
      private int position = -1;

      public ColumnGroup() {
      }

      @Override
      public int getCount() {
         return this.position;
      }

      @Override
      public void setCount(int count) {
         this.position = count;
      }

      @Override
      public List<ColumnRef> getItems() {
         return this;
      }

      @Override
      public void addItem(ColumnRef node) {
         this.add(node);
      }
   }
}
