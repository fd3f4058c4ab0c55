/*
 * Walks a parsed SQL statement and reports column and criteria metadata to caller-supplied
 * handlers: analyze() passes each selected column through analyzeColumn, which turns wildcards,
 * plain columns, computed columns and scalar subqueries into ColumnInfo, then recurses over the
 * criteria tree in analyzeCriteria. Table qualifiers resolve through a lazily built TableList of
 * FROM and JOIN tables, with WITH-clause names replaced by their queries. Column metadata is
 * fetched per table and kept in a TableInfoCache that child analyzers for subqueries share. Call
 * setFlags before analyze(), since the table list and the cache read the flags when first built.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.ICoreTypeConverter;
import cdata.sql.IDataConnection;
import cdata.sql.IDataMetadata;
import cdata.sql.IFunction;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;
import cdata.sql.PIVOTType;
import cdata.sql.ResultDataType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlPIVOT;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.UnsignedDataTypes;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class StatementAnalyzer {

   /**
    * Bit flags for setFlags, combined with OR. find tests only FLAG_EXACT, so any flag value
    * without that bit, FLAG_PARTIAL included, gets the case-insensitive fallback; FLAG_UPPERCASE
    * makes getColumnInfos normalize schema and table names before fetching metadata.
    */
   public static class Options {
    public static final int FLAG_EXACT = 0x00000001;
    public static final int FLAG_PARTIAL = 0x00000002;
    public static final int FLAG_UPPERCASE = 0x00000004;
}

   /**
    * Statement being analyzed; a child from createChild starts with the parent's statement, and
    * callers then replace it with the subquery.
    */
   private SqlStatement statement;
   private IDataConnection connection;
   private IDataMetadata metadata;
   /**
    * Created on first use by getResolver and handed to every handler call and to the formula
    * context.
    */
   private ColumnMetaInfoReader resolver;
   /**
    * Column metadata cache keyed by table; replaced in setStatement and shared by reference with
    * every child from createChild, so columns fetched for a subquery are reused by the parent.
    */
   private TableInfoCache tableInfoCache;
   /**
    * OR of Options bits; read when a TableList or ColumnList is built, and copied to children.
    */
   private int flags;
   /**
    * Receives resolved columns; analyze() skips the select list entirely while this is null.
    */
   private ColumnHandler columnCallback;
   private CriteriaHandler criteriaCallback;
   private FormulaEvaluationContext formulaContext;
   
   /**
    * Built on the first getTableList call from this analyzer's statement; setStatement clears it
    * so it is rebuilt.
    */
   private TableList tableList;
   /**
    * Set only for children running IN-select and EXISTS subqueries; findTable follows it to
    * resolve aliases declared in an enclosing query.
    */
   private StatementAnalyzer parentAnalyzer;
   
  /**
   * With flags 0, name lookups fall back to case-insensitive matching and names are not
   * upper-cased; with no metadata set, columns come from the connection, which must then be a
   * ConnectionContext.
   */
  public StatementAnalyzer(IDataConnection connection, SqlStatement stmt)
   {
      this.connection = connection;
      this.statement = stmt;
      this.tableInfoCache = new TableInfoCache();
      this.flags = 0;
   }

  /**
   * Remembers the ColumnInfo array fetched for each table, so repeated lookups of the same
   * catalog, schema and name skip the metadata call. The entry list is created on the first
   * addColumns using the exactMatch value at that moment; a later setExactMatch does not change
   * how that list matches.
   */
  class TableInfoCache
  {
      private CachedTableList entries;
      private boolean exactMatch = false;
   
     public TableInfoCache()
      {
      }
   
     public void setExactMatch(boolean v)
     {
        exactMatch = v;
     }
   
     /**
      * Appends without checking for an earlier entry for the same table; find returns the first
      * match, so the earliest entry wins. A null columns array is stored too, and getColumns then
      * returns null for it, so getColumnInfos fetches again.
      */
     public void addColumns(SqlTable table, ColumnInfo[] columns)
      {
         if(entries == null)
            entries = new CachedTableList(exactMatch ? Options.FLAG_EXACT : Options.FLAG_PARTIAL);
      
        CachedTable cache = new CachedTable();
         cache.table = table;
         cache.columns = columns;
         entries.add(cache);
      }
   
     /**
      * Null means either nothing is cached yet or no entry matches; callers treat both as a miss.
      */
     public ColumnInfo[] getColumns(SqlTable table)
      {
         if(entries == null)
            return null;
         CachedTable val = entries.find(table);
         if(val != null)
            return val.columns;
         return null;
      }
   }
   
  /**
   * Pairs the table as it was looked up with its columns; the table is what CachedTableList
   * matches against.
   */
  class CachedTable
  {
      public SqlTable table;
      public ColumnInfo[] columns;
   }
   
  /**
   * Only createChild uses this constructor, and it fills in connection, statement, shared cache,
   * metadata and flags right after.
   */
  private StatementAnalyzer()
   {
      this.tableInfoCache = new TableInfoCache();
      this.flags = 0;
   }
   
   /**
    * Lookup list whose elements live in the ArrayList itself; find scans them with size() and
    * get(). The flags are fixed at construction, so a list keeps the matching mode it was created
    * with.
    */
   abstract class MatchableList<TElement, TQualifier> extends ArrayList<TElement> {
	    
	    protected List<TElement> backing;
	    protected int flags;
	   
	    protected MatchableList(int flags)
	    {
	       this.flags = flags;
	       this.backing = new ArrayList<TElement>();
	    }
	   
	    // Exact matches first; unless exact matching is required, a case-insensitive match follows.
	    public TElement find(TQualifier qual)
	    {
	       if((flags & Options.FLAG_EXACT) > 0)
	       {
	          for(int i = 0; i < size(); i++)
	          {
	             TElement item = get(i);
	             if(matches(item, qual, false))
	                return item;
	          }
	       }
	       else
	       {
	          // Example: for items aliased "Orders" and "orders" and qualifier "orders", this
	          // first pass returns the second item; if only "ORDERS" exists, the next pass finds
	          // it, whereas with FLAG_EXACT set find returns null.
	          for(int i = 0; i < size(); i++)
	          {
	             TElement item = get(i);
	             if(matches(item, qual, false))
	                return item;
	          }
	         
	          for(int i = 0; i < size(); i++)
	          {
	             TElement item = get(i);
	             if(matches(item, qual, true))
	                return item;
	          }
	       }
	       return null;
	    }
	   
	    /**
	     * A null array adds nothing; elements are appended in order with duplicates kept, so find
	     * returns the earliest of equal names.
	     */
	    public void addItems(TElement cols[])
	    {
	       if(cols == null)
	          return;
	       for(int i = 0; i < cols.length; i++)
	          add(cols[i]);
	    }
	   
	    /**
	     * Implementations compare one element to the qualifier, exactly or ignoring case as
	     * caseInsensitive says.
	     */
	    protected abstract boolean matches(TElement item, TQualifier qual, boolean caseInsensitive);
	}
   
  /**
   * Finds tables by alias, the qualifier written before a column name; a nested join table is
   * matched by the nested join's alias instead of its own.
   */
  class TableList extends MatchableList<SqlTable, String>
   {
      public TableList(int flags)
      {
         super(flags);
      }
   
       @Override
       protected boolean matches(SqlTable item, String qual, boolean caseInsensitive)
       {
           String alias;
           if(item.getNestedJoin()!=null)
               alias=item.getNestedJoin().getAlias();
           else
               alias=item.getAlias();
           
          if(caseInsensitive){
              return StringUtils3.equalsIgnoreCase(alias, qual);
          }
          else{
              return StringUtils3.equalsExact(alias, qual);
          }
       }
   }

   
  /**
   * Finds columns by ColumnInfo column name only; aliases are not consulted.
   */
  class ColumnList extends MatchableList<ColumnInfo, String>
   {
      public ColumnList(int flags)
      {
         super(flags);
      }
   
		@Override
		protected boolean matches(ColumnInfo item, String qual, boolean caseInsensitive)
		{
			if(caseInsensitive)
				return StringUtils3.equalsIgnoreCase(item.getColumnName(), qual);
			return StringUtils3.equalsExact(item.getColumnName(), qual);
		}

   }
   
  /**
   * Matches cached tables by catalog, schema and name. Catalog and schema take part only when the
   * cached table has them, so a cached (null, "dbo", "Orders") matches a lookup of ("main", "dbo",
   * "Orders"), while a differing name never matches.
   */
  class CachedTableList extends MatchableList<CachedTable, SqlTable>
   {
      public CachedTableList(int flags)
      {
         super(flags);
      }
      
     @Override
     protected boolean matches(CachedTable item, SqlTable table, boolean caseInsensitive)
     {
        if(caseInsensitive)
        {
           if(item.table.getCatalog() != null)
              if(!StringUtils3.equalsIgnoreCase(item.table.getCatalog(), table.getCatalog()))
                 return false;
         
          if(item.table.getSchema() != null)
              if(!StringUtils3.equalsIgnoreCase(item.table.getSchema(), table.getSchema()))
                 return false;
         
          if(StringUtils3.equalsIgnoreCase(item.table.getName(), table.getName()))
              return true;
        }
        else
        {
           if(item.table.getCatalog() != null)
              if(!StringUtils3.equalsExact(item.table.getCatalog(), table.getCatalog()))
                 return false;
         
          if(item.table.getSchema() != null)
              if(!StringUtils3.equalsExact(item.table.getSchema(), table.getSchema()))
                 return false;
         
          if(StringUtils3.equalsExact(item.table.getName(), table.getName()))
              return true;
        }
      
        return false;
     }
   }
   
  /**
   * Flags must be set before the first lookup, because TableList, ColumnList and the cache read
   * them when created. FLAG_EXACT switches the cache to exact matching, but clearing the bit later
   * does not turn exact matching off in the cache.
   */
  public void setFlags(int flags)
   {
      this.flags = flags;
   
     if((this.flags&Options.FLAG_EXACT) > 0)
        this.tableInfoCache.setExactMatch(true);
   }
   
  /**
   * When set, getColumnInfos asks this source for columns instead of the connection; createChild
   * copies it to children.
   */
  public void setMetadata(IDataMetadata metadata)
  {
      this.metadata = metadata;
  }
   
  public SqlStatement getStatement() {
      return this.statement;
  }
   
  /**
   * Drops the cached columns and table list, so later lookups are built from the new statement.
   */
  public void setStatement(SqlStatement value)
  {
      this.statement = value;
      this.tableInfoCache = new TableInfoCache();
      this.tableList = null;
  }
   
  public void setColumnCallback(ColumnHandler inst)
  {
      this.columnCallback = inst;
  }
   
  public void setCriteriaCallback(CriteriaHandler inst)
  {
      this.criteriaCallback = inst;
  }
   
  /**
   * Columns are walked first and only when a column handler is set, while the criteria are always
   * walked; each criteria leaf calls criteriaCallback, so it must be set whenever the statement
   * has criteria.
   */
  public void analyze() throws Exception
   {
   // walk through the columns and add the columns
  if(columnCallback!=null){
   SqlCollection cols = statement.getColumns();
   
  for(int i=0; i < cols.size(); i++)
  {
	  SqlColumn col = (SqlColumn)cols.get(i);
	  analyzeColumn(col, columnCallback);
         
  }
  }

  // then walk through the criteria
   if(statement.getCriteria()!=null)
      analyzeCriteria(statement.getCriteria(), columnCallback, criteriaCallback);
   }
   
   

   
  /**
   * Depth-first over the criteria tree: a condition visits left then right, NOT visits its
   * operand, IN-select and EXISTS subqueries get a full analyze() in a child analyzer, and each
   * SqlCriteria leaf goes to the criteria handler with this analyzer's resolver. Any other
   * expression type raises "Not supported.".
   */
  public void analyzeCriteria(SqlExpression expr, ColumnHandler columnCallback,
                                   CriteriaHandler criteriaCallback) throws Exception
   {
      if(expr instanceof SqlCondition)
      {
          analyzeCriteria(((SqlCondition)expr).getLeft(), columnCallback, criteriaCallback);
          analyzeCriteria(((SqlCondition)expr).getRight(), columnCallback, criteriaCallback);
      }
      else if(expr instanceof SqlConditionNot)
      {
          analyzeCriteria(
        		  ((SqlConditionNot)expr).getCondition(), columnCallback, criteriaCallback);
       }
      else if(expr instanceof SqlConditionInSelect)
      {
    	  SqlQueryStatement rightQuery =((SqlConditionInSelect)expr).getRightQuery();
         
         // The child shares this analyzer's cache and flags and links back as parent, so a
         // correlated reference to an outer alias resolves through findTable. It receives this
         // analyzer's own columnCallback field rather than the columnCallback argument, together
         // with the criteriaCallback argument.
         StatementAnalyzer subAnalyzer = createChild();
         subAnalyzer.statement = rightQuery;
         subAnalyzer.columnCallback = this.columnCallback;
         subAnalyzer.criteriaCallback = criteriaCallback;
        subAnalyzer.parentAnalyzer = this;
         subAnalyzer.analyze();
         
         
      }
       else if(expr instanceof SqlConditionExists)
       {
          SqlQueryStatement stmt = ((SqlConditionExists)expr).getSubQuery();
         
         // Same child setup as the IN-select branch, run on the EXISTS subquery.
         StatementAnalyzer subAnalyzer = createChild();
         subAnalyzer.statement = stmt;
         subAnalyzer.columnCallback = this.columnCallback;
         subAnalyzer.criteriaCallback = criteriaCallback;
        subAnalyzer.parentAnalyzer = this;
         subAnalyzer.analyze();
       }
      else if(expr instanceof SqlCriteria)
      {
         SqlCriteria crit = (SqlCriteria)expr;
       
        criteriaCallback.apply(getResolver(),crit);
      }
      else
         throw ErrorFactory4.createError("StatementAnalyze", "Not supported.", new Object[0]);
   }
   

   
  /**
   * Turns one select-list column into ColumnInfo and reports it to the handler: a wildcard gives
   * one call per column, the other supported kinds at most one call, and an unknown column type
   * raises an error.
   */
  public void analyzeColumn(SqlColumn col, ColumnHandler columnCallback) throws Exception
   {
	// Wild card case.
	  if(col instanceof SqlWildcardColumn)
	  {
       SqlTable table = col.getTable();
		// No table given: all tables of the statement.
		if(table == null)
		{
			// Example: SELECT * FROM a JOIN b reports every column of a, then every column of b,
			// each paired with its own table, because getTableList lists FROM tables before JOIN
			// tables.
			TableList tableList = getTableList();
           for(int i = 0; i < tableList.size(); i++){
				SqlTable t = tableList.get(i);
               ColumnList colList = getColumnList(t, true);
          for(ColumnInfo ci: colList)
          {
        	  columnCallback.handleColumn(getResolver(),t, col, ci);
          }
              }
           }
		else
		{
			// For t.*, the qualifier t is matched against FROM and JOIN aliases; both wildcard
			// branches pass true so a dual table can be served with dummy columns.
			SqlTable t = getTableList().find(table.getAlias());
           ColumnList colList = getColumnList(t, true);
           for(ColumnInfo ci: colList)
           {
        	   columnCallback.handleColumn(getResolver(),t, col, ci);
           }
		}
	  }
	// simple(general) column case.
	else if(col instanceof SqlGeneralColumn)
      {
         // An unqualified column belongs to the statement's primary table; a qualified one is
         // searched by alias here and then in enclosing analyzers.
         SqlTable table = findTable(col.getTable() == null ? null : col.getTable().getAlias());
         // found table.
		ColumnInfo ci = getColumnList(table, false).find(col.getColumnName());
		// The name lookup follows the flags, so price finds a column Price unless FLAG_EXACT is
		// set. When nothing matches, the handler may set handled[0] to true to accept the miss;
		// execution then continues and handleColumn receives a null ColumnInfo, otherwise the
		// prepared COLUMN_NOT_FOUND error is thrown.
		if(ci == null)
		{
			boolean[] handled = new boolean[1];
			handled[0] = false;
			ConnectorException err = ErrorFactory4.createError("COLUMN_NOT_FOUND", "Unable to find the column '{0}' in the table '{1}'.", new Object[]{col.getColumnName(), table.getFullName()});
            columnCallback.handleMissingColumn(getResolver(), table, col, err, handled);
			if(!handled[0])
				throw err;
		}
       columnCallback.handleColumn(getResolver(), table, col, ci);
	}
	else if(col instanceof SqlFormulaColumn || col instanceof SqlConstantColumn  || col instanceof SqlOperationColumn)
	{
		// Computed columns get their type by building the formula and asking it for a result type
		// in this analyzer's formula context, whose getMetadata resolves referenced columns
		// through the same resolver. Unsigned types are mapped to signed ones, and the ColumnInfo
		// has no table and is nullable and read-only.
		ResultDataType dt = 
				((ConnectionContext)this.connection).getFormulaBuilder().build(col).getResultDataType(getFormulaContext());
			
		ColumnInfo newCi = new ColumnInfo(-1, // sortOrder 
				null, //catalog
				null, //schema
				null, //table name
				null, //table alias
				col.getColumnName(), //columnName
				col.getAlias(),  //columnAlias
				UnsignedDataTypes.convertToSignedDataType(dt.DataType),  //datatype
				-1,  //binaryDataType
				dt.ColumnSize, // columnSize
				dt.Precision,  // precision
				dt.Scale,  // scale
				false,  //isdbgenerated
				false,  //isownedbydb
				false, //ishidden
				true, // isnullable,
				true, // is readonly
				false,// isunique
				false, // isAutoIncreament
				null, //description
				null, //reference
				null);  // object
         // The table is null because a computed column has no source table.
         columnCallback.handleColumn(getResolver(), null, col, newCi);
    }
    else if(col instanceof SqlSubQueryColumn)
    {
          // A scalar subquery is resolved by a child analyzer without a parent link and must yield
          // exactly one result column; (SELECT a, b FROM t) yields two and raises the error below,
          // as does a null metadata list.
          SqlSubQueryExpression subExpr = (SqlSubQueryExpression)((SqlSubQueryColumn)col).getExpr();
      
        StatementAnalyzer child = createChild();
      child.statement = subExpr.getQuery();
      List listMetadata = child.getResolver().getColumnMetaInfos();
     if(listMetadata != null && listMetadata.size() == 1)
      {
           ColumnInfo newCi = (ColumnInfo)listMetadata.get(0);
           columnCallback.handleColumn(getResolver(), null, col, newCi);
      }
      else
         throw ErrorFactory4.createError("StatementAnalyze", "Unable to find the sub query column '{0}' in the table.", new Object[]{col.getColumnName()});
    }
	 else{
		 throw ErrorFactory4.createError("StatementAnalyze", "Not Support the column type.", new Object[0]);
	 }
   }

   /**
    * Uses only the given statement and visitor; neither this analyzer's statement nor its caches
    * take part.
    */
   public void walkStatement(SqlStatement cq, RowVisitor visitor) throws Exception
   {
      TableClauseModifier filter = new TableClauseModifier(visitor);
   
     filter.modifyColumns(cq);
   }
   
   /**
    * Replaces a table named after a WITH entry, compared ignoring case, with a new table carrying
    * the entry's name and query and the original alias, so getColumnList treats it as a derived
    * table. Example: WITH x AS (SELECT ...) ... FROM X AS a becomes table x with alias a and that
    * query. The first matching entry wins; a null table gives null and an unmatched table is
    * returned unchanged.
    */
   private static SqlTable resolveCommonTable(SqlCollection<SqlCommonTableExpression> witheTables, SqlTable table)
    {
        if(table == null)
            return null;
        
        if (witheTables == null)
            return table;
        
        // Nested tables are kept as they are
        if (table.isNestedQueryTable() || table.isNestedJoinTable())
            return table;
    
         for(int j = 0; j < witheTables.size(); j++)
         {
            SqlCommonTableExpression witheTable = witheTables.get(j);
            if(StringUtils3.equalsIgnoreCase(table.getName(), witheTable.getName()))
               return SqlTable.createBuilder(witheTable.getName())
               	  .setQuery(witheTable.getQuery())
               	  .setAlias(table.getAlias())
               	  .build();
         }
    
        return table;
    }
   
   /**
    * Built once per statement and reused. For a union the loop follows getLeft until it reaches a
    * non-union statement, so only the leftmost SELECT's tables are listed; any other non-SELECT
    * statement raises an error. FROM tables come first and JOIN tables after, so an alias written
    * identically in both resolves to the FROM table.
    */
   private TableList getTableList() throws Exception
   {
      if(tableList == null)
      {
         tableList = new TableList(flags);
         SqlStatement stmt = this.statement;

        if(stmt instanceof SqlSelectUnionStatement) {
            while (stmt instanceof SqlSelectUnionStatement) {
                stmt = ((SqlSelectUnionStatement) stmt).getLeft();
            }
        }

        if(!(stmt instanceof SqlSelectStatement))
            throw ErrorFactory4.createError("StatementAnalyze", "Not Support.", new Object[0]);
         SqlCollection<SqlTable> tables = collectTables((SqlSelectStatement)stmt);
        tableList.addAll(tables);
        // The tables of the join clauses are included in the table list too.
        if(stmt.isJoinQuery()) {
       	SqlCollection<SqlJoin> joinItems = ((SqlQueryStatement)stmt).getJoins();
       	for(int i=0; i<joinItems.size(); i++) {
       		SqlJoin join = joinItems.get(i);
       		SqlTable table = join.getTable();
       		if(table != null) {
                // Join tables also get their WITH names resolved; null join tables are skipped.
                SqlCollection<SqlCommonTableExpression> witheTables = stmt.getWithClause();
       			tableList.add(resolveCommonTable(witheTables, table));
       		}
       	}
        }
      }
      return tableList;
   }
  
   /**
    * Without a WITH clause the statement's own collection is returned; otherwise a new collection
    * holds the resolved tables and the statement's collection stays as it was.
    */
   private SqlCollection<SqlTable> collectTables(SqlSelectStatement stmt) {
       SqlCollection<SqlTable> tables = stmt.getTables();
       SqlCollection<SqlCommonTableExpression> witheTables = stmt.getWithClause();
       if(witheTables != null && witheTables.size() > 0) {
    	   SqlCollection<SqlTable> foundTables = new SqlCollection<SqlTable>(tables.size());
    	   for(int i=0; i<tables.size(); i++) {
    		   foundTables.add(resolveCommonTable(witheTables, tables.get(i)));
    	   }
    	   return foundTables;
       }
       else {
    	   return tables;
       }
  }

  
  /**
   * Cache first; on a miss the columns come from one of three sources and are cached under the
   * table as passed in, before any renaming. A dual table gets dummy columns only when the caller
   * allows it, the connection property IncludeDualTable reads as true with false as the fallback
   * value, and TypeNames recognizes the name.
   */
  private ColumnInfo[] getColumnInfos(SqlTable table, boolean handleDualTable) throws Exception
   {
      ColumnInfo[] cols = tableInfoCache.getColumns(table);
      if(cols == null) {
          if( handleDualTable && 
    		StringUtils3.toBoolean(connection.getConnectionProperty("IncludeDualTable"), false) && 
    		TypeNames.isDualTable(table.getCatalog(), table.getSchema(), table.getName()))
    	  {
    	  cols = TypeNames.createDummyColumns(table.getCatalog(), table.getSchema(), table.getName());
      }
      else{
	         String catalog = table.getCatalog();
	         String schema = table.getSchema();
	        String table2 = table.getName();
	         // With FLAG_UPPERCASE, schema and table names are normalized before lookup, but the
	         // catalog is not, and system tables keep their names.
	         if((flags & Options.FLAG_UPPERCASE) > 0 && !TypeNames.isSystemTableForProvider(catalog, schema, table2))
	         {
	           schema = StringUtils3.normalizeName(schema);
	          table2 = StringUtils3.normalizeName(table2);
	         }
           // An explicit metadata source takes priority over the connection's own column lookup.
           if (metadata != null)
           {
        	    cols = metadata.getColumnMetadata(catalog, schema, table2);
           }
           else
           {
    		    // Prefer cached metadata, include hidden columns and resolved types, and do not
    		    // throw for a missing table; a null result leaves the column list empty because
    		    // addItems ignores null, so a wildcard then reports nothing and a named column
    		    // goes to handleMissingColumn.
    		    ColumnInfoOptions options = new ColumnInfoOptions();
    		    options.refresh = false;
    		    options.useCache = true;
    		    options.includeHidden = true;
    		    options.throwIfMissing = false;
    		    options.resolveTypes = true;
	           
    		    cols = ((ConnectionContext)connection).getColumnMetadata(catalog, schema, table2, options);
           }
      }
      tableInfoCache.addColumns(table, cols);
    }
   
      return cols;
   }
   
   /**
    * Builds a fresh list on each call, with the current flags, from one of four sources: a derived
    * table's query, a nested join, a table-valued function, or stored metadata. Nested joins and
    * plain tables go through getColumnInfos and its cache; derived tables are re-resolved by a
    * child analyzer, and functions by their result set metadata, each time. The table must not be
    * null.
    */
   private ColumnList getColumnList(SqlTable table, boolean handleDualTable) throws Exception
   {
      ColumnList list = new ColumnList(flags);
      
      if(table.getQuery() != null){
         SqlQueryStatement query = table.getQuery();
         StatementAnalyzer child = createChild();
         child.statement = query;
      
        List colList= child.getResolver().getColumnMetaInfos();
      
        
        // Each inner result column is rebuilt with the outer table's alias and the column's alias,
        // with catalog and schema left null.
        for(int i=0; i < colList.size(); i++) {
      	MetaInfo col = (MetaInfo)colList.get(i);
            list.add(new ColumnInfo(-1,
         		   null,
         		   null,
         		   table.getAlias(),
         		   col.getColumnAlias(),
         		   col.getDataType(),
         		   col.getBinaryDataType(),
         		   col.getColumnSize(),
         		   col.getPrecision(),
         		   col.getScale(),
         		   col.getIsDbGenerated(),
         		   col.getIsOwnedByDB(),
         		   col.getIsHidden(),
         		   col.getIsNullable(),
         		   col.getIsReadonly(),
         		   false,
         		   col.getIsAutoIncrement(),
         		   col.getDescription(),
         		   col.getReference(),
         		   InfoUtilities.getExtraInfo(col)));
         }
      
     // PIVOT and UNPIVOT are applied only to derived tables and append their generated columns to
     // the list.
     if(table.getPivot() != null)
      {
         this.applyPivot(table.getPivot(), list);
      }
      }
      else if(table.getNestedJoin() != null)
   {
      ColumnInfo[] cols = getColumnInfos(table.getNestedJoin(), handleDualTable);
         list.addItems(cols);
      }
      else if(table.isFunctionValueTable())
      {
         list.addItems(ValuesResultSet.create(table.getTableValueFunction()).getMetadata());
      }
      else
      {
         ColumnInfo[] cols = getColumnInfos(table, handleDualTable);
         list.addItems(cols);
      }
   
     return list;
   
  }
   
  /**
   * Appends the columns a PIVOT or UNPIVOT produces; existing columns stay in the list. For PIVOT,
   * the value column's type comes from the matching base column when it is a plain column,
   * otherwise from evaluating it as a formula over the current columns.
   */
  private void applyPivot(SqlPIVOT pivot, ColumnList cols) throws Exception
   {
      if(pivot.getType() == PIVOTType.PIVOT)
      {
         ColumnInfo colName = null;
      
        SqlColumn valCol = pivot.getValueColumn();
         if(valCol instanceof SqlGeneralColumn)
         {
        	SqlGeneralColumn gCol = (SqlGeneralColumn)valCol;
            gCol.getColumnName();
         colName = cols.find(((SqlGeneralColumn)valCol).getColumnName());
      }
      else
      {
         ResultDataType dt = 
        		 ((ConnectionContext)connection).getFormulaBuilder().build(valCol).getResultDataType(
               new SqlEvalContext((ConnectionContext)connection, null, cols.toArray(new ColumnInfo[cols.size()])));
         
         colName = new ColumnInfo(-1, // sortOrder 
            null, //catalog
            null, //schema
            null, //table name
            null, //table alias
            valCol.getColumnName(), //columnName
            valCol.getAlias(),  //columnAlias
            UnsignedDataTypes.convertToSignedDataType(dt.DataType),  //datatype
            -1,  //binaryDataType
            dt.ColumnSize, // columnSize
            dt.Precision,  // precision
            dt.Scale,  // scale
            false,  //isdbgenerated
            false,  //isownedbydb
            false, //ishidden
            true, // isnullable,
            true, // is readonly
            false,// isunique
            false, // isAutoIncreament
            null, //description
            null, //reference
            null);  // object				
      }
      
     // Each plain entry of the pivot column list becomes a nullable, read-only column with the
     // value column's type. Example: value column amount of DECIMAL with list entries Jan and Feb
     // appends DECIMAL columns Jan and Feb. Non-plain entries are skipped, and nothing is added
     // when the value column was not found.
     if(colName != null)
      {
         // Add columns to the column list
        SqlExpression[] columnList = pivot.getColumnList();
         for(int i=0; i < columnList.length; i++)
         {
        	SqlExpression temp = columnList[i];
            if(temp instanceof SqlGeneralColumn)
            {
            	SqlGeneralColumn expr = (SqlGeneralColumn)temp;
               cols.add(new ColumnInfo(-1,
                  colName.getCatalogName(),
                  colName.getSchemaName(),
                  colName.getTableName(),
                  colName.getTableAlias(),
                  expr.getColumnName(),
                  expr.getAlias(),
                  colName.getDataType(),
                  -1,
                  colName.getColumnSize(),
                  colName.getPrecision(),
                  colName.getScale(),
                  false,
                  false,
                  false,
                  true,
                  true,
                  false,
                  false,
                  null,
                  null,
                  null));
      }
      }
      }
      }
      else if(pivot.getType() == PIVOTType.UNPIVOT)
      {
         // Grab the first pivot column to get the needed information
        ColumnInfo model = null;
      
        // The first column-list entry must be a plain column present in cols, since its type is
        // reused for the value column; otherwise model stays null and the model getters below
        // throw.
        SqlExpression[] columnList = pivot.getColumnList();
         if(columnList != null && columnList.length > 0 && columnList[0] instanceof SqlGeneralColumn)
         {
        	SqlGeneralColumn colExpr = (SqlGeneralColumn)columnList[0];
         model = cols.find(colExpr.getColumnName());
      }
      
        // Create value and pivot columns
        SqlColumn valueCol = pivot.getValueColumn();
         cols.add(new ColumnInfo(-1,
            model.getCatalogName(),
            model.getSchemaName(),
            model.getTableName(),
            model.getTableAlias(),
            valueCol.getColumnName(),
            valueCol.getAlias(),
            model.getDataType(),
            -1,
            model.getColumnSize(),
            model.getPrecision(),
            model.getScale(),
            false,
            false,
            false,
            true,
            true,
            false,
            false,
            null,
            null,
            null));
      
     SqlColumn pivotCol = pivot.getPivotColumn();
        // The name column is always VARCHAR of size 2000 with precision and scale 0, whatever the
        // model's type.
        cols.add(new ColumnInfo(-1,
           model.getCatalogName(),
           model.getSchemaName(),
           model.getTableName(),
           model.getTableAlias(),
           pivotCol.getColumnName(),
           pivotCol.getAlias(),
           Types.VARCHAR,
           -1,
           2000,
           0,
           0,
           false,
           false,
           false,
           true,
           true,
           false,
           false,
           null,
           null,
           null));
      }
   
     return;
   }
   
  /**
   * A null qualifier gives the statement's primary table, WITH-resolved, without consulting
   * parents. Otherwise the nearest analyzer whose table list has the alias wins; in a correlated
   * EXISTS subquery, o.id finds o in the outer query when the subquery declares no o. Null means
   * no analyzer in the chain had it.
   */
  private SqlTable findTable(String table) throws Exception
   {
      if(table == null)
      {
         SqlTable ret = statement.getTable();
        SqlCollection<SqlCommonTableExpression> witheTables = statement.getWithClause();
         if(witheTables != null && ret!=null)
         {
            ret = resolveCommonTable(witheTables, ret);
         }
         return ret;
      }
      else
      {
         // Look in this statement first, then in the enclosing ones
         StatementAnalyzer analyzer = this;
         while(analyzer != null)
      {
           SqlTable t = analyzer.getTableList().find(table);
            if(t != null || analyzer.parentAnalyzer == null)
            {
               return t;
            }
            analyzer = analyzer.parentAnalyzer;
         }
      }
      return null;
   }

  /**
   * Created once, with the statement current at that time; the connection must be an
   * ExtendedDataConnection.
   */
  private FormulaEvaluationContext getFormulaContext()
   {
      if(this.formulaContext == null)
         this.formulaContext = new FormulaContext(this, (ExtendedDataConnection)connection, statement);
      return formulaContext;
   }
   
  /**
   * One resolver per analyzer, created lazily; children build their own.
   */
  private ColumnMetaInfoReader getResolver()
   {
      if(resolver == null)
         resolver = new ColumnMetaInfoReader(this);
      return resolver;
   }

   
   /**
    * Children share the cache object rather than a copy, and copy connection, metadata, flags and
    * statement, which callers then replace. Handlers, parent link, table list, resolver and
    * formula context are not copied, so each child builds its own.
    */
   protected StatementAnalyzer createChild()
   {
      StatementAnalyzer child = new StatementAnalyzer();
      child.connection = this.connection;
      child.statement = this.statement;
      child.tableInfoCache = this.tableInfoCache;
      child.metadata = this.metadata;
      child.flags = this.flags;
      return child;
      
   
  }
   
   /**
    * Delegates converters, comparer, functions and options to a SqlEvalContext built without
    * columns, but answers column metadata through the owning analyzer's resolver, so formulas see
    * the same column types the handlers get.
    */
   class FormulaContext extends FormulaEvaluationContext
   {
      
      private StatementAnalyzer owner;
    private SqlEvalContext evaluationContext;
      
     public FormulaContext(StatementAnalyzer owner, ExtendedDataConnection connection, SqlStatement statement)
       {
         this.owner = owner;
      
        this.evaluationContext = new SqlEvalContext(connection, statement, null);
       }
      
     
      
      @Override
      public IDataConnection getConnection()
       {
         return evaluationContext.getConnection();
       }
      
     @Override
     public IValueConverter getConverter()
      {
         return evaluationContext.getConverter();
      }
      
     @Override
     public IValueConverter getClientConverter()
      {
         return evaluationContext.getClientConverter();
      }
      
    
     
      @Override
      public ICoreTypeConverter getInvariantTypeConverter()
       {
         return evaluationContext.getInvariantTypeConverter();
       }
      
     
      
      @Override
      public IValueComparer getComparer()
       {
         return evaluationContext.getComparer();
 }
      
     @Override
     public ColumnInfo getMetadata(SqlColumn col) throws Exception
       {
         // Nested formula columns report null metadata; other columns resolve through the owner's
         // resolver.
         if(col instanceof SqlFormulaColumn)
           return null;
         else
       return owner.getResolver().getColumnMetaInfo(col);
       }
      
     @Override
     public IFunction getFunction(SqlFormulaColumn column) throws Exception{
         return evaluationContext.getFunction(column);
      }
      
     
      @Override
      public boolean getAcceptSourceDateTimeString()
       {

         return evaluationContext.getAcceptSourceDateTimeString();
       }
      @Override
      public Hashtable<String, Object> getPreEvaluateValues()
      {
         return evaluationContext.getPreEvaluateValues();
      }
      
     
   }
   
   

}
