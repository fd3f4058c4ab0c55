/*
 * Rewrites a SELECT whose tables carry CROSS APPLY clauses into one that joins derived tables
 * instead. createStatement clones the select and passes it to rewriteCrossApplies, which calls
 * buildCrossApplyJoin on the select's table. That method recurses down the join chain, hands each
 * table that has applies to resolveCrossApplies, and turns every apply into an INNER-joined
 * derived table named with CROSS_APPLY_PREFIX. All these methods share two stacks, one of table
 * names and one of their column names: every push is matched by a pop, and unqualified column
 * parameters are resolved against what the stacks hold at that moment.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.IFunctionResolver;
import cdata.sql.JoinType;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

import java.util.HashSet;
import java.util.Stack;

class CrossApplyRewriter extends SqlTableQueryBase {
  /**
   * Recognises the derived tables this class creates by their name prefix; a null table or a null
   * name gives false.
   */
  public static boolean isCrossApplyTable(SqlTable table) {
    return table != null && table.getName() != null && table.getName().startsWith(CROSS_APPLY_PREFIX);
  }
  
  /**
   * Walks the table's linked applies in order, so each function's parameters are qualified while
   * only the outer tables and the earlier applies are on the stacks.
   */
  private static SqlTable resolveCrossApplies(SqlTable table, Stack<String> tableNameStack, Stack<String[]> tableColumnNamesStack) throws Exception {
    Stack<SqlCrossApply> crossApplies = new Stack<SqlCrossApply>();
    SqlCrossApply crossApply = table.getCrossApply();
    
    while (crossApply != null) {
      crossApplies.push(crossApply);
      rewriteColumnParameters(crossApply.getTableValuedFunction(), tableNameStack, tableColumnNamesStack);
      tableNameStack.push(StringUtils2.isNullOrEmpty(crossApply.getAlias()) ? crossApply.getTableValuedFunction().getColumnName() : crossApply.getAlias());
      String[] childNames = new String[crossApply.getColumnDefinitions().size()];
      
      for (int i = 0; i < crossApply.getColumnDefinitions().size(); i++) {
        childNames[i] = crossApply.getColumnDefinitions().get(i).ColumnName;
      }
      
      tableColumnNamesStack.push(childNames);
      crossApply = crossApply.getCrossApply();
    }
    
    SqlCrossApply firstCrossApply = null;
    boolean changed = false;
    
    // The chain is rebuilt from its tail: once one apply needs a new object, every apply before it
    // is rebuilt too, so that its next link reaches the new one. For A, B, C where only C lacks an
    // alias, C becomes C' with no next, then B' points to C' and A' points to B'.
    while (crossApplies.size() > 0) {
      crossApply = crossApplies.pop();
      SqlCollection columnDefinitions = crossApply.getColumnDefinitions();
      
      if (changed || StringUtils2.isNullOrEmpty(crossApply.getAlias()) || columnDefinitions.size() == 0) {
        String alias = crossApply.getAlias();
        
        // STRING_SPLIT with no declared columns gets one varchar column named value, of size 2000,
        // added to the apply's own collection.
        if (columnDefinitions.size() == 0 && StringUtils2.equalsIgnoreCase(crossApply.getTableValuedFunction().getColumnName(), "STRING_SPLIT")) {
          SqlColumnDefinition columnDefinition = new SqlColumnDefinition();
          columnDefinition.ColumnName = "value";
          columnDefinition.DataType = "varchar";
          columnDefinition.ColumnSize = "2000";
          columnDefinitions.add(columnDefinition);
        }
        
        firstCrossApply = new SqlCrossApply(crossApply.getTableValuedFunction(), alias, columnDefinitions, firstCrossApply);
        changed = true;
      } else {
        firstCrossApply = crossApply;
      }
      
      tableNameStack.pop();
      tableColumnNamesStack.pop();
    }
    
    if (changed) {
      // The table is rebuilt only when the chain changed, and the copy carries no pivot.
      table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(firstCrossApply).setPivot(null).build();
    }
    
    return table;
  }
  
  private static void rewriteColumnParameters(SqlFormulaColumn column, Stack<String> tableNameStack, Stack<String[]> tableColumnNamesStack) throws Exception {
    SqlCollection parameters = column.getParameters();
    
    // A parameter is swapped only when qualifyExpression returns a new object; nested formula
    // columns are updated in place and keep their slot.
    for (int i = 0; i < parameters.size(); i++) {
      SqlExpression parameter = (SqlExpression) parameters.get(i);
      SqlExpression qualifiedParameter = qualifyExpression(parameter, tableNameStack, tableColumnNamesStack);
      
      if (parameter != qualifiedParameter) {
        parameters.removeAt(i);
        parameters.add(i, qualifiedParameter);
      }
    }
  }
  
  private static SqlExpression qualifyExpression(SqlExpression expression, Stack<String> tableNameStack, Stack<String[]> tableColumnNamesStack) throws Exception {
    if (expression instanceof SqlFormulaColumn) {
      rewriteColumnParameters((SqlFormulaColumn) expression, tableNameStack, tableColumnNamesStack);
    } else if (expression instanceof SqlWildcardColumn) {
    } else if (expression instanceof SqlGeneralColumn) {
      SqlGeneralColumn column = (SqlGeneralColumn) expression;
      
      // When more than one name is on the stack, the column goes to throwAmbiguousColumn;
      // otherwise the qualified copy names the first entry, the table pushed first.
      if (column.getTable() == null) {
        if (tableNameStack.size() > 1) {
          QueryResolver.throwAmbiguousColumn(column.getColumnName(), null);
        }
        
        SqlTable table = SqlTable.createBuilder(tableNameStack.get(0)).build();
        expression = new SqlGeneralColumn(table, column.getColumnName(), column.getAlias(), column.getValueExpr(), column.hasAlias());
      }
    }
    
    return expression;
  }
  
  private ObjectMap settings;
  public static final String CROSS_APPLY_PREFIX = "_ca1234567890";
  
  public CrossApplyRewriter(QueryRequest request, IFunctionResolver functionResolver) {
    super(request, functionResolver);
  }
  
  /**
   * Returns null when neither this table nor any table down its join chain has a cross apply,
   * which callers take to mean nothing to rewrite; otherwise it returns a copy whose join chain
   * holds the rewritten joins.
   */
  private static SqlTable buildCrossApplyJoin(SqlTable table, Dialect dialect, SqlCollection<SqlValueExpression> parameterList, HashSet<String> crossAppliesAliases, Stack<String> tableNameStack, Stack<String[]> tableColumnNamesStack) throws Exception {
    tableNameStack.push(table.hasAlias() ? table.getAlias() : table.getName());
    tableColumnNamesStack.push(new String[] { "*" });
    
    try {
      int joinIdx = 1;
      SqlJoin join = table.getJoin();
      
      // The joined table is rewritten first, while this table's name is still on the stacks; a
      // table with no applies of its own is then copied only to carry the new join.
      if (join != null) {
        SqlTable joinTable = buildCrossApplyJoin(join.getTable(), dialect, parameterList, crossAppliesAliases, tableNameStack, tableColumnNamesStack);
        
        if (joinTable != null) {
          join = new SqlJoin(join.getJoinType(), joinTable, join.getCondition(), join.isEach(), join.hasOuter());
          
          if (!table.hasCrossApply()) {
            return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).setJoin(join).build();
          }
        }
      }
      
      if (!table.hasCrossApply()) {
        return null;
      }
      
      table = resolveCrossApplies((SqlTable) table.clone(), tableNameStack, tableColumnNamesStack);
      Stack<SqlCrossApply> crossApplies = new Stack<SqlCrossApply>();
      SqlCrossApply crossApply = table.getCrossApply();
      
      while (crossApply != null) {
        crossApplies.push(crossApply);
        crossApply = crossApply.getCrossApply();
      }
      
      int crossApplyCount = crossApplies.size();
      
      // Applies are popped last first, and each derived table takes the current join as its own,
      // so the final chain runs base, first apply, second apply, and then the base's original
      // join. With A then B, B becomes prefix plus 1 joined to the original join, A becomes prefix
      // plus 2 joined to B, and the base joins A.
      while (crossApplies.size() > 0) {
        crossApply = crossApplies.pop();
        SqlCollection newWhere = new SqlCollection();
        SqlFormulaColumn selectColumn = (SqlFormulaColumn) crossApply.getTableValuedFunction().clone();
        String caAlias = crossApply.getAlias();
        
        // An alias may be left out only when the table has a single apply; given aliases are
        // recorded in lower case in crossAppliesAliases.
        if (StringUtils2.isNullOrEmpty(caAlias)) {
          if (crossApplyCount > 1) {
            throw new Exception("Table-valued function '" + selectColumn.getColumnName() + "' in CROSS APPLY clause requires an alias");
          }
        } else {
          crossAppliesAliases.add(caAlias.toLowerCase());
        }
        
        SqlCollection crossApplyOutParamNames = crossApply.getColumnDefinitions();
        String indexFormulaName;
        
        // With declared columns, the formula's arguments are: OUTPARNUM with the column count, P1
        // to Pn with the column names prefixed by the alias, INPARNUM with the argument count, the
        // cloned arguments, and CA with SQL text built from this apply alone. For alias s, columns
        // a and b and one argument, that gives OUTPARNUM 2, P1 s.a, P2 s.b, INPARNUM 1, the
        // argument, then CA.
        if (crossApplyOutParamNames.size() > 0) {
          newWhere.add(new SqlConstantColumn("OUTPARNUM", new SqlValueExpression(new SqlValue(4, Integer.valueOf(crossApplyOutParamNames.size()), null))));
          
          for (int columnInd = 0; columnInd < crossApplyOutParamNames.size(); columnInd++) {
            SqlColumnDefinition columnDef = (SqlColumnDefinition) crossApplyOutParamNames.get(columnInd);
            String columnFullName = StringUtils2.isNullOrEmpty(caAlias) ? columnDef.ColumnName : caAlias + "." + columnDef.ColumnName;
            newWhere.add(new SqlConstantColumn("P" + (columnInd + 1), new SqlValueExpression(new SqlValue(SqlValueType.STRING, columnFullName))));
          }
          
          newWhere.add(new SqlConstantColumn("INPARNUM", new SqlValueExpression(new SqlValue(4, Integer.valueOf(selectColumn.getParameters().size()), null))));
          
          for (SqlExpression param : selectColumn.getParameters()) {
            newWhere.add((SqlExpression) param.clone());
          }
          
          SqlCrossApply crossApply2 = new SqlCrossApply(crossApply.getTableValuedFunction(), crossApply.getAlias(), crossApply.getColumnDefinitions(), null);
          String crossApplyCoreQuery = SqlBuilder.createBuilder().buildCrossApply(crossApply2);
          
          if (crossApplyCoreQuery == null) {
            throw new Exception(CrossApplyTable.CROSS_APPLY_ERROR);
          }
          
          newWhere.add(new SqlConstantColumn("CA", new SqlValueExpression(new SqlValue(SqlValueType.STRING, crossApplyCoreQuery))));
          indexFormulaName = CrossApplyTable.TABLE_VALUE_KEY;
        } else {
          // Without declared columns, functions that TableValuedFunctionConnection recognises are
          // rejected; any other function is passed whole to the value list formula.
          if (TableValuedFunctionConnection.isTableValuedFunction(selectColumn.getColumnName())) {
            throw new Exception("Cross apply table valued function '" + selectColumn.getColumnName() + "' should be used with WITH clause.");
          }
          
          newWhere.add(selectColumn);
          indexFormulaName = ValueListFunction.FUNCTION_NAME;
        }
        
        SqlFormulaColumn formulaColumn = new SqlFormulaColumn(indexFormulaName, selectColumn.getAlias(), newWhere);
        SqlCollection columns = new SqlCollection();
        columns.add(formulaColumn);
        // Each derived table selects its one formula column from #dummy under the apply's alias
        // and shares the outer select's parameter list.
        SqlSelectStatement caTable = new AliasedSelectStatement(new SqlSelectStatement(dialect), false, AliasedSelectStatement.FetchMode.None);
        caTable.setParameterList(parameterList);
        caTable.setColumns(columns);
        caTable.setTable(SqlTable.createBuilder("#dummy").setAlias(caAlias).build());
        SqlTable tempTable = SqlTable.createBuilder(null, null, CROSS_APPLY_PREFIX + joinIdx++).setAlias(caAlias).setJoin(join).setNestedJoin(null).setQuery(caTable).setTableValueFunction(null).setCrossApply(null).setPivot(null).build();
        join = new SqlJoin(JoinType.INNER, tempTable, null);
      }
      
      table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).setJoin(join).build();
    } finally {
      // Runs on every exit, including the early returns and any exception, so the stacks stay
      // balanced for the caller's own pops.
      tableNameStack.pop();
      tableColumnNamesStack.pop();
    }
    
    return table;
  }
  
  @Override
  protected SqlQueryStatement createStatement(QueryRequest requestStatement) throws Exception {
    SqlQueryStatement select = requestStatement.getQuery().getQuery().getSelect();
    
    if (!(select instanceof SqlSelectStatement)) {
      return null;
    }
    
    // The rewrite works on a clone; null is returned when the select is not a SqlSelectStatement
    // or has no cross apply anywhere.
    SqlQueryStatement selectClone = (SqlQueryStatement) select.clone();
    return rewriteCrossApplies(selectClone) ? selectClone : null;
  }
  
  /**
   * Replaces the select's table by the derived-table joins its CROSS APPLY clauses stand for;
   * false when no table of the select has one.
   */
  static boolean rewriteCrossApplies(SqlQueryStatement select) throws Exception {
    SqlTable table = buildCrossApplyJoin(select.getTable(), select.getDialectProcessor(), select.getParameterList(), new HashSet<String>(), new Stack<String>(), new Stack<String[]>());
    
    if (table == null) {
      return false;
    }
    
    select.setTable(table);
    return true;
  }
  
  @Override
  protected MockQueryExecutor executeQuery(QueryContext context, QueryRequest statement, boolean commit) throws Exception {
    return super.executeQuery(context, statement, false);
  }
}
