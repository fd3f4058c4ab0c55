/*
 * Qualifies SQL column references with a table alias and maps expressions onto the aliases of a
 * select list. matches picks the columns to rewrite, and combine qualifies each one with the
 * table's alias, substituting the inner select column of the same alias or handing formula columns
 * to ExpressionRewriter. The static helpers form a pipeline. processColumns and processColumn fill
 * a local select list and a pushed-column list. buildAliasMap gives each expression an alias in
 * that select list where it can, registering columns with generated aliases where nothing matches.
 * replaceColumns then rewrites an expression tree through the resulting map.
 */
package JalraTor;

import cdata.sql.IFunction;
import cdata.sql.OperationRank;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.util.Hashtable;
import java.util.List;

/**
 * Rewrites column references so they point at the alias of the wrapped table, unless the query
 * already has joins. As a query rewriter it yields no query of its own: its static helpers map
 * query expressions to the aliases of a select list for the rewriters built on it.
 */
class AliasRewriter extends QueryRewriter implements SqlExpressionOperations {

	/**
	 * Table whose alias qualifies rewritten columns and whose query supplies the join count and
	 * select columns that combine reads. It is null when the ExpressionContext constructor is
	 * used, so combine works only on instances built from a table.
	 */
	private final SqlTable gt;
	/**
	 * Built on the first formula match in combine and reused by later calls on the same instance.
	 */
	private AliasTableMapper aliasTableMapper;

	public AliasRewriter(SqlTable gt) {
		super(null);
		this.gt = gt;
	}

	public AliasRewriter(ExpressionContext ctx) {
		super(ctx);
		this.gt = null;
	}

	@Override
	protected SqlQueryStatement rewriteQuery(ExpressionContext batchCtx, QueryRequest request) throws Exception {
		return null;
	}

	@Override
	public boolean matches(SqlExpression expr, SqlExpression parentCondition) {
		// A wildcard whose parent is a COUNT formula is refused before the general-column test, so
		// a star inside COUNT is never rewritten. Every other SqlGeneralColumn is accepted, and
		// all other expressions are left alone.
		if (expr instanceof SqlWildcardColumn && parentCondition instanceof SqlFormulaColumn) {
			SqlFormulaColumn jcol = (SqlFormulaColumn) parentCondition;
			if (StringUtils3.equalsIgnoreCase("COUNT", jcol.getColumnName())) {
				return false;
			}
		}
		if (expr instanceof SqlGeneralColumn) {
			return true;
		}
		return false;
	}

	@Override
	public SqlExpression combine(SqlExpression expr, SqlExpression parentCondition) {
		// A query with joins has columns from more than one table, so the column is returned
		// untouched rather than tied to the single alias.
		int flen = gt.getQuery().getJoins().size();
		if (flen > 0) {
			return expr;
		}
		SqlGeneralColumn ecol = (SqlGeneralColumn) expr;
		String alias = gt.getAlias();
		// Inside a parent expression the column is only qualified with the alias; the select-list
		// lookup below applies to top-level columns.
		if (parentCondition != null) {
			return new ColumnBuilder().withExpression(expr).withTable(SqlTable.createBuilder(alias).build()).build();
		}
		// The first inner select column whose alias equals this column's alias, ignoring case,
		// decides the result. For example, with alias T and inner SELECT price AS n, the outer
		// column n becomes the inner column price AS n qualified by T.
		for (SqlColumn qcol : gt.getQuery().getColumns()) {
			if (!StringUtils3.equalsIgnoreCase(ecol.getAlias(), qcol.getAlias())) {
				continue;
			}
			if (qcol instanceof SqlFormulaColumn) {
				if (aliasTableMapper == null) {
					aliasTableMapper = new AliasTableMapper(gt);
				}
				// A formula under that alias is rewritten by ExpressionRewriter with this table's
				// mapper instead of being qualified directly.
				return ExpressionRewriter.rewriteExpression(expr, parentCondition, aliasTableMapper);
			}
			return new ColumnBuilder().withExpression(qcol).withTable(SqlTable.createBuilder(alias).build()).build();
		}
		// No inner column carries this alias, so the column is qualified as it stands.
		return new ColumnBuilder().withExpression(expr).withTable(SqlTable.createBuilder(alias).build()).build();
	}

	// Replaces columns in an expression per the supplied map of
	// <column to replace, replacement>.
	protected static SqlExpression replaceColumns(SqlExpression expr,
			Hashtable<SqlColumn, SqlColumn> map)
		{
		// The map is checked before any structural case, so a mapped formula column is replaced
		// whole instead of having its parameters rewritten. Lookup relies on the Hashtable key
		// equality of SqlColumn. Composite nodes are rebuilt as new objects, while unmapped leaves
		// are returned as they are.
		if (expr instanceof SqlColumn && map.containsKey(expr))
			return map.get((SqlColumn) expr);
		
		// Constant items can not change.
		if (expr instanceof SqlValueExpression ||
			expr instanceof SqlSubQueryExpression)
			{
			return expr;
			}
		else if (expr instanceof SqlFormulaColumn)
			{
			SqlFormulaColumn sfc = (SqlFormulaColumn) expr;
			SqlCollection<SqlExpression> newParams =
					new SqlCollection<SqlExpression>();
			for (SqlExpression param : sfc.getParameters())
				{
				newParams.add(replaceColumns(param, map));
				}
			
			// Analytic formulas keep their over clause and null policy; in both branches the
			// parameters are the rewritten ones.
			if (sfc instanceof SqlAnalyticFormulaColumn)
				{
				SqlAnalyticFormulaColumn afc =
						(SqlAnalyticFormulaColumn) expr;
				return new SqlAnalyticFormulaColumn(
						sfc.getColumnName(), sfc.getAlias(), newParams,
						sfc.hasAlias(), sfc.getOverClause(),
						afc.getNullPolicy());
				}
			else
				{
				return new SqlFormulaColumn(
					sfc.getColumnName(), sfc.getAlias(), newParams);
				}
			}
		else if (expr instanceof SqlCondition)
			{
			// Both sides are rewritten and the logic operator is kept, so nested AND/OR trees are
			// handled to any depth.
			SqlCondition cond = (SqlCondition) expr;
			SqlExpression left = replaceColumns(cond.getLeft(), map);
			SqlExpression right = replaceColumns(cond.getRight(), map);
			return new SqlCondition(left, cond.getLogicOp(), right);
			}
		else if (expr instanceof SqlCriteria)
			{
			SqlCriteria crit = (SqlCriteria) expr;
			SqlExpression left = replaceColumns(crit.getLeft(), map);
			SqlExpression right = replaceColumns(crit.getRight(), map);
			return new SqlCriteria(left, crit.getOperator(), right);
			}
		else if (expr instanceof SqlConditionNot)
			{
			SqlExpression condition = replaceColumns(
										((SqlConditionNot) expr).getCondition(), map);
			return new SqlConditionNot(condition);
			}
		else if (expr instanceof SqlExpressionList)
			{
			SqlExpressionList exprList = (SqlExpressionList) expr;
			// Sub-expressions are rewritten in order into an array of the same length.
			SqlExpression[] subExprs = new SqlExpression[exprList.getExprList().length];
			int i = 0;
			for (SqlExpression subExpr : exprList.getExprList())
				{
				SqlExpression newSubExpr = replaceColumns(subExpr, map);
				subExprs[i++] = newSubExpr;
				}

			return new SqlExpressionList(subExprs);
			}

		// Any other expression type, including a column absent from the map, comes back unchanged.
		return expr;
		}

	// Finds a column whose alias matches the given column's name (unless both
	// are formula columns), or which is equivalent to the given column.
	// Returns null if no such column exists
	private static SqlColumn findEquivalentColumn(SqlColumn col, SqlCollection<SqlColumn> columns)
		{
		// Columns are tried in select-list order, and the first hit by either test wins. For two
		// formula columns the column name is the function name, so the alias test is skipped and
		// only isEquivalent can match them; SUM(x) is not matched to a formula aliased SUM on that
		// alias alone.
		for (SqlColumn curColumn : columns)
			{
			if ((StringUtils3.equalsIgnoreCase(curColumn.getAlias(), col.getColumnName()))				
						&& 
						!((curColumn instanceof SqlFormulaColumn)
								&&
						(col instanceof SqlFormulaColumn)))
			    return curColumn;
			else if (isEquivalent(curColumn, col))
				{
				return curColumn;
				}
			}

		return null;
		}

	// Compares two expressions for equivalence, ignoring table names and aliases.
	private static boolean isEquivalent(SqlExpression expr1, SqlExpression expr2)
		{
		// Are we on the same object type?
		if (expr1 instanceof SqlGeneralColumn && expr2 instanceof SqlGeneralColumn)
			{
			SqlGeneralColumn gc1 = (SqlGeneralColumn) expr1;
			SqlGeneralColumn gc2 = (SqlGeneralColumn) expr2;

			// Table and alias are ignored, so a.id and b.id count as equivalent; general columns
			// with different names fall through to the final false.
			if (StringUtils3.equalsIgnoreCase(gc1.getColumnName(), gc2.getColumnName()))
				{
				return true;
				}
			}
		else if (expr1 instanceof SqlFormulaColumn && expr2 instanceof SqlFormulaColumn)
			{
			SqlFormulaColumn sfc1 = (SqlFormulaColumn) expr1;
			SqlFormulaColumn sfc2 = (SqlFormulaColumn) expr2;

			// Formulas need the same function name, ignoring case, and pairwise equivalent
			// parameters in the same order, so SUM(a, b) and SUM(b, a) differ.
			if (!StringUtils3.equalsIgnoreCase(sfc1.getColumnName(), sfc2.getColumnName()))
				return false;

			SqlCollection<SqlExpression> params1 = sfc1.getParameters();
			SqlCollection<SqlExpression> params2 = sfc2.getParameters();
			if (params1.size() != params2.size())
				return false;

			for (int i = 0; i < params1.size(); i++)
				{
				if (!isEquivalent(params1.get(i), params2.get(i)))
					{
					return false;
					}
				}

			return true;
			}
		else if (expr1 instanceof SqlConstantColumn && expr2 instanceof SqlConstantColumn)
			{
			SqlConstantColumn col1 = (SqlConstantColumn) expr1;
			SqlConstantColumn col2 = (SqlConstantColumn) expr2;

			return isEquivalent(col1.getExpr(), col2.getExpr());
			}
		else if (expr1 instanceof SqlValueExpression && expr2 instanceof SqlValueExpression)
			{
			SqlValueExpression vExpr1 = (SqlValueExpression) expr1;
			SqlValueExpression vExpr2 = (SqlValueExpression) expr2;

			// Two parameters are compared by data type, name and bound value. A parameter paired
			// with a literal goes to the evaluated-value branch below.
			boolean isParameter1 = vExpr1.isParameter();
			boolean isParameter2 = vExpr2.isParameter();
			if (isParameter1 && isParameter2)
				{
				// both are parameters, check data-type and name
				if (vExpr1.getParameterDataType() != vExpr2.getParameterDataType())
					{
					return false;
					}
				if (!StringUtils3.equalsIgnoreCase(vExpr1.getParameterName(), vExpr2.getParameterName()))
					{
					return false;
					}

				// Values must match; two null values count as equal.
				if (!((vExpr1.getParameterValue() == null && vExpr2.getParameterValue() == null) ||
						vExpr1.getParameterValue().equals(vExpr2.getParameterValue())))
					{
					return false;
					}

				return true;
				}
			else
				{
				// Not both parameters, check values.
				SqlValue val1 = vExpr1.evaluate();
				SqlValue val2 = vExpr2.evaluate();

				if (val1.getValueType() != val2.getValueType())
					{
					return false;
					}

				// Two null values count as equal.
				if (!((val1.getOriginalValue() == null && val2.getOriginalValue() == null) ||
						(val1.getOriginalValue() != null &&
						val1.getOriginalValue().equals(val2.getOriginalValue()))))
					{
					return false;
					}

				return true;
				}
			}
		else if (expr1 instanceof SqlCondition && expr2 instanceof SqlCondition)
			{
			SqlCondition cond1 = (SqlCondition) expr1;
			SqlCondition cond2 = (SqlCondition) expr2;
			// Requires the same logic operator and equivalent left and right sides. Sides are not
			// swapped, so a AND b differs from b AND a.
			return (cond1.getLogicOp() == cond2.getLogicOp() &&
					isEquivalent(cond1.getLeft(), cond2.getLeft()) &&
					isEquivalent(cond1.getRight(), cond2.getRight()));
			}
		else if (expr1 instanceof SqlCriteria && expr2 instanceof SqlCriteria)
			{
			SqlCriteria crit1 = (SqlCriteria) expr1;
			SqlCriteria crit2 = (SqlCriteria) expr2;
			return (crit1.getOperator() == crit2.getOperator() &&
					isEquivalent(crit1.getLeft(), crit2.getLeft()) &&
					isEquivalent(crit1.getRight(), crit2.getRight()));
			}
		else if (expr1 instanceof SqlConditionNot && expr2 instanceof SqlConditionNot)
			{
			SqlConditionNot cond1 = (SqlConditionNot) expr1;
			SqlConditionNot cond2 = (SqlConditionNot) expr2;
			return isEquivalent(cond1.getCondition(), cond2.getCondition());
			}
		else if (expr1 instanceof SqlExpressionList && expr2 instanceof SqlExpressionList)
			{
			SqlExpressionList exprList1 = (SqlExpressionList) expr1;
			SqlExpressionList exprList2 = (SqlExpressionList) expr2;

			if (exprList1.getExprList().length != exprList2.getExprList().length)
				{
				return false;
				}

			for (int i = 0; i < exprList1.getExprList().length; i++)
				{
				if (!isEquivalent(exprList1.getExprList()[i], exprList2.getExprList()[i]))
					{
					return false;
					}
				}

			return true;
			}

		// Mixed kinds and any unlisted expression type are never equivalent.
		return false;
		}

	private static SqlColumn withNewAlias(SqlColumn col)
		{
		// The copy gets a generated alias from nextAlias with its alias flag set. Formula kinds
		// keep their over clause, analytic ones keep their null policy, and general columns keep
		// their table and value expression.
		String newAlias = nextAlias("HPC0123456789");

		if (col instanceof SqlAnalyticFormulaColumn)
			{
			return new SqlAnalyticFormulaColumn(col.getColumnName(),
					newAlias, ((SqlFormulaColumn) col).getParameters().clone(),
					true, ((SqlAnalyticFormulaColumn) col).getOverClause(), ((SqlAnalyticFormulaColumn) col).getNullPolicy());
			}
		else if (col instanceof SqlFormulaColumn)
			{
			return new SqlFormulaColumn(col.getColumnName(),
					newAlias, ((SqlFormulaColumn) col).getParameters().clone(), true,
					((SqlFormulaColumn) col).getOverClause());
			}
		else if (col instanceof SqlGeneralColumn)
			{
			return new SqlGeneralColumn(
					col.getTable(), col.getColumnName(), newAlias, col.getValueExpr(), true);
			}

		return (SqlColumn) col.clone();
		}
	
	/**
	 * Returns false when the column's function can't be resolved, or when an aggregate can't be
	 * converted through the map. processColumns stops on false.
	 */
	static boolean processColumn(ExpressionContext batchCtx, SqlColumn col, boolean selectListItem, 
			Hashtable<String, String> aggregatesConversionMap, SqlTable table,
		  	SqlCollection<SqlColumn> selectColumns, SqlCollection<SqlColumn> pushedColumns,
		  	boolean wildcardColumnExists, SqlCollection<SqlColumn> aggregateColumns) throws Exception
		{
		SqlColumn mappedColumn = null;
		SqlFormulaColumn fcol;
		boolean aggregate = false;
		boolean canEvaluate = true;
		
		if(col instanceof SqlFormulaColumn)
			{
			fcol = (SqlFormulaColumn)col;
			IFunction f = resolveFunction2(fcol, batchCtx);
            
            if (f == null)
				{
				return false;
				}

            // Only server-side functions, plus every non-formula column, reach pushedColumns
            // below.
            canEvaluate = f.isServerSideFunction();
            
			if (f.isAggregateFunction())
				{
				// An aggregate is flagged as aggregate here only for select-list items, unless the
				// conversion below forces the flag.
				aggregate = selectListItem;
				
				if (aggregatesConversionMap != null)
					{
					if(!canEvaluate)
						{
						return false;						
						}
					else
						{
						// A convertible aggregate is replaced by the mapped function over the
						// column named by its own alias. For example, mapping COUNT to SUM turns
						// COUNT(*) AS c into SUM(c) AS c, read from table. A function missing from
						// the map makes the column fail.
						String functionName = f.getName().toUpperCase();
						if(aggregatesConversionMap.containsKey(functionName))
							{
							String mappedAggFunction = aggregatesConversionMap.get(functionName);
							String newAlias = nextAlias("HPC0123456789");
							SqlGeneralColumn gCol = 
									new SqlGeneralColumn(table, fcol.getAlias(), newAlias, null, false);
							SqlCollection<SqlExpression> newParams = new SqlCollection<SqlExpression>();
							newParams.add(gCol);
							mappedColumn = new SqlFormulaColumn(mappedAggFunction, fcol.getAlias(), newParams);
							aggregate = true;
							// Clearing the flag lets the mapped column fall through to the local
							// select list.
							selectListItem = false;	
							}
						else
							{
							return false;
							}
						}
					}
				
				if (aggregate && aggregateColumns != null)
					aggregateColumns.add(fcol);										
				}
			}

		// The original column is pushed, not the mapped one, whenever it can be evaluated and a
		// list was given.
		if (canEvaluate && pushedColumns != null)
			{
			pushedColumns.add(col);
			}
		
		// Columns flagged with selectListItem are not added to the local select list.
		if(selectListItem)
			return true;

		if (mappedColumn == null)
			{
			// A '*' alias becomes a wildcard column; other columns are
			// skipped when the select list already has a wildcard.
			if ( StringUtils3.equalsIgnoreCase(col.getAlias(), "*"))
	    		{
				mappedColumn = new SqlWildcardColumn(table);
	    		}
	    	else if(wildcardColumnExists)
				{
				mappedColumn = null;
				}
			else
				{
				// Without a wildcard, the column is read back from table by its alias.
				mappedColumn = new SqlGeneralColumn(table, col.getAlias());
				}
			}

		if (mappedColumn != null)
	    	selectColumns.add(mappedColumn);
		
		return true;
		}

	// Processes the column list, adding columns to the select list; columns that
	// are not select-list operations are also collected as pushed columns.
	protected static boolean processColumns(ExpressionContext batchCtx,
			  	SqlCollection<SqlColumn> columns, SqlTable table,
			  	SqlCollection<SqlColumn> selectList, SqlCollection<SqlColumn> pushedColumns,
			  	Hashtable<String, String> aggregatesConversionMap, SqlCollection<SqlColumn> aggregateColumns) throws Exception
		{
		@SuppressWarnings("unchecked")
		List<SqlExpression> selectedCols = (List<SqlExpression>)(List<?>)batchCtx.getOperations(OperationRank.SelectListItem);
        
		// Check whether the columns contain a wildcard.
		boolean wildcardColumnExists = false;
		for (SqlColumn col : columns)
			{
			if (StringUtils3.equalsIgnoreCase(col.getColumnName(), "*"))
		    	{
		    	wildcardColumnExists = true;
		    	break;
		    	}
			}

		for (SqlColumn col : columns)
			{
			boolean selectListItem = true;
	    	if(selectedCols != null)
	    		{
	    		for (SqlExpression expr : selectedCols)
	    			{
	    			if (expr == col)
	    				{
	    				selectListItem = false;
	    				break;
	    				}
	    			}	    			
	    		}

	    	// selectListItem is always passed as false here, so each column reaches the local
	    	// select list, subject to the wildcard rule. The first failure returns false, and
	    	// entries added for earlier columns stay in the lists.
	    	if (!processColumn(batchCtx, col, false, 
						aggregatesConversionMap, table,
				  		selectList, selectListItem? pushedColumns : null,
				  		wildcardColumnExists, aggregateColumns))
            	{
            	return false;
				}
			}

		return true;
		}
    
	protected static Hashtable<SqlColumn, SqlColumn> buildAliasMap(ExpressionContext batchCtx, 
	  	SqlCollection<SqlColumn> columns, SqlTable table,
	  	SqlCollection<SqlColumn> selectList, SqlCollection<SqlColumn> pushedColumns, 
	  	Hashtable<String, String> aggregatesConversionMap, SqlCollection<SqlColumn> aggregateColumns)
	    	throws Exception
		{
		// Check whether the select list contains a wildcard.
		boolean wildcardColumnExists = false;
		for (SqlColumn col : selectList)
			{
			if (StringUtils3.equalsIgnoreCase(col.getColumnName(), "*"))
		    	{
		    	wildcardColumnExists = true;
		    	break;
		    	}
			}

		// See if we have multiple columns which may yield the same result
		int numCols = columns.size();
		// identicalTo[j] holds 1 plus the index of the last earlier column equivalent to column j,
		// or 0 for none. For columns [A, B, A, A] it ends as [0, 0, 1, 3].
		int[] identicalTo = new int[numCols];
		for (int i = 0; i < numCols; i++)
			{
			for (int j = i + 1; j < numCols; j++)
				{
				if (isEquivalent(columns.get(i), columns.get(j)))
					identicalTo[j] = (i + 1);
				}
			}

		String[] aliasesArray = new String[numCols];

		// Map with what is there, add if missing.
		for (int i = 0; i < numCols; i++)
			{
			SqlColumn curColumn = columns.get(i);
			// If it's a duplicate, point to the same alias as the duplicated
			if (identicalTo[i] > 0)
				{
				// Columns are handled in order, so the referenced alias is already set. In the
				// example, column 3 copies column 2, which copied column 0.
				aliasesArray[i] = aliasesArray[identicalTo[i] - 1];
				continue;
				}

			// Try finding a matching column in the select-list.
			SqlColumn matchingColumn = findEquivalentColumn(curColumn, selectList);
			String newAlias = null;
			if (matchingColumn == null)
				{
				// If there's a wildcard column and this column is
				// not a formula column, we don't have to add it so
				// leave the alias null.
				if (!wildcardColumnExists || curColumn instanceof SqlFormulaColumn)
					{
					SqlColumn copyColumn = withNewAlias(curColumn);
					newAlias = copyColumn.getAlias();

					// The copy is registered as a select-list item, so it goes to pushedColumns
					// rather than the local list unless aggregate conversion applies. The alias is
					// kept whatever processColumn returns.
					processColumn(batchCtx, copyColumn, true, aggregatesConversionMap, table, selectList, pushedColumns,
								wildcardColumnExists, aggregateColumns);
					}
				}
			else
				{
				newAlias = matchingColumn.getAlias();
				}

			aliasesArray[i] = newAlias;
			}

		Hashtable<SqlColumn, SqlColumn> map = new Hashtable<SqlColumn, SqlColumn>();
		for (int i = 0; i < numCols; i++)
			{
			String curAlias = aliasesArray[i];

			if (curAlias != null)
				{
				// Each original column object maps to a bare column whose name and alias are both
				// the alias, ready for replaceColumns. Columns left with a null alias get no entry
				// and stay unchanged there.
				map.put(columns.get(i), new SqlGeneralColumn(null, curAlias, curAlias, null, false));
				}
			}

		return map;
		}
}
