/*
 * Rewrites parsed SELECT statements so that asterisk columns become explicit column lists, by one
 * of three routes. applyMetaQueryFilter walks a cloned statement with WildcardExpander, which asks
 * a StatementAnalyzer for each wildcard's columns and gathers them through ColumnCollector.
 * expandWildcards matches wildcards against an executed result set's column metadata.
 * resolveNestedQueries uses cached table columns: resolveTable registers them per table alias in
 * FROM order, and resolveStatement substitutes them. The hasNestedQuery overloads decide up front
 * whether a statement needs rewriting at all, and a union is rewritten side by side and rebuilt
 * with its original union type.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IResultSet;
import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;
import cdata.sql.TablePartType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class SqlWildcardResolver {
	/**
	 * Returns the input unchanged when there is no statement object; otherwise the rewrite is
	 * applied to a clone rather than to the caller's parser, and the clone is returned.
	 */
	public static SqlParser applyMetaQueryFilter(SqlParser stmt, BaseStatement2 cmd) throws Exception
	{
		if (null == cmd)
			return stmt;
		
		StatementAnalyzer resolver = new StatementAnalyzer(cmd.connection, null);
		// setFlags(4) is called only when the connection enables SupportMetaQueryFilter; otherwise
		// the analyzer's flags are not touched here.
		if (cmd.connection.getBooleanOption(DbOptions.SupportMetaQueryFilter, false))
			resolver.setFlags(4);
		WildcardExpander modifier = new WildcardExpander(resolver);
    	// The pseudo-column filter is handed to ColumnCollector, which drops pseudo columns the
    	// filter does not match.
    	modifier.setFilter(cmd.connection.getPseudoColumnFilter());
    	
    	SqlParser copy = (SqlParser)stmt.clone();
		modifier.modify(copy);
		return copy;
	}
	
	/**
	 * Same as the overload above, but the options and filter are read directly from the given
	 * connection context instead of from a statement's connection.
	 */
	public static SqlParser applyMetaQueryFilter(SqlParser stmt, ConnectionContext factory) throws Exception
	{
		if (null == factory)
			return stmt;
		
		StatementAnalyzer resolver = new StatementAnalyzer(factory, null);
		if (factory.getBooleanOption(DbOptions.SupportMetaQueryFilter, false))
			resolver.setFlags(4);
		WildcardExpander modifier = new WildcardExpander(resolver);
    	modifier.setFilter(factory.getPseudoColumnFilter());
    	
    	SqlParser copy = (SqlParser)stmt.clone();
		modifier.modify(copy);
		return copy;
	}

    /**
     * Replaces asterisks using the result set's column metadata. A new SELECT parser keeping the
     * original text is built only when the rewrite produced a different query object; an untouched
     * statement comes back as the same instance.
     */
    public static SqlParser expandWildcards(SqlParser stmt, IResultSet results) throws Exception {
       SqlQueryStatement q = expandWildcardColumns(stmt.getSelect(), results);
       if (q != stmt.getSelect())
    	   return new SqlParser(stmt.getOriginal(), q, StatementType.SELECT);
       return stmt;
    }
    
    /**
     * Returns a rebuilt query in which each wildcard is replaced by the matching metadata columns,
     * or the same query when no rewrite is needed.
     */
    private static SqlQueryStatement expandWildcardColumns(SqlQueryStatement query, IResultSet results) throws Exception
    {
    	// Only statements with an asterisk, a nested query or a subquery condition are rewritten.
    	if (query == null || !SqlWildcardResolver.hasNestedQuery(query))
    		return query;
    	
    	// Both sides of a union are expanded, and the union keeps its type.
    	if (query instanceof SqlSelectUnionStatement) {
    		// This is a union statement.
    		SqlSelectUnionStatement union = (SqlSelectUnionStatement)query;
    		SqlQueryStatement lhs = expandWildcardColumns(union.getLeft(), results);
    		SqlQueryStatement rhs = expandWildcardColumns(union.getRight(), results);
    		// The rewritten left side seeds the new union, and the union type and rewritten right
    		// side are then copied onto it.
    		SqlSelectUnionStatement newSelect = new SqlSelectUnionStatement(lhs, union.getDialectProcessor());
    		newSelect.setUnionType(union.getUnionType());
    		newSelect.setRight(rhs);
    		return newSelect;
    	}
    	
    	SqlSelectStatement select = (SqlSelectStatement)query;

        SqlCollection columns = select.getColumns();
        // The columns are copied into a working collection that is edited in place during the
        // walk, so the parsed statement's own collection is left alone.
        SqlCollection withoutWildcards = new SqlCollection();
        
        for (Object obj : columns) {
           withoutWildcards.add(obj);
        }
        
        // collectionSize is adjusted by hand on every insert and removal, because the loop bound
        // must track the growing and shrinking list.
        int currentIndex, collectionSize;
        collectionSize = withoutWildcards.size();
        // workingList holds the non-wildcard columns met so far, which are the ones before the
        // current position. It is used only to spot metadata columns that those explicit columns
        // already cover.
        ArrayList workingList = new ArrayList();
        currentIndex = 0;
        while (currentIndex < collectionSize) {
           SqlColumn column = (SqlColumn)withoutWildcards.get(currentIndex);
           
           if (!(column instanceof SqlWildcardColumn)) {
        	   // This isn't a wildcard column, so we can just include it.
        	   workingList.add(column);
        	   currentIndex++;
        	   continue;
           }
        	   
           if (column.getTable() == null) {
        	   // Wildcard with no table, so get the columns for all the tables in the query.
              SqlCollection tables = SqlUtilities.getTables(select, new TableMatcher());
              
              // The bare wildcard is replaced in place by one table-qualified wildcard per table,
              // and currentIndex is not advanced, so the next pass expands the first of them. For
              // SELECT * FROM a JOIN b, position 0 becomes a.*, b.*; when no tables are found, the
              // wildcard is simply removed.
              withoutWildcards.remove(currentIndex);
              collectionSize--;
              for (int i = 0; i < tables.size(); i++) {
            	 // Add wildcard columns for each table; they are expanded on the next passes.
                 withoutWildcards.add(currentIndex + i, new SqlWildcardColumn((SqlTable)tables.get(i)));
                 collectionSize++;
              }
              
              continue;
           }
           
           SqlTable table = column.getTable();
           ArrayList<ColumnInfo> additionalColumns = new ArrayList<ColumnInfo>();
           // A metadata column belongs to this wildcard when its table alias, or its table name if
           // no alias is set, equals the wildcard's table alias ignoring case.
           for (ColumnInfo info : results.getMetadata()) {
        	  // Find matching table
              String tableAlias = info.getTableAlias() != null ? info.getTableAlias() : info.getTableName();
              if (!StringUtils3.equalsIgnoreCase(table.getAlias(), tableAlias))
            	  continue;
              
              // An earlier explicit column with the same name or alias covers this metadata column
              // and is then taken out of workingList, so it covers only one. Example: in SELECT a,
              // t.* whose metadata lists a, a, b for t, the first a is covered and the rest give
              // t.a, t.b.
              boolean alreadyExists = false;
              // Find matching column
              for (int i = workingList.size() - 1; i >= 0; i--) {
            	 SqlColumn existingColumn = (SqlColumn)workingList.get(i);
            	 String existingColumnName = existingColumn.getAlias() != null ? existingColumn.getAlias() : existingColumn.getColumnName();
            	 String addColumnName = info.getColumnAlias() != null ? info.getColumnAlias() : info.getColumnName();
                 if (StringUtils3.equalsIgnoreCase(existingColumnName, addColumnName)) {
                    alreadyExists = true;
                    workingList.remove(i);
                    break;
                 }    
              }
              
              if (!alreadyExists) {
                 // Check for duplicates among the columns already collected for this wildcard
                 for (ColumnInfo existingInfo : additionalColumns) {
                	String existingColumnAlias = existingInfo.getColumnAlias() != null ? existingInfo.getColumnAlias() : existingInfo.getColumnName();
                	String addColumnName = info.getColumnAlias() != null ? info.getColumnAlias() : info.getColumnName();
                    if (StringUtils3.equalsIgnoreCase(existingColumnAlias, addColumnName)) {
                       alreadyExists = true;
                       break;
                    }
                 }
              }
              
              if (!alreadyExists) {
            	  additionalColumns.add(info);
              }
           } // end inner for loop
           
           if (additionalColumns.size() == 0) {
        	   // Nothing matched, so the wildcard is kept as it is.
        	   currentIndex++;
        	   continue;
           }
           
           // The wildcard gives way to one SqlGeneralColumn per collected metadata column, named
           // by its alias when it has one and inserted at the wildcard's position in metadata
           // order.
           withoutWildcards.remove(currentIndex);
           collectionSize--;
           for (int i = 0; i < additionalColumns.size(); i++) {
              ColumnInfo info = additionalColumns.get(i);
              withoutWildcards.add(currentIndex + i, new SqlGeneralColumn(table, info.getColumnAlias() != null ? info.getColumnAlias() : info.getColumnName()));
              collectionSize++;
           }
           
           // Skipping the inserted columns keeps them out of workingList and out of further
           // matching; with two columns inserted at position 1, the next pass starts at 3.
           currentIndex += additionalColumns.size();
        }

        // Only the column list is replaced; every other clause, the distinct flag, the dialect
        // processor and the options carry over.
        SqlSelectStatement additionalSelect = new SqlSelectStatement(withoutWildcards, select.getHavingClause(), select.getCriteria(), select.getOrderBy(), select.getGroupBy(), select.getEachGroupBy(), select.getTables(), select.getParameterList(), select.getFromLast(), select.getLimitExpr(), select.getOffsetExpr(), select.isDistinct(), select.getDialectProcessor());
        additionalSelect.setOption(select.getOption());
        return additionalSelect;
     }
    
	/**
	 * Passes hasMetaQueryFilter as true, so pseudo columns found in the table cache are left out.
	 */
	public static SqlParser resolveNestedQueries(SqlParser stmt, Hashtable<String, CachedColumns> nestedQueryColumns, BaseStatement2 s) throws Exception
	{
		return resolveNestedQueries(stmt, nestedQueryColumns, s, true);
	}

	/**
	 * Rewrites only when there is a SELECT that needs it, and the new parser keeps the original
	 * text and statement type. A null cache falls back to the statement's table cache inside
	 * resolveStatement and resolveTable.
	 */
	public static SqlParser resolveNestedQueries(SqlParser stmt, Hashtable<String, CachedColumns> nestedQueryColumns, BaseStatement2 s, boolean hasMetaQueryFilter) throws Exception
	{
		if (stmt.getSelect() != null && hasNestedQuery(stmt.getSelect())) {
			SqlQueryStatement select = stmt.getSelect(); 
			select = resolveStatement(select, nestedQueryColumns, s, hasMetaQueryFilter);
			return new SqlParser(stmt.getOriginal(), select, stmt.getStatementType());
		}
		
		return stmt;
	}
	
	/**
	 * Dispatches on statement kind: a union needs rewriting when either side does, and any other
	 * kind of query counts as not needing it.
	 */
	private static boolean hasNestedQuery(SqlQueryStatement query)
	{
		if (query instanceof SqlSelectStatement)
			return hasNestedQuery((SqlSelectStatement)query);
		if (query instanceof SqlSelectUnionStatement)
			return hasNestedQuery(((SqlSelectUnionStatement)query).getLeft()) || hasNestedQuery(((SqlSelectUnionStatement)query).getRight());
		return false;
	}
	
	/**
	 * True for an asterisk query, for a derived table anywhere along the FROM table's join chain,
	 * or for a subquery in WHERE or HAVING. A derived table counts only when its own query needs
	 * rewriting, which is checked recursively.
	 */
	private static boolean hasNestedQuery(SqlSelectStatement select)
	{
		if (select.isAsteriskQuery())
			return true;
		if (hasNestedQuery(select.getTable()))
			return true;
		
		if (hasSubQuery(select.getCriteria()))
			return true;
		if (hasSubQuery(select.getHavingClause()))
			return true;
		
		return false;
	}
	
	/**
	 * Null yields false. A derived table is judged by its own query; otherwise each table further
	 * along the join chain is checked, stopping at the first hit, and each recursive call walks
	 * the rest of the chain again from its own table.
	 */
	private static boolean hasNestedQuery(SqlTable table)
	{
		boolean hasNestedQuery = false;
		if (table != null) {
			if (table.isNestedQueryTable())
				hasNestedQuery = hasNestedQuery(table.getQuery());
			
			if (!hasNestedQuery) {
				SqlTable subTable = table;
				while (subTable.hasJoin()) {
					subTable = subTable.getJoin().getTable();
					hasNestedQuery = hasNestedQuery(subTable);
					if (hasNestedQuery)
						break;
				}
			}
		}
		return hasNestedQuery;
	}
	
	/**
	 * Looks only at the node's own type: EXISTS is judged by its subquery, IN-select by its
	 * right-hand query, and every other node, null included, gives false.
	 */
	private static boolean hasSubQuery(SqlConditionNode cond)
	{
		boolean hasSubQuery = false;
		if (cond instanceof SqlConditionExists) {
			hasSubQuery = hasNestedQuery(((SqlConditionExists)cond).getSubQuery());
		}
		else if (cond instanceof SqlConditionInSelect) {
			hasSubQuery = hasNestedQuery(((SqlConditionInSelect)cond).getRightQuery());
		}
		
		return hasSubQuery;
	}
	
	/**
	 * Registers in wildcardColumns, keyed by normalized alias, the columns each table in this FROM
	 * entry exposes. Each alias is also appended to correctOrder, because the Hashtable keeps no
	 * order. Returns the table with any derived-table query resolved.
	 */
	private static SqlTable resolveTable(SqlTable table, Hashtable<String, CachedColumns> nestedQueryColumns, BaseStatement2 s, Hashtable<String,SqlCollection<SqlColumn>> wildcardColumns, 
			List<String> correctOrder, boolean hasMetaQueryFilter) throws Exception
	{
		SqlTable resolved = table;
		if (table.isNestedQueryTable()) {
			// The derived table's query is resolved first, so its columns are those left after its
			// own wildcards were replaced; each one becomes a column of the outer alias, named by
			// the inner column's alias.
			SqlQueryStatement subQuery = resolveStatement(table.getQuery(), nestedQueryColumns, s, hasMetaQueryFilter);
			String tableName = StringUtils3.normalizeName(table.getAlias());
			SqlCollection columns = new SqlCollection();
			for (SqlColumn col : subQuery.getColumns()) {
				SqlTable colTable = SqlTable.createBuilder(resolved.getAlias()).build();
				columns.add(new SqlGeneralColumn(colTable, col.getAlias()));
			}
			
			correctOrder.add(tableName);
			wildcardColumns.put(tableName, columns);

			// The rebuilt table carries the resolved subquery and copies the name, alias, join,
			// nested join, table-valued function, cross apply and pivot; catalog and schema are
			// passed as null.
			resolved = SqlTable.createBuilder(null, null, table.getName()).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(subQuery).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
		}
		else if (table.isNestedJoinTable()) {
			// Only the columns of the nested join are registered; the table itself is kept as it is.
			resolveTable(table.getNestedJoin(), nestedQueryColumns, s, wildcardColumns, correctOrder, hasMetaQueryFilter);
		}
		else {
			// A plain table is expanded only when the cache holds its normalized name; otherwise
			// nothing is registered for it.
			String tableName = StringUtils3.normalizeName(table.getName());

			if (null == nestedQueryColumns && null != s)
				nestedQueryColumns = s.getTableCache();
			
			if (nestedQueryColumns != null && nestedQueryColumns.containsKey(tableName)) {
				CachedColumns columnList = nestedQueryColumns.get(tableName);
				SqlCollection processedColumns = new SqlCollection();
				
				for (int i = 0; i < columnList.size(); i++) {
					String tableAlias = columnList.getExtraInfo(i, "InternalTableName");
					if (hasMetaQueryFilter && StringUtils3.equalsIgnoreCase(columnList.getExtraInfo(i, "IsPseudoColumn"), "true"))
						// Pseudo columns are left out when the meta query filter is on.
						continue;

					// Each column's table alias is chosen as follows: the table's own alias when
					// it has one; else the cached InternalTableName, or the cached table name when
					// that is blank, provided it matches the normalized table name ignoring case;
					// else the table name as written.
					if (StringUtils3.isBlank(tableAlias))
						tableAlias = columnList.getTableName(i);
					if (!StringUtils3.equalsIgnoreCase(tableAlias, tableName))
						tableAlias = table.getName();
					if (table.hasAlias())
						tableAlias = table.getAlias();
					processedColumns.add(new SqlGeneralColumn(SqlTable.createBuilder(tableAlias).build(), columnList.getColumnName(i)));
				}
				
				// The entry is keyed by the normalized alias, and any cross applies on this table
				// are registered right after it, so in a bare wildcard their columns follow this
				// table's columns.
				correctOrder.add(StringUtils3.normalizeName(table.getAlias()));
				wildcardColumns.put(StringUtils3.normalizeName(table.getAlias()), processedColumns);

				registerCrossApplies(table, wildcardColumns, correctOrder);
			}
		}
		
		// The joined table is resolved into separate maps, and this table is then rebuilt around a
		// new join that holds the resolved joined table. The rebuild reads from resolved, so a
		// derived-table query resolved above is kept.
		if (table.hasJoin()) {
			SqlJoin join = table.getJoin();
			SqlTable joinTable = join.getTable();
			
			Hashtable<String,SqlCollection<SqlColumn>> join_wildcardColumns = new Hashtable<String,SqlCollection<SqlColumn>>();
			ArrayList<String> join_correctOrder = new ArrayList<String>();
			SqlTable join_table = resolveTable(joinTable, nestedQueryColumns, s, join_wildcardColumns, join_correctOrder, hasMetaQueryFilter);
			join = new SqlJoin(join.getJoinType(), join_table, join.getCondition(), join.isEach(), join.hasOuter());
			resolved = SqlTable.createBuilder(resolved.getCatalog(), resolved.getSchema(), resolved.getName()).setAlias(resolved.getAlias()).setJoin(join).setNestedJoin(resolved.getNestedJoin()).setQuery(resolved.getQuery()).setTableValueFunction(resolved.getTableValueFunction()).setCrossApply(resolved.getCrossApply()).setPivot(resolved.getPivot()).build();
			
			// Join entries are appended in their own order, but an alias that is already
			// registered keeps its first columns. For a JOIN b JOIN c with all three cached,
			// correctOrder ends as a, b, c.
			if (join_wildcardColumns.size() > 0) {
				for (String s1 : join_correctOrder) {
					SqlCollection scol = join_wildcardColumns.get(s1);
					if (!wildcardColumns.containsKey(s1)) {
						wildcardColumns.put(s1, scol);
						correctOrder.add(s1);
					}
				}
			}
		}
		
		return resolved;
	}

	/**
	 * Follows the chain in which each cross apply links to the next, registering them in chain
	 * order.
	 */
	private static void registerCrossApplies(SqlTable table, Hashtable<String,SqlCollection<SqlColumn>> wildcardColumns, List<String> correctOrder)
	{
		SqlCrossApply ca = table.getCrossApply();
		while (ca != null) {
			registerCrossApply(ca, wildcardColumns, correctOrder);
			ca = ca.getCrossApply();
		}
	}

	/**
	 * Each column definition becomes a column on the cross apply's pseudo table, listed under the
	 * normalized cross apply alias.
	 */
	private static void registerCrossApply(SqlCrossApply ca, Hashtable<String,SqlCollection<SqlColumn>> wildcardColumns, List<String> correctOrder)
	{
		SqlTable caTable = ca.getPseudoTable();
		SqlCollection caColumns = new SqlCollection();
		for (SqlColumnDefinition colDef : ca.getColumnDefinitions()) {
			caColumns.add(new SqlGeneralColumn(caTable, colDef.ColumnName));
		}
		
		correctOrder.add(StringUtils3.normalizeName(ca.getAlias()));
		wildcardColumns.put(StringUtils3.normalizeName(ca.getAlias()), caColumns);
	}
	
	/**
	 * Returns a rebuilt statement, or the same query when it needs no rewriting, is neither a
	 * plain SELECT nor a union, or no cached columns are available.
	 */
	private static SqlQueryStatement resolveStatement(SqlQueryStatement query, Hashtable<String, CachedColumns> nestedQueryColumns, BaseStatement2 s, boolean hasMetaQueryFilter) throws Exception
	{
		if (query instanceof SqlSelectStatement) {
		        if (hasNestedQuery(query)) {
	                SqlSelectStatement select = (SqlSelectStatement)query;
	                
	                SqlCollection columns = select.getColumns();
	                SqlConditionNode having = select.getHavingClause();
	                SqlConditionNode joinCondition = select.getCriteria();
	                SqlCollection orderBy = select.getOrderBy();
	                SqlCollection groupBy = select.getGroupBy();
	                SqlCollection tables = select.getTables();
	                SqlCollection parameterList = select.getParameterList();
	                boolean fromLast = select.getFromLast();
	                SqlExpression limitExpr = select.getLimitExpr();
	                SqlExpression offsetExpr = select.getOffsetExpr();
				
	                SqlCollection replacedColumns = new SqlCollection();
	                SqlCollection replacedTables = new SqlCollection();
	                
	                Hashtable<String, SqlCollection<SqlColumn>> wildcardColumns = new Hashtable<String, SqlCollection<SqlColumn>>();
	                ArrayList<String> correctTableAliasOrder = new ArrayList<String>();
	                
	                // The statement's table cache stands in when no cache was passed; without a
	                // non-empty cache, the query comes back unchanged.
	                if (null == nestedQueryColumns && null != s)
	                	nestedQueryColumns = s.getTableCache();
	                	
	                if (nestedQueryColumns != null && nestedQueryColumns.size() > 0) {
	    				// FROM entries are resolved before the column loop below, because that
	    				// loop needs the aliases and columns they register.
	    				for (Object obj : tables) {
	    					SqlTable table = (SqlTable)obj;
		    				SqlTable resolved = resolveTable(table, nestedQueryColumns, s, wildcardColumns, correctTableAliasOrder, hasMetaQueryFilter);
		    				replacedTables.add(resolved);
	    				}
	    				
	    				for (int index = 0; index < columns.size(); index++) {
	    					SqlColumn column = (SqlColumn)columns.get(index);
	    					
	    					if (column instanceof SqlWildcardColumn) {
	    						SqlTable table = column.getTable();
	    						if (table != null) {
	    							// A wildcard whose alias was not registered directly is looked
	    							// up again through the query's own table resolution and then
	    							// tried under that table's alias.
	    							String columnTableAlias = StringUtils3.normalizeName(table.getAlias());
	    							if (!wildcardColumns.containsKey(columnTableAlias)) {
	    								SqlTable resolved = query.getResolvedTable(columnTableAlias);
	    								columnTableAlias = StringUtils3.normalizeName(resolved.getAlias());
	    							}
	    							
	    							// The registered columns are spliced in at the wildcard's
	    							// position; for example, SELECT x, t.* with t cached as a and
	    							// b gives x, t.a, t.b.
	    							if (wildcardColumns.containsKey(columnTableAlias)) {
    									SqlCollection<SqlColumn> items = wildcardColumns.get(columnTableAlias);
    									for (SqlColumn c2 : items)
    										replacedColumns.add(c2);
	    							}
	    						}
	    						else {
	    							// No table alias defined in the statement for this column expression. Go back through tables in
	    							// the from list and take the columns associated with each one.
	    							if (wildcardColumns.size() > 0) {
	    								// correctTableAliasOrder, not the Hashtable, sets the
	    								// order, so columns follow the FROM list with each table's
	    								// joins and cross applies after it.
	    								for (String key : correctTableAliasOrder) {
	    									SqlCollection<SqlColumn> items = wildcardColumns.get(key);
	    									for (SqlColumn item : items) {
	    										replacedColumns.add(item);
	    									}
	    								}
	    							}
	    						}
	    					}
	    					else {
	    						replacedColumns.add(column);
	    					}
	    				}
	    				
	    				// A WHERE or HAVING has its subquery resolved only when the node is itself
	    				// an EXISTS or IN-select; the rebuilt IN node keeps its left side, ALL
	    				// flag and operator.
	    				if (joinCondition instanceof SqlConditionExists) {
	    					SqlConditionExists cond = (SqlConditionExists)joinCondition;
	    					SqlQueryStatement subSelect = resolveStatement(cond.getSubQuery(), nestedQueryColumns, s, hasMetaQueryFilter);
	    					joinCondition = new SqlConditionExists(subSelect);
	    				}
	    				else if (joinCondition instanceof SqlConditionInSelect) {
	    					SqlConditionInSelect cond = (SqlConditionInSelect)joinCondition;
	    					SqlQueryStatement subSelect = resolveStatement(cond.getRightQuery(), nestedQueryColumns, s, hasMetaQueryFilter);
	    					joinCondition = new SqlConditionInSelect(cond.getLeft(), subSelect, cond.isAll(), cond.getOperator());
	    				}
	    				
	    				if (having instanceof SqlConditionExists) {
	    					SqlConditionExists cond = (SqlConditionExists)having;
	    					SqlQueryStatement subSelect = resolveStatement(cond.getSubQuery(), nestedQueryColumns, s, hasMetaQueryFilter);
	    					having = new SqlConditionExists(subSelect);
	    				}
	    				else if (having instanceof SqlConditionInSelect) {
	    					SqlConditionInSelect cond = (SqlConditionInSelect)having;
	    					SqlQueryStatement subSelect = resolveStatement(cond.getRightQuery(), nestedQueryColumns, s, hasMetaQueryFilter);
	    					having = new SqlConditionInSelect(cond.getLeft(), subSelect, cond.isAll(), cond.getOperator());
	    				}
	    				
	                    // The rebuilt SELECT takes the replaced columns and tables and the
	                    // possibly rebuilt conditions; every other clause, plus the options,
	                    // carries over.
	                    SqlSelectStatement additionalSelect = new SqlSelectStatement(replacedColumns, having, joinCondition, orderBy, groupBy, select.getEachGroupBy(), replacedTables, parameterList, fromLast, limitExpr, offsetExpr, query.isDistinct(), query.getDialectProcessor());
	    				additionalSelect.setOption(select.getOption());
	    				return additionalSelect;
	                }
		        }
		}
		else if (query instanceof SqlSelectUnionStatement) {
	        // Each side is resolved separately, and a new union is built with the original union
	        // type.
	        if (hasNestedQuery(query)) {
	            SqlSelectUnionStatement select = (SqlSelectUnionStatement)query;
	            SqlQueryStatement lhs = resolveStatement(select.getLeft(), nestedQueryColumns, s, hasMetaQueryFilter);
	            SqlQueryStatement rhs = resolveStatement(select.getRight(), nestedQueryColumns, s, hasMetaQueryFilter);
	            
	            SqlSelectUnionStatement newSelect = new SqlSelectUnionStatement(lhs, select.getDialectProcessor());
	            newSelect.setUnionType(select.getUnionType());
	            newSelect.setRight(rhs);
	            return newSelect;
	        }
		}
		
		return query;
	}
	
	/**
	 * Table matcher for SqlUtilities.getTables. Pivot parts are refused, and each accepted part is
	 * copied as a table holding only its name, nested join or query plus its alias, without joins;
	 * unwind always returns false.
	 */
	static class TableMatcher implements ITableMatch
	{

		@Override
		public boolean accept(SqlTable table, TablePartType part) {
			if (TablePartType.Pivot == part)
				return false;
			
			return true;
		}

		@Override
		public SqlTable create(SqlTable table, TablePartType part) {
			if (TablePartType.SimpleTable == part)
				return SqlTable.createBuilder(table.getName()).setAlias(table.getAlias()).build();
			
			if (TablePartType.NestedJoin == part)
				return SqlTable.createNestedJoinBuilder(table.getNestedJoin()).setAlias(table.getAlias()).build();

			if (TablePartType.NestedQuery == part)
				return SqlTable.createNestedQueryBuilder(table.getQuery()).setAlias(table.getAlias()).build();

			if (TablePartType.JoinPart == part)
				return SqlTable.createBuilder(table.getName()).setAlias(table.getAlias()).build();

			return SqlTable.createBuilder(table.getName()).setAlias(table.getAlias()).build();
		}

		@Override
		public boolean unwind(SqlTable table, TablePartType part) {
			return false;
		}
		
	}
	
	/**
	 * Rewrites a statement tree through the SqlModifier walk, replacing each wildcard in a
	 * collection with the columns the analyzer reports. The resolver field is swapped for a child
	 * analyzer while a subquery is walked and then restored, and one collector is reused for every
	 * wildcard.
	 */
	static class WildcardExpander extends SqlModifier
	{
		private StatementAnalyzer resolver;
		private ColumnCollector collector;
		
		public WildcardExpander(StatementAnalyzer resolver)
		{
			this.resolver = resolver;
			this.collector = new ColumnCollector();
		}
		
		public void setFilter(PseudoColumnFilter filter)
		{
			this.collector.setFilter(filter);
		}
		
    	@Override
    	public <T> SqlCollection<T> modifyCollection(SqlCollection<T> column) throws Exception
        {
    		// A new collection is returned only when an element changed identity or a wildcard was
    		// expanded; otherwise the original instance comes back uncopied.
    		SqlCollection<T> cloneColumns = new SqlCollection<T>();
			boolean isClone = false;
    		for (Object obj : column)
    		{
    			Object result = modifyObject(obj);
    			if (obj != result)
    				isClone = true;
    			// The wildcard is analyzed as written rather than as the modifyObject result. The
    			// collector receives its columns through handleColumn and is cleared afterward, so
    			// they do not spill into the next wildcard.
    			if (obj instanceof SqlWildcardColumn) {
    				isClone = true;
    				resolver.analyzeColumn((SqlColumn)obj, collector);
    				for (SqlColumn col : collector.getColumns()) {
    					cloneColumns.add((T)col);
    				}
    				collector.clear();
    			}
    			else if (null != result) {
    				cloneColumns.add((T)result);
    			}
    		}
    		
    		return isClone ? cloneColumns : column;
        }
    	
    	@Override
    	protected SqlColumn modifyColumn(SqlColumn column) throws Exception
        {
    		if (column instanceof SqlSubQueryColumn) {
    			SqlSubQueryExpression expr = (SqlSubQueryExpression)((SqlSubQueryColumn)column).getExpr();
    			
    			// A scalar subquery is walked with a child analyzer bound to the subquery's
    			// statement, so its wildcards resolve against its own FROM list; the outer
    			// analyzer is put back afterward.
    			StatementAnalyzer oldresolver = this.resolver;
    			this.resolver = resolver.createChild();
    			this.resolver.setStatement(expr.getQuery());
    			column = super.modifyColumn(column);
    			this.resolver = oldresolver;
    		}
    		else {
    			column = super.modifyColumn(column);
    		}
    		
    		return column;
        }
    	
    	@Override
    	protected SqlTable modifyTable(SqlTable table) throws Exception
        {
    		// A derived table is handled the same way: its query gets its own child analyzer for
    		// the duration of the walk.
    		if (table.isNestedQueryTable()) {
    			StatementAnalyzer oldresolver = this.resolver;
    			this.resolver = resolver.createChild();
    			this.resolver.setStatement(table.getQuery());
    			table = super.modifyTable(table);
    			this.resolver = oldresolver;
    		}
    		else {
    			table = super.modifyTable(table);
    		}
    		
    		return table;
        }
    	
    	@Override
    	protected boolean modifyScoped(SqlStatement select) throws Exception
    	{
    		// The analyzer is pointed at the statement before the base class walks its scope, so
    		// wildcards inside it resolve against that statement.
    		resolver.setStatement(select);
    		return super.modifyScoped(select);
    	}
	}

	/**
	 * Receives the columns an analysis reports and keeps the allowed ones, in call order, until
	 * clear is called.
	 */
	static class ColumnCollector implements ColumnHandler
	{
		private SqlCollection<SqlColumn> columns;
		private PseudoColumnFilter filter;

		public ColumnCollector()
		{
			this.columns = new SqlCollection<SqlColumn>();
		}
		
		public void clear()
		{
			columns.clear();
		}
		
		public SqlCollection<SqlColumn> getColumns()
		{
			return columns;
		}
		
		public void setFilter(PseudoColumnFilter filter)
		{
			this.filter = filter;
		}
		
		@Override
		public void handleColumn(ColumnMetaInfoReader reader, SqlTable table,
				SqlColumn col, ColumnInfo info) throws Exception {
			// The name checked by the filter is the table alias when a table is given, and
			// otherwise the table name from the metadata.
			String tableName = info.getTableName();
			String columnName = info.getColumnName();
			if (table != null)
				tableName = table.getAlias();
			
			// A pseudo column is dropped when a filter is set and rejects it; any other column,
			// including a pseudo column the filter accepts, is dropped if hidden. With no filter
			// set, pseudo columns are kept unless hidden.
			boolean exclude = false;
			boolean isPseudoColumn = StringUtils3.toBoolean(info.getExtraInfo("IsPseudoColumn"), false);
			if (isPseudoColumn && null != filter && !filter.matches(tableName, columnName)) {
				exclude = true;
			}
			else if (info.getIsHidden()) {
    		   // Hidden columns should never be exposed when using wildcards
			   exclude = true;
    		}

			// The kept column is tied to the given table, which may be null, and is named by the
			// metadata column name, not its alias.
			if (!exclude)
				columns.add(new SqlGeneralColumn(table, info.getColumnName()));
		}

		/**
		 * Missing columns are ignored: nothing is recorded and actionReference is left untouched.
		 */
		@Override
		public void handleMissingColumn(ColumnMetaInfoReader reader, SqlTable table,
				SqlColumn col, ConnectorException error, boolean[] actionReference) {
		}
		
	}
}
