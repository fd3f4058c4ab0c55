/*
 * Runs a SQL query through a data-access layer and pushes each result row to the request context,
 * with paging support. execute either parses query text from the "query" attribute and applies the
 * parameters to it, or takes a parsed query, parameters and query id from session values and
 * copies every database attribute into the query settings. The result set calls onPageEnd, which
 * stores the next-page token, and writeRows puts that token into an extra rows@next column. Schema
 * rows are written only when the request carries no incoming page token.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.PageInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlValue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

final class SqlQueryOperation implements Transformer, INextPageWatcher {
	public final static String QUERY_KEY = "query";
	public final static String PARAM_KEY = "param";
	/**
	 * Set by onPageEnd while rows are being read. It stays null when the result set reports no
	 * further page.
	 */
	private String pageToken;
	/**
	 * Set to true once an incoming rows@next token is seen; after that, no schema rows are
	 * written.
	 */
	private boolean hasPagingResults = false;
	
	private DataTypeConverter converter = DataTypeConverter.defaultInstance;

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void execute(OperationContext session) throws ConnectorException {
		ResultRow database = session.getDatabase();

		SqlParser parser = parseQuery(session, database.getAttribute(QUERY_KEY));
		String rowsToken = session.getStringValue("rows@next");
		Object connectorO = session.readValue("connection");
		if (connectorO instanceof ConnectionContext) {
			ConnectionContext connector = (ConnectionContext) connectorO;
			// The connection's converter replaces the default whenever "connection" holds a
			// ConnectionContext.
			converter = connector.getDataConverter();
		}
		SQLQuery query = null;
		QueryParameterCollection params = new QueryParameterCollection();
		// A null parser means the query attribute was blank, so the prepared query is taken from
		// the session instead.
		if (parser == null) {
			parser = (SqlParser) session.readValue("query");
			params = (QueryParameterCollection) session.readValue("parameters");
			// The statement type is 4 when the parser produced no statement, and 1 otherwise.
			query = new SQLQuery(parser, parser.getStatement() == null ? 4 : 1,
					(String) session.readValue("queryid"));
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			query.setSettings(hashtable);
			for (String key : database.getAllNames()) {
				int n = database.getAttributeCount(key);
				Object value;
				// An attribute with several values is stored as a String array; for example, three
				// values give a String[3]. A single value is stored as a plain string.
				if (n > 1) {
					String[] sArray = new String[n];
					for (int i = 0; i < n; i++) {
						sArray[i] = database.getAttributeAt(key, i);
					}
					value = sArray;
				} else {
					value = database.getAttribute(key);
				}
				hashtable.put(key, value);
			}
			if (rowsToken != null && rowsToken.length() > 0) {
				hashtable.put("rows@next", new PageInfo(rowsToken));
				hasPagingResults = true;
			}
		} else {
			query = new SQLQuery(parser, parser.getStatement() == null ? 4 : 1);
		}
		// The session may supply no parser either, in which case nothing is run.
		if (parser == null) {
			return;
		}

		IDataAccess connection = (IDataAccess) session.readValue("dataaccess");
		IDataStatement stmt = null;
		IResultSet rs = null;
		try {
			// When the data access has a next layer, the statement is created and run on that
			// layer instead.
			IDataAccess child = connection.getNext();
			if (child != null) {
				stmt = child.createStatement(query);
				rs = child.executeQuery(stmt, params, 0);
			} else {
				stmt = connection.createStatement(query);
				rs = connection.executeQuery(stmt, params, 0);
			}
			// The watcher is registered before reading, so onPageEnd can set pageToken while
			// writeRows iterates.
			rs.addNextPageWatcher(this);
			writeRows(session, rs);
		} catch (Exception e) {
			throw new ConnectorException("ExecOperation", StringUtils3.describe(e), e);
		} finally {
			// The result set is closed before the statement, and close errors are ignored so they
			// do not hide the original failure.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception ignore) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception ignore) {
				}
		}
	}

	/**
	 * Maps each column's lowercased alias (or name when there is no alias) to its ordinal, and
	 * gives rows@next the index right after the last column. For example, 3 columns give ordinals
	 * 0 to 2, rows@next at 3, and row vectors of size 4.
	 */
	public void writeRows(OperationContext session, IResultSet rs) throws Exception {
		HashMap<String, Integer> values = new HashMap<String, Integer>();
		ColumnInfo[] columns = rs.getMetadata();
		if(columns == null)
			return;
		int ordinal = 0;
		for (ColumnInfo col : columns) {
			values.put((col.getColumnAlias() != null ? col.getColumnAlias() : col.getColumnName()).toLowerCase(), ordinal++);
		}
		// column: rows@next
		values.put("rows@next", columns.length);

		// write columns schema
		if (!hasPagingResults) {
			for (int i = 0; i < columns.length; i++) {
				ColumnInfo col = columns[i];
				session.putString("Ordinal", "" + i);
				session.putString("@isschema", "true");
				session.putString("IsKey", col.getIsKey() ? "true" : "false");
				session.putString("NumericScale", col.getScale() + "");
				session.putString("NumericPrecision", col.getPrecision() + "");
				session.putString("ColumnSize", col.getColumnSize() + "");
				session.putString("DataTypeName", TypeNames.getTypeName(col.getDataType()));
				session.putString("Description", col.getDescription());
				session.putString("IsAutoIncrement", col.getIsAutoIncrement() ? "true" : "false");
				session.putString("BaseCatalogName", col.getCatalogName());
				session.putString("BaseSchemaName", col.getSchemaName());
				session.putString("BaseTableName", col.getTableName());
				session.putString("TableName", col.getTableAlias());
				session.putString("BaseColumnName", col.getColumnName());
				session.putString("ColumnName", col.getColumnAlias());
				session.commit();
			}
		}

		// write rows data
		boolean hasTokenData = false;
		RequestContext requestContext = ((ExecutionContext2) session).getRequestContext();
		Vector<String> row = null;
		while (rs.next()) {
			// setSize fills the vector with nulls, so the rows@next slot stays null unless a token
			// is written into it.
			row = new Vector<String>(columns.length + 1);
			row.setSize(columns.length + 1);
			for (int j = 0; j < columns.length; j++) {
				Object v = rs.getValue(j, java.sql.Types.VARCHAR);
				if (!(v instanceof String))
					row.set(j, converter.convertToString(v));
				else
					row.set(j, (String) v);
			}
			// The token is written into only the first row read after onPageEnd set it;
			// hasTokenData prevents repeats.
			if (!hasTokenData && pageToken != null) {
				row.set(values.get("rows@next"), pageToken);
				hasTokenData = true;
			}
			AttributeMap attributes = new AttributeMap(false, values, row, null);
			requestContext.pushItem(new RowKey(null, attributes));
		}
		// When the token arrived only after the last next() call, it is written into the last
		// row's vector after that row was pushed.
		if (!hasTokenData && pageToken != null && row != null) {
			row.set(values.get("rows@next"), pageToken);
		}
	}

	/* === common helpers === */
	private static SqlParser parseQuery(OperationContext session, String queryText) throws ConnectorException {
		// A blank text returns null. A parse that yields no statement and records a failure throws
		// ConnectorException. Session parameters are then applied with the default date-time
		// formats.
		if (StringUtils3.isBlank(queryText))
			return null;
		SqlParser parser = SqlParser.Parse(queryText);
		if (null == parser.getStatement() && parser.getFailedParseException() != null) {
			throw new ConnectorException("", StringUtils3.describe(parser.getFailedParseException()));
		}
		try {
			CriteriaUtil.applyParameters(parser, (QueryParameterCollection) session.readValue("parameters"),
					SqlValue.DEFAULTDATETIMEFORMATS);
		} catch (Exception e) {
			throw new ConnectorException("ExecOperation", StringUtils3.describe(e), e);
		}
		return parser;
	}

	@Override
	public void onNextPage(Object page) throws Exception {
	}

	@Override
	public void onPageEnd(PageInfo info) throws Exception {
		pageToken = info.getPageToken();
	}

}
