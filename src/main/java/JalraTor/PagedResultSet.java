/*
 * Fetches query results one page at a time, with paging driven by tokens in the inherited
 * pendingTokens queue. fetchPage keeps returning the cached rows until isReady clears them, then
 * takes the next token, runs the executor with it as rows@next, and queues the token found on the
 * page's last row plus any from a statestore token list. lastToken stops the token just used from
 * being queued again, and currentToken peeks at the head of the queue. open returns early once
 * closed is set; otherwise it runs the sys_resultset_close.rsd script with the remaining tokens
 * and then calls the base open.
 */
package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.SQLQuery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class PagedResultSet extends AbstractPageProvider implements ManagedConnection {
	private String currentToken;
	private String lastToken;
	private boolean closed = false;

	public PagedResultSet(
			ConnectionFactory connection,
			ConnectionContext context,
			OperationContext source,
			Hashtable properties,
			IDataStatement statement,
			SQLQuery query,
			Object pm,
			int rowLimit) throws ConnectorException {
		super(connection, context, source, properties, statement, query, pm, rowLimit);
	}

	@Override
	protected List<ResultRow> fetchPage() throws Exception {
		// The cached page is reused until isReady sets rows to null, so repeated calls do not
		// fetch again.
		if(rows != null) {
			return rows;
		}

		String token = null;
		if (pendingTokens.size() > 0) {
			token = pendingTokens.removeFirst();
		}

		Hashtable currentProperties;
		// The properties are copied before rows@next is added so the shared table never carries a
		// token; without a token the first page is fetched with the plain properties.
		if(!StringUtils3.isNullOrEmpty(token)) {
			currentProperties = copyProperties(properties);
			currentProperties.put("rows@next", token);
			lastToken = token;					//remember the token so the same token is not queued twice
		} else {
			currentProperties = properties;
		}

		// startTime of 0 marks the first fetch, unless start() has already set the clock and reset
		// position.
		if(startTime == 0) {
			startTime = System.currentTimeMillis();		//only start time on first fetch
			position = 0;
		}

		try (OperationScope span = ThreadFactoryProvider.INSTANCE.createSession(DriverInfo.PREFIX + ".paging.nextpage")) {
			span.start();

			ErrorHandler fs = connection.createExecutor(context, source, currentProperties);
			checkErrors(settings, fs);
			this.rows = fs.fetchList();
			span.setAttribute("page.size", "" + rows.size());
			position += rows.size();
		}

		//queue the next page token
		if (rows.size() > 0) {
			String nextToken = rows.get(rows.size() - 1).getAttribute("rows@next");
			// A next token equal to the one this page was fetched with is not queued, so such a
			// page is not fetched a second time.
			if (!StringUtils3.isNullOrEmpty(nextToken) && (StringUtils3.isNullOrEmpty(lastToken) || !lastToken.equals(nextToken)))
				pendingTokens.add(nextToken);
		}

		if (context.readValue("statestore") != null) {
			// Tokens stored under tokenlist in the statestore are appended on every fetch, without
			// the lastToken check.
			TokenList m = (TokenList)((ObjectStore)(context.readValue("statestore"))).get("tokenlist");
			if (m != null) {
				String[] ss = m.getTokens();
				for (int i = 0; i < ss.length; i++)
					pendingTokens.add(ss[i]);
			}
		}

		if (pendingTokens.size() > 0)
			currentToken = pendingTokens.get(0);					//peek first token
		else
			currentToken = null;

		if(isAlive) {
			logPage(currentToken, rows.size());
		}

		// The clock restarts after each page so the next page's log measures only its own time.
		startTime = System.currentTimeMillis();
		return rows;
	}

	/**
	 * Starts the query's clock and row count, so the first page logs its time from here.
	 */
	public void start() {
		startTime = System.currentTimeMillis();
		position = 0;
	}

	/**
	 * The number of rows in the page fetched last; 0 before the first page.
	 */
	public int getPageRowCount() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	public String getServerVersion() throws Exception {
		return currentToken;
	}

	@Override
	public boolean isReady() throws Exception {
		// Schema-only and single-row runs never fetch more pages on their own.
		if (QueryKind.isSchemaOnly(pageMode) || PagingModes.isSingleRow(pageMode))
			return false;
		else
			if (pendingTokens.size() > 0) {
				// Clearing rows makes the next fetchPage fetch a new page instead of returning the
				// cached one.
				rows = null;
				return true;
			}
			else
				return false;
	}

	@Override
	public void open() throws Exception {
		if(closed) return;
		if(isAlive) {
			CriteriaUtil.logQueryTime(settings, query.getQuery(), 0, position, createdAt);
		}

		try {
			Hashtable props = new Hashtable();
			ArrayList tokens = null;
			// The pagetoken property is set only when tokens remain, as a list in queue order.
			if (pendingTokens.size() > 0) {
				String[] toks = (pendingTokens.toArray(new String[pendingTokens.size()]));
				for (int i = 0; i < toks.length; i++) {
					if (tokens == null)
						tokens = new ArrayList();
					tokens.add(toks[i]);
				}
			}
			if (tokens != null)
				props.put("pagetoken", tokens);

			ProcedureCall call = new ProcedureCall(null, query, null, 0, "sys_resultset_close.rsd", -1, CallType.CALL_OPERATION, props);
			ProcedureRunner engine = connection.getMetaContext();
			PropertyEntry o = engine.resolveObject((String)call.getTarget());
			if (o != null) {
				OperationContext source = engine.prepareExecution(call, null);
				source.storeValue("statestore", context.readValue("statestore"));
				engine.runScript(source, o);
			}
		} finally {
			super.open();					//make sure the base result set is always closed
		}
		// closed is set only after the base open returns, so a call that throws leaves the next
		// call free to run the script again.
		closed = true;
	}

	@Override
	public void accept(String token) {
		if(StringUtils3.isNullOrEmpty(token)) return;
		// Only an immediate repeat of lastToken is dropped; an older token can still be queued
		// again.
		if (!StringUtils3.isNullOrEmpty(lastToken) && lastToken.equals(token))
			return;
		pendingTokens.add(token);
		lastToken = token;					//remember the token so the same token is not queued twice
	}

	void logPage(String nextToken, int rowCount) {
		PageLogger.logPage(settings, nextToken, rowCount, startTime);
	}
}
