/*
 * Runs a stored procedure named by the first argument of an ExecSP table-valued function, passing
 * the remaining arguments as its parameters. createResultSet first calls resolveProcedure, which
 * stores the parsed procedure table, its full name and the argument list in fields that
 * buildCallParser and buildQueryParameters read, so it must run before them. For command 2 it
 * first tries executeProcedure, which builds a result from column metadata taken from the
 * procedure's type-6 parameters. When that returns null, or for any other command, a CALL
 * statement with one placeholder per remaining argument is prepared and run with the evaluated
 * arguments.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCallSPStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;

class ExecSpQuery extends ResultSetProvider {

	private SqlTable table;

	private String fullName;

	private SqlCollection<SqlExpression> parameters2;	

	public ExecSpQuery(ConnectionContext connection) {
		super(connection);
	}

	@Override
	public IResultSet createResultSet(int command) throws Exception {
		resolveProcedure();

		// A null result from executeProcedure, which happens only when no columns were found and
		// EnableExecSpSchemaOnlyQuery is on, falls through to actually calling the procedure.
		if (command == 2) {
			IResultSet rs = executeProcedure(connection, query.getQuery(), table);
			if (rs != null) {
				return rs;
			}
		}

		SqlParser parser = buildCallParser();
		SQLQuery sqlQuery = new SQLQuery(parser, query.getCommandType(), query.getQueryId(), query.getBatchId());
		parameters = buildQueryParameters();

		ProcedureStatement statement = new ProcedureStatement();
		statement.setConnection(connection);
		statement.setParser(sqlQuery.getQuery());
		statement.setExecutionMode(1);
		statement.prepare();
		return statement.execute(parameters);
	}

	public static SqlTable parseProcedureTable(SqlExpression expPro) throws Exception{	
		String procedureName = expPro.evaluate().getValueAsString(null);
		if(StringUtils3.isEmpty(procedureName)){
			throw ErrorFactory4.create("ExecSP","The first parameter of TabelValueFunction ExecSP should be the procedure name.", new Object[0]);
		}
		SqlTokenizer tokenizer = new SqlTokenizer(procedureName);
		SqlTable t = SqlParser.parseTable(tokenizer, null);
		// The rebuilt table keeps only the catalog, schema and name of the parsed one.
		return SqlTable.createBuilder(t.getCatalog(), t.getSchema(), t.getName()).build();
	} 

	public static IResultSet executeProcedure(ConnectionContext context, SqlParser ps, SqlTable table) throws Exception {
		CachedColumns mInfos = buildMetaInfo(context, table, ps.getSelect().getColumns());
		// With no output columns the result shape is unknown without running the procedure; this
		// throws unless EnableExecSpSchemaOnlyQuery is true, in which case null tells the caller
		// to execute it.
		if(mInfos.size() == 0){
			if(!context.getBooleanProperty("EnableExecSpSchemaOnlyQuery", false)){
				throw ErrorFactory4.create("Core","The procedure '{0}' is dynamic and must be executed multiple times to determine its outputs. Enable the '{1}' connection property if you want to allow this.",new Object[]{table.getName(),"EnableExecSpSchemaOnlyQuery"});
			}
			return null;
		}
		ResultSetBuilder2 builder = new ResultSetBuilder2(context, null);
		return builder.executeQuery(mInfos, null, table);
	}

	private static CachedColumns buildMetaInfo(ConnectionContext context, SqlTable table, SqlCollection<SqlColumn> columns) throws Exception {
		ProcedureParameters ps = new ProcedureParameters(context.getProcedureParameters(table.getCatalog(), table.getSchema(), table.getName()));
		CachedColumns lst = new CachedColumns();
		for (SqlColumn column : columns) {
			// A wildcard adds every type-6 parameter in declaration order with ordinals 0, 1, 2
			// and so on; a named column must match such a parameter case-insensitively by its
			// alias, or an error is raised.
			if (column instanceof SqlWildcardColumn) {
				int ordinalPosition = 0;
				SpParameterInfo[] parameterInfos = ps.toArray();
				for(SpParameterInfo p : parameterInfos){
					if(p.getParamType() == 6){
						MetaInfo info = new MetaInfo(ordinalPosition++, p.getCatalogName(), p.getSchemaName(), p.getProcedureName(), p.getProcedureName(),
								p.getParameterName(), p.getParameterName(), p.getDataType(), 0, p.getColumnSize(),
								p.getPrecision(), p.getScale(), false, false, false, true, true, false, false, null, null, null);
						lst.add(info);	
					}					
				}
			} else {
				String colName = column.getAlias();
				String colAlias = column.getAlias();
				boolean isfinded = false;
				int ordinalPosition = 0;
				for(int i=0; i< ps.size(); i++){
					SpParameterInfo p = (SpParameterInfo)ps.get(i);
					if(p.getParamType() == 6 && StringUtils3.equalsIgnoreCase(p.getParameterName(), colName)){
						isfinded = true;
						// For named columns the ordinal is the column's position in the
						// result, i.e. the number of columns already collected.
						ordinalPosition = lst.size();
						MetaInfo info = new MetaInfo(ordinalPosition++, p.getCatalogName(), p.getSchemaName(), p.getProcedureName(), p.getProcedureName(),
								colName, colAlias, p.getDataType(), 0, p.getColumnSize(),
								p.getPrecision(), p.getScale(), false, false, false, true, true, false, false, null, null, null);
						lst.add(info);
						break;
					}
				}

				if(!isfinded){
					throw ErrorFactory4.create("","The column [{0}] does not exist.",new Object[]{colName});
				}		
			}
		}
		return lst;
	}

	private void resolveProcedure() throws Exception {
		SqlCollection<SqlExpression> parameters = query.getQuery().getSelect().getTable()
				.getTableValueFunction().getValues();
		if (parameters.size() < 1) {
			throw ErrorFactory4.create("ExecSP","There are no parameters specified in the ExecSP TableValueFunction.", new Object[0]);
		}

		String procedureName = parameters.get(0).evaluate().getValueAsString(null);
		if (StringUtils3.isEmpty(procedureName)) {
			throw ErrorFactory4.create("ExecSP","The first parameter of TableValueFunction ExecSP should be the procedure name.", new Object[0]);	
		}
		// The table, full name and argument list saved here are what buildCallParser and
		// buildQueryParameters read later.
		SqlTable table = parseProcedureTable(parameters.get(0));
		this.table = table;
		this.fullName = table.getFullName();
		this.parameters2 = parameters;
	}	

	private SqlParser buildCallParser() throws Exception {
		StringBuilder selectBuilder = new StringBuilder();
		selectBuilder.append("CALL ").append(fullName).append(" (");
		// Argument 0 is the procedure name, so placeholders start from index 1: three arguments
		// give "CALL <fullName> (?, ?)".
		for (int i = 1; i < parameters2.size(); i++) {
			if (i != 1) {
				selectBuilder.append(", ");
			}
			selectBuilder.append("?");
		}
		selectBuilder.append(")");
		SqlTokenizer tokenizer = new SqlTokenizer(selectBuilder.toString());
		return new SqlParser(selectBuilder.toString(), new SqlCallSPStatement(tokenizer, connection.getParserContext(), false),
				StatementType.CALL);
	}

	private QueryParameterCollection buildQueryParameters() throws Exception {
		ProcedureParameters ps = findProcedure(table.getCatalog(), table.getSchema(), table.getName());
		// More arguments than declared parameters are rejected; the reported limit adds one for
		// the procedure-name argument, so a two-parameter procedure allows three arguments.
		if (parameters2.size() - 1 > ps.size()) {
			throw ErrorFactory4.create("TableValueFunction","Invalid parameters. The table value function {'0'} should have no more than {1} parameters.",new Object[]{table.getName(), ps.size()+1});
		}
		QueryParameterCollection queryParameters = new QueryParameterCollection();
		for (int i = 1; i < parameters2.size(); i++) {
			SqlValue value = parameters2.get(i).evaluate();			
			// SQL NULL values become Java null and others keep their original value; each
			// parameter is named by its 1-based position ("1", "2", …), matching the placeholder
			// order.
			Object data = value.getValueType() == SqlValueType.NULL ? null : value.getOriginalValue();
			QueryParameter queryParameter = new QueryParameter(i+"", data);
			queryParameter.setSourceDateTimeFormats(connection.getDateFormats());
			queryParameters.add(queryParameter);	
		}
		return queryParameters;
	}

	private ProcedureParameters findProcedure(String catalog, String schema, String procedureName) throws ConnectorException {
		try {
			// Any lookup failure is rewrapped as a ConnectorException tagged "ExecSP", with the
			// original as its cause.
			return connection.loadProcedureParameters(catalog, schema, procedureName);
		} catch (Exception ex) {
			throw new ConnectorException("ExecSP", ExceptionText.describe(ex), ex);
		}
	}

}
