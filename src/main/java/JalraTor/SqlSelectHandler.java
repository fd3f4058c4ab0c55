/*
 * Handles SELECT-style queries on top of SelectQueryBase. prepare rewrites the parsed statement
 * with cross-apply and pseudo-column modifiers. applyRewrites normalizes the statement, may expand
 * the asterisk and folds constant criteria. executeUncached reuses a prepared statement when the
 * SQL text matches, and otherwise builds a new one. Results are recorded on the connection's last
 * result, and queries without a table are declined unless passthrough or SupportNoTableQuery is
 * on.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;

import java.util.Hashtable;

class SqlSelectHandler extends SelectQueryBase {

	@Override
	protected void beforeExecute() throws Exception {
		if(!connection.isOpen()) {
			bindParameters();
		}
	}	
	
	@Override
	protected void prepare() throws Exception {
		super.prepare();

		// Passthrough mode, or a statement of none of the listed kinds, leaves the parsed query
		// untouched.
		if(settings.isQueryPassthrough() ||
				(parser.getSelect() == null &&
				parser.getInsert() == null &&
				parser.getUpdate() == null &&
				parser.getDelete() == null &&
				parser.getUpsert() == null &&
				parser.getGetDeleted() == null)) {
			return;
		}

		// applyCrossApply implementation.
		SqlCrossApplyModifier crossApplyModifier = new SqlCrossApplyModifier(provider);
		crossApplyModifier.modify(parser);

		IDataAccess dataAccess = getDataAccess();
		Hashtable cachedcolumns = new Hashtable();

		// Walks the data-access chain to the first ScriptDataAccess. A new ScriptDataAccess then
		// supplies each source table's columns, cached by table name for the pseudo-column pass.
		// An error leaves the cache partly filled or empty, and the loop stops after that first
		// match.
		while(dataAccess != null) {
			if(!(dataAccess instanceof ScriptDataAccess)) {
				dataAccess = dataAccess.getNext();
				continue;
			}

			try {
				ScriptDataAccess sdata = new ScriptDataAccess(provider, null);

				SqlCollection<SqlTable> sourceTables = SqlUtilities.getSourceTables(parser.getStatement());
				if(sourceTables != null) {
					for(SqlTable stable : sourceTables) {
						ColumnInfo[] tableColumns = sdata.getColumns(stable.getCatalog(), stable.getSchema(), stable.getName(), null);
						if(tableColumns != null) {
							CachedColumns cachedCols = new CachedColumns(tableColumns);
							cachedcolumns.put(stable.getName(), cachedCols);
						}
					}
				}
			} catch (Exception e) {
				// don't handle exception
			}
			break;
		}

		// applyPseudoColumn implementation.
		PseudoColumnModifier pseudoModifier = new PseudoColumnModifier(provider, cachedcolumns);
		pseudoModifier.modify(parser);
	}
	
	@Override
	protected IResultSet wrapResultSet(IResultSet rs) throws Exception {
		IResultSet wrapper = super.wrapResultSet(rs);
		connection.getLastResult().recordExecution(table, parser, wrapper);
		return wrapper;
	}
	
	@Override
	protected IResultSet executeUncached() throws Exception {
		int mode = getExecutionMode();
		IDataAccess dataAccess = getDataAccess();
		
		// A prepared statement is reused only when its original SQL equals the parser's, ignoring
		// case. Otherwise a new SQLQuery that carries this handler's metadata under DataMetadata
		// replaces it.
		if(statement != null && this.preparedResult != null) {
			if(StringUtils3.equalsIgnoreCase(statement.getQuery().getQuery().getOriginal(), parser.getOriginal())) {
				return dataAccess.executeQuery(statement, parameters, mode);
			}
		}
		
		SQLQuery query = new SQLQuery(parser, getResultSetType(), null, null);
		Hashtable settings = new Hashtable();
		settings.put("DataMetadata", this.getMetadata());
		query.setSettings(settings);

		this.statement = createStatement3(dataAccess, query);
		return dataAccess.executeQuery(statement, parameters, mode);
	}
	
	@Override
	public boolean applyRewrites() throws Exception {
		boolean result = false;

		if(parser.getSelect() != null) {
			SqlUtilities.checkQuerySemantic(parser.getSelect());
		}

		SqlStatement stmt = parser.getStatement();

		normalizeQuery(parser);

		// Expansion needs a named table that is not function-valued, the ExpandAsteriskColumn
		// option on and no passthrough. A changed parser marks the rewrite.
		boolean expand = (table != null &&
						!StringUtils3.isBlank(table.getName()) &&
						!table.isFunctionValueTable() &&
						provider.getBooleanOption(DbOptions.ExpandAsteriskColumn, false) &&
						!settings.isQueryPassthrough());

		if(expand) {
			SqlParser newParser = SqlWildcardResolver.applyMetaQueryFilter(parser, this);
			if(!newParser.equals(parser)) {
				result = true;
				replaceParser(newParser);
			}
		}

		// When the criteria evaluates to a boolean constant, false sets executionMode to 2, as
		// with WHERE 1 = 2. True removes the criteria and marks a rewrite.
		if(this.executeFunctionTable()) {			
			SqlValue val = parser.getSelect().getCriteria().evaluate();
			if(val.getValueType() == SqlValueType.BOOLEAN) {
				boolean val2 = val.getValueAsBool(true);

				if(!val2) {
					// Add an extra handling for the 'SELECT * FROM table WHERE 1 = 2'
					executionMode = 2;
				}
				else {
					// the criteria is always true, so drop it
					parser.getSelect().setCriteria(null);

					this.replaceParser(parser);
					result = true;
				}
			}
		}
			
		// LIMIT 0 takes the same mode 2 as constant-false criteria.
		if(parser.getSelect() != null && parser.getSelect().getLimit() == 0) {
			executionMode = 2;
		}

		// Reference comparison: any rewrite that replaced the statement object forces parameters
		// to be bound again.
		if(stmt != parser.getStatement()) {
			// statement was changed, rebind parameters
			result = true;
			bindParameters();
		}

		// The non-short-circuit | makes the base rewrites run even when this class already changed
		// the query.
		return result | super.applyRewrites();	
	}
	
	@Override
	public boolean isEnabledByDefault() {
		boolean option = provider.getBooleanOption(DbOptions.SupportNoTableQuery, false);

		// A missing table, or a table name that isNoTable accepts, counts as no table.
		if(!settings.isQueryPassthrough() &&	!option && parser.getSelect() != null  &&
				(parser.getSelect().getTable() == null || SqlUtilities.isNoTable(parser.getSelect().getTable().getName()))) {
			return false;// queries without a table are not handled here
		}
		
		return true;
	}
	
	/**
	 * True only when AllowEvaluateCriteria (default true) is on, criteria exist, the table is not
	 * function-valued and the criteria report themselves evaluatable.
	 */
	private boolean executeFunctionTable() {
		if(!provider.getBooleanOption(DbOptions.AllowEvaluateCriteria, true))
			return false;
		
		SqlQueryStatement query = parser.getSelect();
		
		if(query != null && query.getCriteria() != null) {
			// if table is function value.
			if(query.getTable() != null &&
				query.getTable().resolve() != null && 
				query.getTable().resolve().isFunctionValueTable()) { 
				return false;
			}
			else if(query.getCriteria().isEvaluatable())
				return true;
		}
		
		return false;
	}
}
