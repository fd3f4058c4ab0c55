/*
 * Runs SQL UPDATE statements on top of the inherited insert machinery. In prepare() it decides
 * whether the statement goes to the source unchanged or whether the target rows must be located
 * first. To locate rows, it runs a key query (when SET values reference columns) or a criteria
 * query that fetches key values. Those rows are then either staged in the connection's update
 * cache and applied with one UPDATE ... SELECT from a temp table, or applied one UPDATE per row,
 * with a WHERE that matches the keys through numbered parameters. prepare() must run before
 * executeQuery3, since it stores the mode in executionMode2; executeQuery3 also reads the
 * columnReference flag, which chooseMode sets.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IDataMetadata;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Orchestrates execution of UPDATE statements, selecting among direct execution,
 * key-based row-by-row, criteria-based row-by-row, and in-memory cache bulk operations.
 * Key responsibilities: mode selection via {@link IQueryEvaluationResult},
 * bulk operation dispatch, in-memory table management via {@link UpdateCache},
 * and criteria validation (e.g., primary key in WHERE clause detection).
 */
class UpdateExecutor extends InsertExecutor
{
	public static final String IS_KEY_ATTRIBUTE = "IsKey";

	/**
	 * Constructor.
	 * Set insert optimization
	 */
	public UpdateExecutor()
	{
		// insertOptimization holds an option name, not a value. Pointing it at the update setting
		// means executeBulkFromResult reads this option and, when it equals BULK, uses the cache
		// table even when only one row matched.
		this.insertOptimization=DbOptions.UpdateOptimizationBehavior;
	}
	
	/**
	 * Executes an UPDATE statement, dispatching to the appropriate strategy
	 * based on execution mode (direct passthrough or optimized bulk operations).
	 *
	 * @return result set representing the number of rows affected
	 * @throws Exception if execution fails
	 */
	@Override
	protected IResultSet executeQuery3() throws Exception
	{
		
		// MODE_NONE means the statement needs no row lookup, so it runs as written through the
		// inherited path and none of the key, criteria or cache logic below applies.
		if( executionMode2==MODE_NONE)
		{
			return super.executeQuery2();
		}
		
		
		IResultSet rs=null;
		// The finally block closes the lookup result on every return and every exception; each
		// helper below reads rs to its end but leaves closing it to this method.
		try
		{
			// columnReference is true when a SET value is a column or a formula, so those source
			// values must be read for each row alongside the keys instead of being bound as
			// literals.
			if(columnReference)
			{
				rs=executeKeyQuery();
				// Bulk mode stages every row in the update cache; otherwise each row becomes its
				// own parameterised UPDATE.
				if(executionMode2==MODE_BULK)
				{
					return executeBulkFromColumns(rs);
				}
				else
				{
					return executeWithParams(rs,null);
				}
			}
			else
			{
				// The criteria query yields only key values, possibly from a VALUES list or an IN
				// subquery, so the SET list stays literal and the rows only drive the WHERE
				// clause.
				rs=executeCriteriaQuery();
				if(executionMode2==MODE_BULK)
				{
					return this.executeBulkFromResult(rs);
				}
				else
				{
					return executeRowByRow(rs,null);
				}
			}
		}
		finally 
		{
			if(rs!=null) {rs.close();}
		}
		
		
		
	
	
	}
	
	
	/**
	 * Verifies that the UPDATE operation is permitted in pass-through mode.
	 *
	 * @throws Exception if UPDATE statements are unsupported
	 */
	@Override
	protected void verifyPassthrough() throws Exception
    {
    	// The parent checks run first. The UPDATE-specific rejection needs all three conditions:
    	// pass-through checking is on, the connection reports no support for capability 4, and the
    	// parsed statement is an UPDATE.
    	super.verifyPassthrough();   	
		//1. If the provider doesn't support UPDATE, throw an exception.
		if(this.checkPassthrough&&
				!this.connection.supports(4)&&this.parser.getUpdate()!=null) throw createOperationException("UpdateStatement", "UPDATE");
   }        
	
	/**
	 * Prepares the UPDATE operation by binding parameters, applying rewrites,
	 * validating columns, and choosing the execution mode.
	 *
	 * @throws Exception if preparation fails
	 */
	@Override
	protected void prepare() throws Exception
	{
		// Meta-only connections stop here, so no binding, validation or mode choice happens and
		// executionMode2 keeps its current value.
		if(this.connection.isMetaOnly()) {return;}
		this.bindParameters();
		// Rewrites can replace the parsed statement, so the target table is re-read when any were
		// applied; later checks and all SQL building use this.table.
		if(this.applyRewrites())
		{
			this.table=getTable2();
		}
		
		// Updatability is checked only against a non-local source and only when pass-through is
		// enabled.
		if(!this.connection.getSettings().isLocal()&&this.passThroughEnabled)
		{
			this.checkTableUpdatable();
		}
		
		// The option defaults to the single check ReadOnly; validateUpdateColumns also honours
		// Nullable and NotExists when they are listed.
		String[] colOps=this.connection.getStringArrayOption(DbOptions.ValidateUpdateColumns, new String[]{"ReadOnly"});
        if(!this.connection.getSettings().isLocal()&&colOps!=null&&colOps.length>0)
        {
            // getTableCache fills this.tableCache, where validateUpdateColumns looks up the target
            // table by its lower-case name.
            this.getTableCache();
            validateUpdateColumns(this.connection, this.parser.getUpdate(), this.tableCache, colOps);
        }
		
        // Type validation runs only when the option is on and the parameter collection exists but
        // is empty, so statements with bound parameters skip it.
        if(!this.connection.getSettings().isLocal()&&this.connection.getBooleanOption(DbOptions.ValidateColumnType, false)&&this.parameters!=null&&parameters.size()==0)
        {
        	validateValueTypes(this.parser.getUpdate(),this.getColumnMetadata(getMetadata()));
        }
		
        // With non-key columns disallowed in WHERE, the visibility rewrite may swap in a new
        // parser. The method then returns before determineMode, leaving executionMode2 unchanged.
        if(!this.connection.getBooleanOption("AllowNonKeyColumnInWhereClause", true))
        {
        	getTableCache();

	        ColumnVisibilityModifier in =new ColumnVisibilityModifier(this.tableCache, this.getTable2(), true);
	        if(in.modify(parser))
	        {
	            this.replaceParser(parser);
	        }
        	return;
        }
        // The mode stored here is the one executeQuery3 branches on.
        this.executionMode2=this.determineMode();
		
	}
	
	/**
	 * Applies SQL syntax rewrites for UPDATE statements.
	 *
	 * @return true if rewrites were applied
	 * @throws Exception if rewriting fails
	 */
	@Override
	public boolean applyRewrites() throws Exception
	{
		return super.applyRewrites();
	}

    /**
     * Normalizes SQL for UPDATE execution.
     *
     * @param inParser SQL parser
     * @throws Exception if normalization fails
     */
    @Override
    public void normalizeQuery(SqlParser inParser) throws Exception
    {
        super.normalizeQuery(inParser);
    }
    
    /**
     * Template methods from BaseStatement: detect UPDATE ... SELECT,
     * select insert table from update.
     */
    @Override
    protected boolean isInsertFromSelect()
    {
        // A null parser, or a plain UPDATE without a nested SELECT, gives false.
        return this.parser != null && this.parser.getUpdate() != null
                && this.parser.getUpdate().getSelect() != null;
    }
    
    /**
     * Returns the table from within UPDATE ... SELECT.
     */
    @Override
    protected SqlTable getInsertTable()
    {
        if (this.parser != null && this.parser.getUpdate() != null
                && this.parser.getUpdate().getSelect() != null)
        {
            // Returns the table named inside the nested SELECT, not the UPDATE target; null when
            // there is no nested SELECT.
            return this.parser.getUpdate().getSelect().getTable();
        }
        return null;
    }
    
    /**
     * Checks whether bulk updates are enabled or supported for this statement.
     */
    @Override
    protected boolean isBulkInsertMode()
    {
        // True when either the connection-wide BatchOperationMode equals General (ignoring case),
        // or the statement kind reported for this statement contains BULK_UPDATE.
        return StringUtils3.equalsIgnoreCase("General", this.connection.getStringOption(DbOptions.BatchOperationMode, null))
                || StringUtils3.contains(connection.getStatementKind(this.parser.getStatement()),
                        "BULK_UPDATE");
    }
    
    /**
     * Builds the bulk UPDATE ... SELECT SQL for batch operations.
     */
    @Override
    protected String buildInsertSelectSql(
            SqlCollection<SqlColumn> columnCollection, ColumnInfo[] columns)
            throws Exception
    {
        // Example: if buildColumns renders the SET columns as [Name] and columns holds one info
        // aliased Id, allColumns is "[Name], [Id]". The result is then UPDATE <table> ([Name],
        // [Id]) (SELECT [Name], [Id] FROM <temp table>), where the temp table is derived from
        // this.table by SqlUtilities.buildTempTable.
        SqlBuilder typeBuilder = SqlBuilder.createBuilder();
        String columnListStr = typeBuilder.buildColumns(columnCollection);

        StringBuilder columnsBuilder = new StringBuilder(columnListStr);
        for (ColumnInfo ci : columns)
        {
            // The alias wins over the column name whenever one is set.
            String colName = "[" + ((!StringUtils3.isNullOrEmpty(ci
                    .getColumnAlias())) ? ci.getColumnAlias()
                    : ci.getColumnName()) + "]";
            columnsBuilder.append(", ").append(colName);
        }

        String allColumns = columnsBuilder.toString();
        // The builder is cleared and reused, so the column list must be captured in allColumns
        // first; that list appears twice in the statement.
        columnsBuilder.setLength(0);

        String tableSql = typeBuilder.buildTable(this.table);
        columnsBuilder.append("UPDATE ").append(tableSql).append(" (").append(allColumns)
                .append(") (" + "SELECT ").append(allColumns).append(" FROM ")
                .append(typeBuilder
                        .buildTable(SqlUtilities.buildTempTable(this.table)))
                .append(")");
        return columnsBuilder.toString();
    }
	
	/**
	 * Determines the optimal execution mode: direct (0), bulk through the cache (1)
	 * or row by row (2).
	 *
	 * @param rsm result set metadata
	 * @param inputStatement the SQL statement
	 * @return optimal execution mode
	 * @throws Exception if mode selection fails
	 */
	@Override
	protected int chooseMode(IDataMetadata rsm, SqlStatement inputStatement) throws Exception
    {
		// Without a named target table there is nothing to look rows up in, so the statement runs
		// directly.
		if(this.table==null||StringUtils3.isNullOrEmpty(this.table.getName())) return MODE_NONE;
		// With AllowUpdatesWithoutKey on, the statement runs directly, unless its WHERE uses IN
		// and the connection does not report support for "in".
		if((this.connection.getBooleanOption(DbOptions.AllowUpdatesWithoutKey, false)&&
				(this.connection.supports("in")||!this.containsInClause(inputStatement.getCriteria())))) return MODE_NONE;
        // A Complete result from the query evaluation means the connection can execute this update
        // as a whole, so no row lookup is needed.
        IQueryEvaluationResult qer=this.connection.getQueryEvaluation().canExecuteCUD(
        		new SQLQuery(this.parser, this.resultSetType, null, null));
        if(ResultInfo.Complete==qer.getResultInfo()) return MODE_NONE;
        
        //determine if any updated column takes its value from another column
        SqlUpdateStatement updateStatement = this.parser.getUpdate();
		// The scan stops at the first SET item whose value is a column or formula. A subquery
		// value met before that forces direct execution; one after it is not reached.
		if (updateStatement != null)
		{
			SqlCollection columns = updateStatement.getColumns();
			if (columns != null)
			{
				for (int i = 0; i < columns.size(); i++)
				{
					SqlColumn column = (SqlColumn) columns.get(i);
					SqlExpression sqlExpression = column.getValueExpr();
					if (sqlExpression instanceof SqlGeneralColumn || sqlExpression instanceof SqlFormulaColumn)
					{
						columnReference = true;
						break;
					}
					else if (sqlExpression instanceof SqlSubQueryExpression)
					{
						return MODE_NONE;
					}
				}
			}
		}
		
		SqlCollection<SqlColumn> keys=getKeyColumns();
		
        // Columns whose metadata marks VALID_IN_WHERE_KEY as true may appear in WHERE beside the
        // keys without losing the direct path.
        SqlCollection<SqlColumn> validInWhereColumn = new SqlCollection<SqlColumn>();
		for (ColumnInfo columnInfo : getColumnMetadata(rsm))
		{
			String columnName = columnInfo.getColumnName();
			if(StringUtils3.toBoolean(columnInfo.getExtraInfo(VALID_IN_WHERE_KEY), false)){
				validInWhereColumn.add(new SqlGeneralColumn( columnName, columnName));
			}
		}
        SqlConditionNode where=inputStatement.getCriteria();
        
        //a simple key match is executed directly
        if(!columnReference&&this.isSimpleKeyMatch(where, keys, validInWhereColumn))
        {
        	this.getTableCache();
        	checkWritable(this.parser.getUpdate(), this.tableCache);
        	return MODE_NONE;
        }
        
		// General is tested first because isBulkInsertMode is also true for it. So General yields
		// row-by-row MODE_MULTIPLE, and only a BULK_UPDATE statement kind reaches MODE_BULK.
		if(StringUtils3.equalsIgnoreCase("General", this.connection.getStringOption(DbOptions.BatchOperationMode, null)))
		{
			return MODE_MULTIPLE;
		}
		if(this.isBulkInsertMode())
		{
			return MODE_BULK;
		}
		else
		{
			return MODE_MULTIPLE;
		}
    }
	
	/**
	 * Returns the configured null value type for updates.
	 *
	 * @return the null value type identifier
	 */
	@Override
	protected int getNullValueType()
	{
		// batchSize doubles as a cache for the null-handling flags. Zero means not yet computed,
		// so a helper result of zero is recomputed on each call.
		if(this.batchSize==0)
		{
			batchSize=ValueHelper.getNullHandlingFlags(this.connection, 2);
		}
		return batchSize;
	}
	/**
	 * Template methods from Update statement operation. provide the key column
	 * 	of this table
	 */
	protected SqlCollection<SqlColumn> getKeyColumns() throws Exception
	{
		// Computed once per executor from the ColumnLister provider for the current metadata and
		// statement, then reused by chooseMode and buildParsedQuery.
		if(this.keyColumnsCache==null){
			this.keyColumnsCache=((ColumnLister)provider.getByClass(ColumnLister.class)).listColumns(this.getMetadata(), this.getParser().getStatement());
		}
		return this.keyColumnsCache;
	}
	/**	
	 *  Builds the UPDATE statement SQL without a WHERE clause.
	 */
	protected String buildUpdateStatementSql(SqlCollection<SqlColumn> columns) throws Exception
	{
		SqlUpdateStatement updateStatement=this.getParser().getUpdate();
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
        sqlBuilder.setUpdateStatement(updateStatement);
        sqlBuilder.setUpdateColumns(columns);
        // The criteria are cleared so that callers append their own per-row WHERE. The SET list
        // comes from the columns argument, not from the parsed statement.
        sqlBuilder.setCriteria(null);
		return sqlBuilder.build();
	}
	/**
	 * build select sql, with key columns, allowed table, criteria
	 */
	protected String buildSelectForKeys(SqlCollection<SqlColumn> columns) throws Exception
	{
		// Rows cannot be looked up without key columns, so an empty list fails before any SQL is
		// built.
		if(columns.size()==0)
        {
            throw new Exception("This update, delete or upsert operation requires a primary key.");
        }
        final SqlConditionNode where = this.getParser().getStatement().getCriteria();
        SqlSelectStatement selectStatement = new SqlSelectStatement(null);
	    selectStatement.setColumns(columns);
	    SqlUpdateStatement updateStatement = this.parser.getUpdate();
		// When the UPDATE has a FROM clause, the lookup selects from those tables so that joined
		// columns in WHERE resolve; otherwise it selects from the target table alone.
		if(updateStatement!=null && updateStatement.getFromClause()!=null && updateStatement.getFromClause().size()>0)
		{
	    	selectStatement.setTables(updateStatement.getFromClause());
		}else{
	    	selectStatement.setTable(this.table);
		}

	    // Without a WHERE, the lookup returns the keys of every row in the table.
	    if (where != null) {
	    	selectStatement.setCriteria(where);
	    }
	    SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
	    sqlBuilder.setStatement(selectStatement);
	    return sqlBuilder.build();

	}
	
	boolean isColumnReference()
	{
		return columnReference;
	}
    
    /**
     * Checks if an update has any "in" clause.
     *
     * @param where the SQL condition node to check
     * @return true if there is an in clause
     */
    private boolean containsInClause(SqlExpression where)
    {
    	// Walks AND/OR nodes depth first and returns on the first IN criterion; any other node
    	// kind counts as containing no IN.
    	if(where instanceof SqlCondition)
    	{
    		SqlCondition sqlCondition=(SqlCondition)where;
    		if(this.containsInClause(sqlCondition.getLeft())) return true;
    		if(this.containsInClause(sqlCondition.getRight())) return true;
    	}
    	else if(where instanceof SqlCriteria)
    	{
    		if(((SqlCriteria)where).getOperator()==ComparisonType.IN) return true;
    	}
    	return false;
    }
    
    /**
     * Executes a normal criteria query. The query will return key columns. Use the key columns to update tables,
	 * or generate a conditional expression to find rows to update.
     */
    private IResultSet executeCriteriaQuery() throws Exception{
    	// The query shape, and which parameters go with it, are chosen by buildParsedQuery.
    	ParsedQuery parsedQuery=this.buildParsedQuery();
		return this.executeParsedQuery(parsedQuery.getParser(),parsedQuery.getParameters());

    }
    /**
     * Executes an update by key column query. Returns key columns and data columns.
     */
    private IResultSet executeKeyQuery() throws Exception{
		// Column order matters: referenced SET source columns come first, in SET order, then key
		// columns in metadata order. executeWithParams and executeBulkFromColumns map result
		// columns by this position.
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		SqlCollection<SqlColumn> statementColumns = this.parser.getStatement().getColumns();
		for (int i = 0; i < statementColumns.size(); i++)
		{
			SqlColumn column = statementColumns.get(i);//columns referenced by the SET values are selected as well.
			SqlExpression sqlExpression = column.getValueExpr();
			if(sqlExpression instanceof SqlGeneralColumn){
				columns.add((SqlGeneralColumn)sqlExpression);
			}else if(sqlExpression instanceof SqlFormulaColumn){
				columns.add((SqlFormulaColumn)sqlExpression);
			}
		}
		
		// Expand query columns with run-time values for all key columns specified.
		for (ColumnInfo columnInfo : getColumnMetadata(this.getMetadata()))
		{
			String columnName = columnInfo.getColumnName();
			
			// If this column is marked as a key column, add it to the column list.
			if (columnInfo.getIsKey())
			{
				// Each key is qualified with the table it belongs to, found in the UPDATE's FROM
				// clause or join tree; a key whose table is not found there stops the update.
				SqlTable sqlTable = this.findTableFor(columnInfo);
				if(sqlTable==null){
					throw ErrorFactory4.create("Update", "The table [{0}] does not exist.", 
							new Object[]{columnInfo.getTableName()});
					
				}
				columns.add(new SqlGeneralColumn(sqlTable, columnName, columnName));
			}
		}

		String sql=this.buildSelectForKeys(columns);
		// The original parameters go with this query because buildSelectForKeys reuses the
		// original WHERE.
		ParsedQuery parsedQuery=new ParsedQuery(SqlParser.Parse(sql), this.parameters);
		return this.executeParsedQuery(parsedQuery.getParser(),parsedQuery.getParameters());

	
	}
    
    private SqlTable findTableFor(ColumnInfo columnInfo)
	{
		// With a FROM clause, its tables are searched in order and the first match wins. The
		// result is null when none match, even if this.table would have matched.
		SqlCollection fromUpdate = this.parser.getUpdate().getFromClause();
		if(fromUpdate!=null&&fromUpdate.size()>0)
		{
			for(int i=0;i<fromUpdate.size();i++)
			{
				SqlTable sqlTable = this.findTableIn((SqlTable)fromUpdate.get(i),columnInfo);
				if(sqlTable!=null) {return sqlTable;}
			}
			return null;
		}else{
			return this.findTableIn(this.table,columnInfo);
		}
	}
	
	/**
	 * Find the table that match the column, with nested join.
	 *
	 * @param sqlTable the table to search, with its joins
	 * @param columnInfo the column whose table is searched
	 */
	private SqlTable findTableIn(SqlTable sqlTable, ColumnInfo columnInfo)
	{
		// Matches names case-insensitively, searching depth first: the table itself, then its join
		// chain, then its nested join.
		if(sqlTable==null) return null;
		if(StringUtils3.equalsIgnoreCase(sqlTable.getName(), columnInfo.getTableName())) return sqlTable;
		if(sqlTable.getJoin()!=null && sqlTable.getJoin().getTable()!=null)
		{
			SqlTable findInJoin = this.findTableIn(sqlTable.getJoin().getTable(),columnInfo);
			if(findInJoin!=null) return findInJoin;
		}
		if(sqlTable.getNestedJoin()!=null)
		{
			SqlTable findInNestedJoin  = this.findTableIn(sqlTable.getNestedJoin(),columnInfo);
			if(findInNestedJoin!=null) return findInNestedJoin;
		}
		return null;
	}
    /**
     * Builds the query that selects the key values of the rows to update.
     */
    private ParsedQuery buildParsedQuery() throws Exception
    {
    	// Two WHERE shapes avoid reusing the original criteria: an IN over the single key column,
    	// and AND/OR trees of key equalities. Anything else falls back to selecting keys with the
    	// original WHERE.
    	SqlCollection<SqlColumn> keyColumns=this.getKeyColumns();
    	SqlConditionNode where = this.parser.getStatement().getCriteria();
		if(where!=null)
		{
			// Only a bare IN on a plain column qualifies, and only when the table has exactly one
			// key column and it is that column, compared ignoring case.
			if(where instanceof SqlCriteria&&((SqlCriteria)where).getLeft() instanceof SqlGeneralColumn&&((SqlCriteria)where).getOperator()==ComparisonType.IN){
				SqlCriteria criteria=(SqlCriteria)where;
				SqlGeneralColumn sqlColumn=(SqlGeneralColumn)criteria.getLeft();
				if(keyColumns.size()==1&&StringUtils3.equalsIgnoreCase(sqlColumn.getColumnName(), keyColumns.get(0).getColumnName()))
				{
					String keyName=keyColumns.get(0).getColumnName();
					SqlExpression exprInIn = criteria.getRight();
					// Example: WHERE Id IN (1, 2, 3) gives three single-value rows, so the key
					// values come from a VALUES derived table instead of a query against the
					// source.
					if(exprInIn instanceof SqlExpressionList)
					{
						SqlCollection<SqlExpression> valueLists=new SqlCollection<SqlExpression>();
						SqlExpression[] exprList=((SqlExpressionList)exprInIn).getExprList();
						for (SqlExpression sqlExpression : exprList)
						{
							valueLists.add(sqlExpression);
						}
						return this.buildValuesQuery(keyColumns, valueLists);
					}else if(exprInIn instanceof SqlSubQueryExpression){
						return this.buildInQuery((SqlSubQueryExpression)exprInIn,keyName);
					}
				}
			}else if(where instanceof SqlCriteria&&((SqlCriteria)where).getOperator()==ComparisonType.EQUAL||where instanceof SqlCondition){
				SqlCollection<SqlExpression> valueLists=buildValueLists(where,keyColumns);
				// null means the tree was not a complete set of key equalities, so the generic key
				// select below is used.
				if(valueLists!=null)
				{
					return this.buildValuesQuery(keyColumns, valueLists);
				}
			}
		}
		String sql=this.buildSelectForKeys(keyColumns);
		return new ParsedQuery(SqlParser.Parse(sql), this.parameters);
    }
    
    /**
     * build value query
     *
     * @param keyColumns the key columns to select
     * @param valueLists the key values, one list per row
     */
    private ParsedQuery buildValuesQuery(SqlCollection<SqlColumn> keyColumns, SqlCollection<SqlExpression> valueLists) throws Exception
	{
        // The derived table's column list uses bare key names, while the select list keeps the key
        // columns as given. The derived table carries the target table's alias, so alias-qualified
        // keys still resolve.
        SqlSelectStatement selectStatement = new SqlSelectStatement(null);
        SqlCollection<SqlColumn> columns=new SqlCollection<SqlColumn>();
        for (SqlColumn sqlColumn : keyColumns)
		{
      		columns.add(new SqlGeneralColumn(sqlColumn.getColumnName()));
		}
        // Each entry of valueLists is one row of the derived table: either a single expression
        // from an IN list, or an expression list from buildValueLists holding one value per key.
        SqlTableValues tvf = new SqlTableValues("VALUES_DERIVED_TABLE",this.table.getAlias(),valueLists,(SqlCollection)columns);
        selectStatement.setTable(SqlTable.createBuilder(this.table.getCatalog(), this.table.getSchema(), "VALUES_DERIVED_TABLE")
        		.setAlias(this.table.getAlias()).setJoin(null).setNestedJoin(null).setQuery(null).setTableValueFunction(tvf ).build());
        selectStatement.setColumns(keyColumns);
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
	    sqlBuilder.setStatement(selectStatement);
        return new ParsedQuery(SqlParser.Parse(sqlBuilder.build()), this.parameters);
    }
    

    /**
     * build in query
     *
     * @param sqlSubQueryExpression the sub query of the IN criteria
     * @param keyName the key column name
     */
    private ParsedQuery buildInQuery(SqlSubQueryExpression sqlSubQueryExpression, String keyName) throws Exception {
		// The subquery becomes a derived table aliased with the target table's name, and its first
		// column is selected under the key name, so the lookup yields key values directly.
		SqlQueryStatement queryStatement = sqlSubQueryExpression.getQuery();
		SqlCollection<SqlColumn> columns = sqlSubQueryExpression.getQuery().getColumns();
		if(columns==null||columns.size()==0){
			throw ErrorFactory4.create("Core", "There should be at least one column for the IN criteria.", new Object[0]);
		}

		SqlSelectStatement selectStatement = new SqlSelectStatement(null);
		SqlCollection<SqlColumn> selectColumns = new SqlCollection<SqlColumn>();
		SqlColumn columnInSub = columns.get(0);// get the first column
		SqlGeneralColumn rewritenColumn = new SqlGeneralColumn(columnInSub.getAlias(),keyName);// use keyName as the column name in the query.
		selectColumns.add(rewritenColumn);
		selectStatement.setColumns(selectColumns);
		
		selectStatement.setTable(SqlTable.createNestedQueryBuilder(queryStatement).setAlias(this.table.getName()).build());
		// Only parameters the subquery uses are carried over, looked up by name in
		// this.parameters. An unknown one is skipped when AllowUserVariables is on and otherwise
		// fails the bind.
		QueryParameterCollection newQueryParameters=new QueryParameterCollection();
		
		//CollectParameters from select statement
		SqlCollection<SqlValueExpression> parameterList=queryStatement.getParameterList();
		if(parameterList!=null){
			for (SqlValueExpression param: parameterList) {
				if(!param.isParameter()) {continue;}
	            QueryParameter tempParam=CriteriaUtil.findParameter(
	    				this.parameters, param.getParameterName());
	        	if(tempParam!=null){
	        		newQueryParameters.add(tempParam);
	        	}else if(provider.getBooleanProperty("AllowUserVariables", false)){
	        		continue;
	        	}else{
	        		throw new ConnectorException("CDataStatement",ErrorFactory4.format("Unable to bind the parameter: {0}.",new Object[]{ param.getParameterName()}));
	        	}
	        }
		}
		
		return new ParsedQuery(SqlParser.Parse(SqlBuilder.createBuilder().build(selectStatement)), newQueryParameters);
	}


    /**
     * Guards the direct path for a plain UPDATE or DELETE. It throws error 405 unless there is a
     * WHERE clause, the table has at least one key column, and every key column passes the cached
     * table's contains check. Null input, a missing table cache or a nested SELECT return without
     * any check.
     */
    private static void checkWritable(final SqlStatement stmt, final Hashtable<String, CachedColumns> cFlatTables)
            throws Exception
    {
        if (stmt == null || cFlatTables == null) { return; }

        boolean isUpdadteNested = stmt instanceof SqlUpdateStatement && ((SqlUpdateStatement) stmt).getSelect() != null;
        boolean isDeleteNested = stmt instanceof SqlDeleteStatement && ((SqlDeleteStatement) stmt).getSelect() != null;

        if (isUpdadteNested || isDeleteNested) { return; }

        if (stmt instanceof SqlUpdateStatement || stmt instanceof SqlDeleteStatement)
        {
            // The cached table is looked up by its lower-case table name.
            CachedColumns table = cFlatTables.get(stmt.getTableName().toLowerCase());

            if (stmt.getCriteria() != null)
            {
                boolean hasPk = false;
                boolean allPkVisible = true;

                for (int i = 0; i < table.size(); i++)
                {
                    if (!table.isKey(i))
                    {
                        continue;
                    }

                    hasPk = true;

                    // If there is a pk in non-allow table, we can not update or delete.
                    if (!table.contains(table.getColumn(i)))
                    {
                        allPkVisible = false;
                        break;
                    }
                }
                if (!hasPk || !allPkVisible)
                {
                    throw SqlErrorFactory.createException(405);
                }
            }
            else
            {
                throw SqlErrorFactory.createException(405);
            }
        }
    }

    /**
     * Applies the checks listed in ops to each SET column of an UPDATE without a nested SELECT,
     * throwing at the first failure. ReadOnly rejects read-only columns unless
     * allowreadonlycolumnsinupdate is on; Nullable rejects a literal NULL for a non-nullable
     * column; NotExists rejects columns the cache does not know. A table missing from the cache
     * skips all checks.
     */
    private static void validateUpdateColumns(ConnectionContext connection, SqlUpdateStatement updateStatement, Hashtable<String, CachedColumns> cTables, String[] ops) throws Exception
{
    	if (updateStatement == null||cTables == null){ return;}
        if(updateStatement.getSelect()!=null){return;}

        CachedColumns columns = cTables.get(updateStatement.getTableName().toLowerCase());
        if(columns!=null){
        	boolean ro=StringUtils3.indexOf(ops,"ReadOnly")>-1;
        	boolean n=StringUtils3.indexOf(ops,"Nullable")>-1;
        	boolean ne=StringUtils3.indexOf(ops,"NotExists")>-1;
        	
        	for (SqlColumn sc : updateStatement.getColumns()){
    			// ce records whether the cached table has the column; the read-only and nullable
    			// checks apply only to known columns.
    			boolean ce=columns.hasColumn(sc.getColumnName());
    			if(ro&&ce&&columns.isReadonly(sc.getColumnName())&&!connection.getBooleanOption("allowreadonlycolumnsinupdate", false)){
    				throw ErrorFactory4.create("ReadOnlyException", "Column [{0}] could not be updated. This column is read-only.",
    	                    new Object[]{sc.getColumnName()});
    			}else if(n&&ce&&!columns.isNullable(sc.getColumnName())&&sc.getValueExpr().evaluate()==SqlValue.getNullValueInstance()){
    				throw ErrorFactory4.create("NullableException", "Column [{0}] could not be updated. This column can`t be null.",
    	                    new Object[]{sc.getColumnName()});
    			}else if(ne&&!ce){
    				throw ErrorFactory4.create("NotExistsException", "Column [{0}] could not be updated. This column doesn't exist.",
    	                    new Object[]{sc.getColumnName()});
    			}
        	}
        }
}

    /**
     * Returns true if all the criteria in the statement joined by logic operator
     * op.
     */
    private static boolean allLogicOp(SqlExpression where, SqlLogicalOperator op)
    {
        // Leaves count as true, so a single criterion or a null WHERE passes. Example: a=1 AND
        // (b=2 OR c=3) fails at the inner OR.
        if (where instanceof SqlCondition)
		{
            SqlCondition sqlCondition =(SqlCondition)where;
			if(sqlCondition.getLogicOp()!=op) {return false;}
            if(allLogicOp(sqlCondition.getLeft(),op)&&allLogicOp(sqlCondition.getRight(),op)) {return true;}
            return false;
        }
        return true;
    }
    /**
     * Returns true if all the criteria use the comparison operator op.
     */
    private static boolean allOperators(SqlExpression where, ComparisonType op)
    {
        // Only criterion leaves are tested here; the logic operators joining them are left to
        // allLogicOp. Example: a=1 AND b>2 fails at b>2.
        if (where instanceof SqlCondition)
		{
            SqlCondition sqlCondition =(SqlCondition)where;
            if(allOperators(sqlCondition.getLeft(),op)&&allOperators(sqlCondition.getRight(),op)) {return true;}
            return false;
        }
        else if (where instanceof SqlCriteria)
		{
			SqlCriteria criteria = (SqlCriteria) where;
			if (criteria.getOperator() != op) {return false;}
		}
        return true;
    }
    
    /**
     * Like a=1 and b=2
     */
    private static SqlCollection<SqlExpression> buildValueLists(SqlConditionNode where, SqlCollection<SqlColumn> keyColumns)
	{
    	// Example with keys (a, b): (a=1 AND b=2) OR (a=3 AND b=4) collects [1,2] and [3,4] and
    	// returns them. a=1 alone collects [1,null], which fails the completeness check, so null
    	// is returned.
    	SqlCollection<SqlExpression> valueLists=new SqlCollection<SqlExpression>();
		//(a=1 and b=2) or (a=3 and b=4) or (a=5 and b=6)
		if(collectValueLists(where, keyColumns, valueLists)){
			boolean full=true;
			for (SqlExpression sqlExpression : valueLists) {
				SqlExpression[] exprList=((SqlExpressionList)sqlExpression).getExprList();
				// Every row must hold exactly one non-null value per key column, in key order.
				if(exprList.length!=keyColumns.size()) {full=false;break;}
				for (SqlExpression sqlExpression2 : exprList) {
					if(sqlExpression2==null) {full=false;break;}
				}
				if(!full) {break;}
			}
			if(full){
				return valueLists;
			}
		}
		return null;
	
	}
    /**
     * Not equal operator is not supported.
     * (a=1 and b=2) or (a=3 and b=4) or (a=5 and b=6)
     */
    private static boolean collectValueLists(SqlConditionNode where, SqlCollection<SqlColumn> keyColumns, SqlCollection<SqlExpression> lists)
    {
    	// Fills value slots in the last list of lists. OR branches open a new list before
    	// recursing; AND branches fill the current one.
    	if(where==null||lists==null){return false;}
    	
        if (where instanceof SqlCriteria)
        {
            SqlCriteria sqlCriteria = (SqlCriteria)where;
            // Only EQUAL between a plain column and a value expression, in either order, counts.
            if(sqlCriteria.getOperator()!=ComparisonType.EQUAL) {return false;}
            SqlColumn key;
            SqlExpression value;
            if(sqlCriteria.getLeft() instanceof SqlGeneralColumn&&sqlCriteria.getRight() instanceof SqlValueExpression)
            {
            	key=(SqlColumn)sqlCriteria.getLeft();
            	value=sqlCriteria.getRight();
            }
            else if(sqlCriteria.getRight() instanceof SqlGeneralColumn&&sqlCriteria.getLeft() instanceof SqlValueExpression)
            {
            	key=(SqlColumn)sqlCriteria.getRight();
            	value=sqlCriteria.getLeft();
            }else{
            	return false;
            }
            // The value lands in the slot of the matching key. A column that matches no key ends
            // the loop and falls through to return false, so one non-key predicate disqualifies
            // the whole tree.
            for(int col=0;col<keyColumns.size(); col++)
            {
                if(!StringUtils3.equalsIgnoreCase(keyColumns.get(col).getColumnName(), key.getColumnName())) {continue;}
                if(lists.size()==0){
                    lists.add(new SqlExpressionList(new SqlExpression[keyColumns.size()]));
                }
                SqlExpression[] lastExprList=((SqlExpressionList)lists.get(lists.size()-1)).getExprList();
                // A second value for the same key within one row, as in a=1 AND a=2, disqualifies
                // the tree.
                if(lastExprList[col]!=null) {return false;}
                lastExprList[col]=value;
                return true;
            }
        }
        else if (where instanceof SqlCondition)
		{
		    // Under AND, both sides must be a criterion or another AND, so that their values fill
		    // the same row.
		    if( ((SqlCondition) where).getLogicOp()==SqlLogicalOperator.And)
		    {
		    	boolean leftAndLogic=false;
		    	SqlExpression leftExpr = ((SqlCondition) where).getLeft();
		    	if(leftExpr instanceof SqlCondition&&((SqlCondition)leftExpr).getLogicOp()==SqlLogicalOperator.And)
		    	{
		    		leftAndLogic=true;
		    	}
		    	else if(leftExpr instanceof SqlCriteria)
		    	{
		    		leftAndLogic=true;
		    	}
		    	
		    	boolean rightAndLogic=false;
		    	SqlExpression rightExpr = ((SqlCondition) where).getRight();
		    	if(rightExpr instanceof SqlCondition&&((SqlCondition)rightExpr).getLogicOp()==SqlLogicalOperator.And)
		    	{
		    		rightAndLogic=true;
		    	}else if(rightExpr instanceof SqlCriteria)
		    	{
		    		rightAndLogic=true;
		    	}
		    	if(leftAndLogic&&rightAndLogic){
			    	if(!collectValueLists((SqlConditionNode)leftExpr, keyColumns, lists)) {return false;}
			        if(!collectValueLists((SqlConditionNode)rightExpr, keyColumns, lists)) {return false;}
			        return true;
		    	}else{
		    		return false;
		    	}
		    	
		    }else if(((SqlCondition) where).getLogicOp()==SqlLogicalOperator.Or){
		    	// Under OR, each side that is an AND or a criterion starts its own row. A side
		    	// that is itself an OR leaves its flag false, and the tree fails.
		    	boolean leftAndLogic=false;
		    	SqlExpression leftExpr = ((SqlCondition) where).getLeft();
		    	if(leftExpr instanceof SqlCondition&&((SqlCondition)leftExpr).getLogicOp()==SqlLogicalOperator.And)
		    	{
                    lists.add(new SqlExpressionList(new SqlExpression[keyColumns.size()]));
                    leftAndLogic=collectValueLists((SqlConditionNode)leftExpr, keyColumns, lists);
		    	}
		    	else if(leftExpr instanceof SqlCriteria)
		    	{
                    lists.add(new SqlExpressionList(new SqlExpression[keyColumns.size()]));
                    leftAndLogic=collectValueLists((SqlConditionNode)leftExpr, keyColumns, lists);
		    	}
		    	
		    	boolean rightAndLogic=false;
		    	SqlExpression rightExpr = ((SqlCondition) where).getRight();
		    	if(rightExpr instanceof SqlCondition&&((SqlCondition)rightExpr).getLogicOp()==SqlLogicalOperator.And)
		    	{
                    lists.add(new SqlExpressionList(new SqlExpression[keyColumns.size()]));
                    rightAndLogic=collectValueLists((SqlConditionNode)rightExpr, keyColumns, lists);
		    	}
		    	else if(rightExpr instanceof SqlCriteria)
		    	{
                    lists.add(new SqlExpressionList(new SqlExpression[keyColumns.size()]));
                    rightAndLogic=collectValueLists((SqlConditionNode)rightExpr, keyColumns, lists);
		    	}
                
                return leftAndLogic&&rightAndLogic;
		    	
	        }else{
		    	return false;
		    }
        }
      	return false;
    }
    /**
     * Returns true when,
     * 1. all criteria joined by LogicOp.AND
     * 2. all criteria operator are EQUAL.
     * 3. all columns in statement are in the criteria operators.
     */
    private boolean isSimpleKeyMatch(SqlConditionNode where, SqlCollection<SqlColumn> allColumns,
    		SqlCollection<SqlColumn> allTestColumns)
    {
        // Example with keys [Id] and valid columns [Status]: Id=1 AND Status='x' indexes {id,
        // status}, and 1 key plus 1 valid column equals 2, so true. Id=1 AND Name='y' gives 1 plus
        // 0 against 2, so false.
        if(!allLogicOp(where,SqlLogicalOperator.And)) return false;
        if(!allOperators(where,ComparisonType.EQUAL)) return false;
        // A table with no key columns counts as a match.
        if(allColumns.size()==0) {return true;}

        List l= CriteriaColumns.collectColumns(where);
        
        if(l==null||l.size()==0) {return false;}
        
        //1. index the criteria columns by lower-case name
        Hashtable<String,SqlColumn> htCol=new Hashtable<String,SqlColumn>();
        
        //2. every key column must appear in the criteria
        for (SqlColumn sqlColumn : (List<SqlColumn>)l) {
        	htCol.put(sqlColumn.getColumnName().toLowerCase(), sqlColumn);
		}
        for (SqlColumn sqlColumn : allColumns) {
			// Any key missing from the criteria fails the match.
			if(!htCol.containsKey(sqlColumn.getColumnName().toLowerCase())) return false;
		}
        
        //3. the other criteria columns must be columns valid in WHERE
        int allTestColumnsCount=0;
        for (SqlColumn sqlColumn : allTestColumns) {
			if(htCol.containsKey(sqlColumn.getColumnName().toLowerCase())) allTestColumnsCount++;
		}
        // Every distinct criteria column must be accounted for either as a key or as a column
        // valid in WHERE.
        return allColumns.size()+allTestColumnsCount==htCol.size();
    }
	/**
	 * Returns the infos of the updated columns followed by the key columns.
	 */
    private ColumnInfo[] filterInfos(SqlCollection<SqlColumn> updatedColumns, ColumnInfo[] infos)
    		throws Exception
    {
        // Updated non-key columns keep the order of infos, not SET order. Key columns are added at
        // the end whether or not they are updated; this list is the column layout of the cache
        // table.
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        List<ColumnInfo> keyColumns = new ArrayList<ColumnInfo>();
        for (ColumnInfo columnInfo : infos)
        {
        	if(columnInfo.getIsKey())
        	{
                keyColumns.add(columnInfo);
        	}
        	else if (updatedColumns != null)
            {
                for (SqlColumn column : updatedColumns)
                {
                    if(column.getColumnName().equalsIgnoreCase(columnInfo.getColumnName()))
                    {
                        columns.add(columnInfo);
                        break;
                    }
                }
            }
        }
        
        columns.addAll(keyColumns);
        return columns.toArray(new ColumnInfo[columns.size()]);
    }
    private void appendValues(SqlCollection<SqlColumn> updateColumns, ColumnInfo[] infos, HashMap indexes, Vector values)
			throws Exception
	{
		// Builds the per-row template: converted SET values sit at positions 0..n-1 under
		// lower-cased names in indexes, and result column names (alias first) map to the following
		// positions, which each row fills by appending. Example: SET a=5, b=NULL over result [Id]
		// gives values ["5", null-handled] and indexes {a:0, b:1, Id:2}.
		int index=0;
		if(updateColumns!=null)
		{
			SqlValue sqlValue;
			DataTypeConverter valueConverter = connection.getValueConverter();
			for (SqlColumn sqlColumn : updateColumns)
			{
	            if (sqlColumn.getValueExpr() instanceof SqlSubQueryExpression)
	            {
					throw ErrorFactory4.create("UpdateStatement", "SubQuery is not supported in a Update statement.", new Object[0]);
	            }
	            sqlValue=sqlColumn.evaluateValue();
	            if (sqlValue != null)
	            {
	                // An SQL NULL value goes through the connection's null handling, while a
	                // missing SqlValue becomes the string NULL.
	                if (SqlValueType.NULL == sqlValue.getValueType())
	                {
	                    values.add(ValueHelper.applyNullHandling(null, getNullValueType()));
	                }
	                else
	                {
			            values.add(valueConverter.convertToString(sqlValue
			                    .getOriginalValue()));
	                }
			    }
			    else
			    {
	                values.add("NULL");
			    }
			    indexes.put(sqlColumn.getColumnName().toLowerCase(), index++);
			}
			
		}
		if(infos!=null)
		{
			for (ColumnInfo columnInfo: infos)
			{
			    String name = !StringUtils3.isNullOrEmpty(columnInfo.getColumnAlias())?columnInfo.getColumnAlias():columnInfo.getColumnName();
				indexes.put(name, index++);
			}
			
		}
	}
	
	private void setValues(SqlCollection<SqlColumn> updateColumns, ColumnInfo[] infos, HashMap indexes, Vector values)
			throws Exception
	{
		// Unlike appendValues, values arrives presized with null slots. Literal SET items are
		// written at their own position, column-valued items stay null so executeBulkFromColumns
		// can fill them from the key query, and key columns are indexed by plain name after the
		// SET columns.
		int index=0;
		if(updateColumns!=null)
		{
			SqlValue sqlValue;
			DataTypeConverter valueConverter = connection.getValueConverter();
			for (int i=0; i<updateColumns.size();i++)
			{ 
			    SqlColumn sqlColumn = updateColumns.get(i);
			    indexes.put(sqlColumn.getColumnName().toLowerCase(), index++);
				if(!(sqlColumn.getValueExpr() instanceof SqlGeneralColumn)&&
						!(sqlColumn.getValueExpr() instanceof SqlFormulaColumn)){
					sqlValue=sqlColumn.evaluateValue();
					if (sqlValue != null)
					{
						if (SqlValueType.NULL == sqlValue.getValueType())
						{
							values.set(i, ValueHelper.applyNullHandling(null, getNullValueType()));
						}
						else
						{
							values.set(i, valueConverter.convertToString(sqlValue.getOriginalValue()));
						}
					}
					else
					{
						values.set(i, "NULL");
					}
				}
			    
			}
		}
		if(infos!=null)
		{
			for (ColumnInfo columnInfo: infos)
			{
				indexes.put(columnInfo.getColumnName(), index++);
			}
			
		}
	}
	/**
	 * Removes the key columns from the update columns; returns null when none remain.
	 */
	private SqlCollection<SqlColumn> excludeKeyColumns(SqlCollection<SqlColumn> columns, ColumnInfo[] infos)
	{
		// The key match compares against each key info's alias, ignoring case. Returning null
		// rather than an empty collection is what callers test to reject an UPDATE that sets only
		// keys.
		if (columns == null)
		{
			return null;
		}

		SqlCollection<SqlColumn> nonKeyColumns = new SqlCollection<SqlColumn>();
		for (SqlColumn sqlColumn : columns)
		{
			String columnName = sqlColumn.getColumnName();
			boolean found = false;
			for (ColumnInfo columnInfo : infos)
			{
				found = columnInfo.getIsKey()
						&& columnName.equalsIgnoreCase(columnInfo.getColumnAlias());
				if (found)
				{
					break;
				}
			}

			if (!found)
			{
				nonKeyColumns.add(sqlColumn);
			}
		}

		return nonKeyColumns.size() != 0 ? nonKeyColumns : null;
	}
	/**
	 * Inserts the rows into the update cache and updates them all at once from the cache.
	 * @param rs should have all the rows. The caller closes rs.
	 */
	private IResultSet executeBulkFromResult(IResultSet rs) throws Exception
    {
		// The cache serves this call only; the finally block drops the table and reinitialises the
		// cache on every exit.
		UpdateCache updateCache = connection.getUpdateCache();
        try
        {
            ColumnInfo[] infos = rs.getMetadata();

            SqlCollection<SqlColumn> columns = null;
            // With AllowUpdateKeys on, key columns stay in the SET list. Otherwise they are
            // removed, and an UPDATE left with nothing to set fails.
            if (connection.getBooleanOption(DbOptions.AllowUpdateKeys,false))
            {
                columns = this.getParser().getStatement().getColumns();
            }
            else
            {
                columns = excludeKeyColumns(this.getParser().getStatement().getColumns(),
                        infos);
                if (getParser().getStatementType() == StatementType.UPDATE
                        && columns == null)
                {
                    throw ErrorFactory4.create("UpdateStatement", "Unable to update the key column, the data source does not allow it to be updated.", new Object[0]);
                }
            }
            // Full table metadata is fetched so the cache table can hold the updated columns plus
            // every key, even though rs carries only keys.
            ColumnInfo[] allTestColumns =
                    connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
            ColumnInfo[] tableInfos =
                    filterInfos(columns, allTestColumns);//updated columns and key columns of the table

	        updateCache.createTable(table, tableInfos);

			DataTypeConverter valueConverter = connection.getValueConverter();
			HashMap indexes=new HashMap();
			Vector columnValues=new Vector();

    		// The template is built once; each row clones it before appending, so appended values
    		// do not accumulate across rows.
    		this.appendValues(columns, infos, indexes, columnValues);
			List values=new ArrayList();
			int count = 0;
			while (rs.next())
			{
				// values keeps the raw values of the latest row only, which matters when exactly
				// one row was read.
				values.clear();
				ResultRow newRow = RowBufferFactory.create();
	    		newRow.setStructured(true);
	    		Vector newColumnValues = (Vector) columnValues.clone();
				for (int col = 0; col < rs.getColumnCount(); col++) {
					Object value = rs.getValue(col);
					values.add(value);
					String temp = valueConverter.convertToString(value);
					newColumnValues.add(temp);
				}
				newRow.setAttributeMap(indexes);
				newRow.setAttributeList(newColumnValues);
				updateCache.insertRows(table, newRow);
	    		count++;
	        }
			
	    	// With no matching rows, nothing is executed and an empty result built with
	    	// limitRows(0) is returned.
	    	if(count==0)
	    	{
	    		return  new ResultSetBuilder2(this.connection, null).limitRows(0).getResultSet();
	    	}
	    	else
	    	{
		    	boolean bulkupdate = StringUtils3.equalsIgnoreCase(connection.getStringOption(this.insertOptimization, null), "BULK");
		    	// One row without BULK: the cache table is dropped and executeRowByRow runs a
		    	// single UPDATE from the saved values. rs is already exhausted, so no further rows
		    	// are added there.
		    	if(count==1&&!bulkupdate)// if the update only has one row, execute the update with values.
		    	{
		    		updateCache.dropTable(table);
		    		return this.executeRowByRow(rs,values);//the values of the only row are passed as a list.
		    	}else
		    	{
		    		//Use the cache table to update.
		            SqlParser updateParser = SqlParser.Parse(buildInsertSelectSql(columns, infos));
		            // Otherwise one UPDATE ... SELECT reads all staged rows, and its row count is
		            // returned.
		            return this.executeAndCountRows(updateParser,null);
		    	}
	    	}
            
        }
        finally
        {
        	updateCache.dropTable(table);
        	updateCache.initialize();
        	
        }
    }

	/**
	 * Loads the rows of rs into the update cache and updates them all at once from the cache.
	 *
	 * @param rs should have all the rows. The caller closes rs.
	 */
	private IResultSet executeBulkFromColumns(IResultSet rs) throws Exception
	{
		// Same cache lifetime as in executeBulkFromResult: the finally block drops the table and
		// reinitialises the cache.
		UpdateCache updateCache = connection.getUpdateCache();
		try
		{
			//1. use key columns
			ColumnInfo[] columnInfos = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
			// Keys come from table metadata rather than from rs, whose leading columns are the SET
			// source columns.
			ColumnInfo[] keyInfos = this.keyInfos(columnInfos);
			SqlCollection<SqlColumn> columns = null;//the columns selected and not key columns.
            if (connection.getBooleanOption(DbOptions.AllowUpdateKeys,false))
            {
				columns = this.getParser().getStatement().getColumns();
            }
            else
			{
				columns = excludeKeyColumns(this.getParser().getStatement().getColumns(), keyInfos);
				if (this.getParser().getStatementType() == StatementType.UPDATE && columns == null) 
				{
					throw ErrorFactory4.create("UpdateStatement","Unable to update the key column, the data source does not allow it to be updated.", new Object[0]);
				}
			}

			//2. Create the table.
			ColumnInfo[] tableInfos = this.filterInfos(columns, columnInfos);
			updateCache.createTable(this.table, tableInfos);

			DataTypeConverter valueConverter = connection.getValueConverter();
			HashMap indexes = new HashMap();
			Vector columnValues = new Vector();
			// One slot per remaining SET column plus one per key. setValues fills the literal
			// slots and leaves null slots for row data.
			columnValues.setSize(columns.size() + keyInfos.length);
			//3. setValues
			this.setValues(columns, keyInfos, indexes, columnValues);
			List values=new ArrayList();
			int count = 0;
			while (rs.next())
			{
				values.clear();
				ResultRow newRow = RowBufferFactory.create();
				newRow.setStructured(true);
				Vector newColumnValues = (Vector) columnValues.clone();
				int keyIndex=0;
				for (int col = 0; col < rs.getColumnCount(); col++)
				{
					Object value = rs.getValue(col);
					values.add(value);
					String temp = valueConverter.convertToString(value);
					// Each result value goes to the next empty slot. Example: SET a=b, c=5 with
					// key Id gives template [null, "5", null]; a row (bValue, idValue) fills slot
					// 0 with bValue and slot 2 with idValue.
					while(newColumnValues.get(keyIndex)!=null){keyIndex++;}
					newColumnValues.set(keyIndex,ValueHelper.applyNullHandling(temp, getNullValueType()));
					keyIndex++;
				}
				newRow.setAttributeMap(indexes);
				newRow.setAttributeList(newColumnValues);
				updateCache.insertRows(this.table, newRow);
				count++;
			}

	     	// Unlike executeBulkFromResult, a single row here goes through executeWithParams
	     	// whatever the BULK option says.
	     	if(count==0)
	    	{
	    		return  new ResultSetBuilder2(this.connection, null).limitRows(0).getResultSet();
	    	}else if(count==1)// if the update only has one row, execute the update with values.
	    	{
	    		updateCache.dropTable(this.table);
	    		return this.executeWithParams(rs,values);
	    	}
	    	else
	    	{
	    		//Use the cache table to update.
	    		SqlParser updateParser = SqlParser.Parse(buildInsertSelectSql(columns, keyInfos));
	    		return this.executeAndCountRows(updateParser,null);
	    	}

		}
		finally
		{
			updateCache.dropTable(table);
			updateCache.initialize();
		}
	}

	/**
	 * Select key columns.
	 */
	private ColumnInfo[] keyInfos(ColumnInfo[] columnInfos) {
		// Keeps the metadata order of the key columns.
		CachedColumns keyColumn=new CachedColumns();
		for (int i = 0; i < columnInfos.length; i++) {
			ColumnInfo columnInfo=columnInfos[i];
			if(columnInfo.getIsKey())
			{
				keyColumn.add(columnInfo);
			}
		}
		return keyColumn.toArray();
	}

	/**
	 * Execute all the types of update query row by row.
	 * 
	 * @param rs row by row. should have all the rows.
	 * 		 The caller closes rs.
	 * @param firstRow values of a row already read from rs, or null
	 */
	private IResultSet executeRowByRow(IResultSet rs, List firstRow) throws Exception
	{
		// infos describe rs, here the key columns selected by the criteria query; their aliases
		// name the WHERE columns.
		ColumnInfo[] infos = rs.getMetadata();

		SqlCollection<SqlColumn> columns = null;
		if (connection.getBooleanOption(DbOptions.AllowUpdateKeys,false))
		{
			columns = this.parser.getStatement().getColumns();
		}
		else
		{
			columns = excludeKeyColumns(this.getParser().getStatement().getColumns(), infos);
			if (this.getParser().getStatementType() == StatementType.UPDATE && columns == null) 
			{
				throw ErrorFactory4.create("UpdateStatement","Unable to update the key column, the data source does not allow it to be updated.", new Object[0]);
			}
		}

		// The SET part is built once and shared by all rows; only the WHERE differs.
		String updateStatement=buildUpdateStatementSql(columns);

		int rowsAffected = 0;
		QueryParameterCollection baseParams = this.parameters;
		List rows=new ArrayList();
		// firstRow comes first; then all remaining rows are buffered before any UPDATE runs, so
		// the lookup cursor is fully read beforehand.
		if(firstRow!=null&&firstRow.size()>0){
			rows.add(firstRow.toArray());
		}
		while (rs.next()) {
			Object objs[] = new Object[infos.length];
			for (int i = 0; i < infos.length; i++) {
				objs[i] =rs.getValue(i);
			}
			rows.add(objs);
		}
	    // Add each template row.
		for (int row = 0; row < rows.size(); row++) 
		{
			StringBuilder updateQuery = new StringBuilder(updateStatement).append(" WHERE ");

			QueryParameterCollection extendedParams = new QueryParameterCollection();
			// Per-row parameters are numbered after the statement's own and restart for each row.
			// Example: with two bound parameters and key Id=7, the row adds @3=7 and the WHERE
			// reads [T].[Id]=@3.
			int pStartIndex = baseParams.size()+1;
			for (QueryParameter parameter : baseParams)
			{
				extendedParams.add(parameter);
			}

			// The qualifier prefers the alias over the table name, escaped for brackets, and is
			// empty when neither is set.
			String tableName="";
			if(!StringUtils3.isNullOrEmpty(this.table.getAlias()))
			{
				tableName="[" + ColumnNameMapper.escapeIdentifier(this.table.getAlias(), "[", "]") + "].";
			}else if(!StringUtils3.isNullOrEmpty(this.table.getName()))
			{
				tableName="[" + ColumnNameMapper.escapeIdentifier(this.table.getName(), "[", "]") + "].";
			}

			Object objs[]=(Object[])rows.get(row);

			for (int col = 0; col < rs.getColumnCount(); col++)
			{
				Object keyValue = objs[col];
				if (col > 0)
				{
					updateQuery.append(" AND ");
				}
				updateQuery.append(tableName);
				updateQuery.append("[").append(ColumnNameMapper.escapeIdentifier(infos[col].getColumnAlias(), "[", "]")).append("]");

				// A null key becomes an IS NULL test and consumes no parameter number.
				if (keyValue == null)
				{
					// If we encountered a null valued column, then add the criteria as IS NULL
					updateQuery.append(" IS NULL");
				}
				else
				{
					String paramName = Integer.valueOf(pStartIndex++)
							.toString();
					extendedParams.add(new QueryParameter(paramName,
							infos[col].getDataType(), keyValue));
					updateQuery.append("=").append("@" + paramName);
				}
			}

			String updateStr=updateQuery.toString();
			
			IResultSet rs2 = null;
			try
			{
				rs2 = this.executeParsedQuery(SqlParser.Parse(updateStr),extendedParams);
				// Row counts are summed across all per-row UPDATEs, and the returned result is
				// built with limitRows of that total.
				rowsAffected += rs2.getRowsAffected();
			}
			finally
			{
				if (rs2 != null)
				{
					rs2.close();
				}
			}
		}

		return new ResultSetBuilder2(this.connection, null).limitRows(rowsAffected).getResultSet();
	}

	/**
	 * @param rs with the referenced columns followed by the key columns.
	 * @param firstRow values of a row already read from rs, or null
	 */
	private IResultSet executeWithParams(IResultSet rs, List firstRow) throws Exception
	{
		//all columns of the table and its key columns
		ColumnInfo[] allTestColumns =	connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
		// Key columns come from table metadata and are appended after the SET parameter columns
		// below.
		ColumnInfo[] keyInfos = this.keyInfos(allTestColumns);

		//1. find the columns to update and not key columns.
		SqlCollection<SqlColumn> columns = null;
		if (connection.getBooleanOption(DbOptions.AllowUpdateKeys,false))
		{
			columns = this.parser.getStatement().getColumns();
		}
		else
		{
			columns = excludeKeyColumns(this.getParser().getStatement().getColumns(), keyInfos);
			if (this.getParser().getStatementType() == StatementType.UPDATE && columns == null) 
			{
				throw ErrorFactory4.create("UpdateStatement","Unable to update the key column, the data source does not allow it to be updated.", new Object[0]);
			}
		}

		CachedColumns allTestColumnsToRewrite=new CachedColumns(allTestColumns);
		CachedColumns keyTestColumns=new CachedColumns();
		
		//2. Build the update statement; column-valued SET items become parameters.
		QueryParameterCollection baseParams = this.parameters;
		// SET parameters take numbers after the statement's own. Example: one bound parameter with
		// SET a=b, c=5 gives UPDATE T SET a=@2, c=5.
		int startParam = baseParams.size() + 1;
		int currParam = startParam;
	    
		SqlCollection<SqlColumn> statementColumnList=new SqlCollection<SqlColumn>();
		for(int col=0;col<columns.size();col++)
		{
			SqlColumn column=columns.get(col);
			//The column may be a value, there are no need to set this value as parameters.
			if(!(column.getValueExpr() instanceof SqlGeneralColumn)
	        	&&!(column.getValueExpr() instanceof SqlFormulaColumn)){
				statementColumnList.add(column);
	        }
			else
			{
		        // Replace the column-valued expression with a parameter.
		        SqlValueExpression formalParamaterExpr=new SqlValueExpression("@" + currParam, null);
		        currParam++;
		        statementColumnList.add(new SqlGeneralColumn(column.getTable(),column.getColumnName(), column.getAlias(),formalParamaterExpr,column.hasAlias()));

		        // The target column's metadata is recorded so each row's value is bound with the
		        // target column's data type; a name missing from the table metadata is an error.
		        int index=allTestColumnsToRewrite.indexOf(column.getColumnName(), column.getColumnName());
                if(index==-1) {throw ErrorFactory4.create("The column [{0}] does not exist." , column.getColumnName(), new Object[0]);}
		        // remember the column info of this parameter.
		        keyTestColumns.add(allTestColumnsToRewrite.get(index));
	        }
		}
		
		SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
		SqlUpdateStatement updateStatement = new SqlUpdateStatement(null);
	    updateStatement.setTable(table);
	    updateStatement.setColumns(statementColumnList);
	    // This holds only the SET part; a WHERE is appended for each row.
	    String updateQuery=sqlBuilder.build(updateStatement);

		//3. Union with key columns.
		for(int col=0;col<keyInfos.length;col++)
		{
			keyTestColumns.add(keyInfos[col]);
		}
		
		int rowsAffected = 0;
		List rows=new ArrayList();
		if(firstRow!=null&&firstRow.size()>0){
			rows.add(firstRow.toArray());
		}
		while (rs.next()) {
			Object objs[] = new Object[rs.getMetadata().length];
			for (int i = 0; i < rs.getMetadata().length; i++) {
				objs[i] =rs.getValue(i);
			}
			rows.add(objs);
		}
	    // Add each template row.
		for (int row = 0; row < rows.size(); row++) 
		{
			StringBuilder updateQuery2 = new StringBuilder(updateQuery).append(" WHERE ");

	        QueryParameterCollection extendedParams = new QueryParameterCollection();

	    	int pStartIndex = baseParams.size() + 1;
	    	// updateParamsCount is how many leading row values feed SET parameters; the rest are
	    	// key values. Continuing the example, a row (bValue, 7) binds @2=bValue and adds WHERE
	    	// [<table>].[Id]=@3 with @3=7.
	    	int updateParamsCount=currParam-baseParams.size()-1;
	    	for (QueryParameter parameter : baseParams) {
				extendedParams.add(parameter);
			}
	    	Object objs[]=(Object[])rows.get(row);
	    	// Add the bindings for the templating.
	        for(int col=0;col<updateParamsCount;col++)
	        {
	        	Object keyValue = objs[col];
	            String paramName=Integer.valueOf(pStartIndex++).toString();
	            extendedParams.add(new QueryParameter(paramName, ((ColumnInfo)keyTestColumns.get(col)).getDataType(), keyValue));
	        }
	        
	        //Add the key column where criterias.
	        for(int col=updateParamsCount;col<rs.getColumnCount();col++)
	        {
	        	Object keyValue = objs[col];
	    		
	        	
	    		// AND is written only before the second and later key criteria.
	    		if (col > updateParamsCount)
				{
	    			updateQuery2.append(" AND ");
				}
	    		// The key column is qualified with its metadata table name only when that name is
	    		// set.
	    		if(!StringUtils3.isNullOrEmpty(((ColumnInfo)keyTestColumns.get(col)).getTableName())){
	    			updateQuery2.append("[").append(ColumnNameMapper.escapeIdentifier(((ColumnInfo)keyTestColumns.get(col)).getTableName(), "[", "]")).append("].");
	    		}
	            updateQuery2.append("[").append(ColumnNameMapper.escapeIdentifier(((ColumnInfo)keyTestColumns.get(col)).getColumnName(), "[", "]")).append("]");
	            
	            // A null key becomes an IS NULL test and consumes no parameter number.
	            if(keyValue==null)
				{
					// If we encountered a null valued column, then add the criteria as IS NULL
	                updateQuery2.append(" IS NULL");
	                
				}
				else
				{
					String paramName=Integer.valueOf(pStartIndex++).toString();
	                extendedParams.add(new QueryParameter(paramName, ((ColumnInfo)keyTestColumns.get(col)).getDataType(), keyValue));
	                updateQuery2.append("=").append("@" + paramName);
				}
	            
	        }

			String updateStr=updateQuery2.toString();
			
			IResultSet rs2 = null;
			try
			{
				rs2 = this.executeParsedQuery(SqlParser.Parse(updateStr),extendedParams);
				rowsAffected += rs2.getRowsAffected();
			}
			finally
			{
				if (rs2 != null)
				{
					rs2.close();
				}
			}
		}

		return new ResultSetBuilder2(this.connection, null).limitRows(rowsAffected).getResultSet();
	}
    
	/**
	 * Pairs a parsed lookup query with the parameter collection to run it with; buildInQuery
	 * supplies a reduced collection, while the other builders pass this.parameters.
	 */
	class ParsedQuery
	{
		private  QueryParameterCollection parameters;
		private  SqlParser parser;
	    public ParsedQuery(SqlParser parser, QueryParameterCollection parameters)
	    {
	    	this.parser=parser;
	    	this.parameters=parameters;
	    }
		public SqlParser getParser() {
			return parser;
		}
		public QueryParameterCollection getParameters() {
			return parameters;
		}
	}
	

	/**
	 * Extra-info key that chooseMode reads to find columns allowed in WHERE beside the keys.
	 */
	public static String VALID_IN_WHERE_KEY="IsValidInWhere";
	/**
	 * Set in chooseMode when a SET value is a column or formula, and not cleared there;
	 * executeQuery3 reads it to choose the key query path.
	 */
	private boolean columnReference;
	/**
	 * Null until getKeyColumns first runs; reused for the executor's lifetime.
	 */
	private SqlCollection<SqlColumn> keyColumnsCache;

}
