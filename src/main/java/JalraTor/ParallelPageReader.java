/*
 * Reads query result pages in parallel. accept turns each next-page token into a RetryingOperation
 * job. The first fetchPage runs the initial request and keeps its rows; if jobs exist, it submits
 * them to a WorkerPool and publishes a PageQueue in the state store under chunkBufferKey. isReady
 * then polls that queue until a page arrives, a recorded failure is found, or every job has
 * finished. Worker callbacks store failures and count completions in completedJobCount. open shuts
 * down the pool and queue, so the next fetchPage initializes again.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataStatement;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ParallelPageReader extends AbstractPageProvider implements WorkerPoolListener {
	public static String chunkBufferKey = "chunkbuffer";
	/**
	 * Running total of rows handed out across pages; getServerVersion returns it as text.
	 */
	private int rowCount;
	private int pageCountLimit;
	private int pageBufferSize;
	private ArrayList<Transform> jobs;
	private PageQueue<ResultRow> pageProvider;
	/**
	 * Last exception from a job or from building one; isReady rethrows it instead of the job
	 * threads.
	 */
	private Exception failure;
	private WorkerPool jobRunner;
	private QueryParameterCollection parameters;
	private Object lock = new Object();
	/**
	 * Incremented once for each job that finishes or fails, so every job is accounted for when it
	 * equals jobs.size().
	 */
	private AtomicInteger completedJobCount = new AtomicInteger(0);

	public ParallelPageReader(ConnectionFactory outerJdbcResultSet, ConnectionContext session, OperationContext jdbcQueryMetaData, Hashtable properties, IDataStatement statement,
			SQLQuery cmd, QueryParameterCollection params, Object source, int startIndex, int pageCountLimit) throws ConnectorException {
		super(outerJdbcResultSet, session, jdbcQueryMetaData, properties, statement, cmd, source, startIndex);
		this.rowCount = 0;
		this.pageCountLimit = pageCountLimit;
		this.parameters = params;
	}

	@Override
	public boolean isReady() throws Exception {
		// jobRunner stays null until initialize runs with at least one job, so a result with no
		// jobs reports not ready here.
		if (jobRunner == null) {
			return false;
		}

		if (this.failure != null) {
			throw failure;
		}

		boolean isComplete = false;

		// Only logs the position: for example, read count 120 with PageBufferSize 50 gives offset
		// 20 in chunk 2.
		if (this.settings != null) {
			int curPageBufferIndex = pageProvider.getReadCount();
			int pageIndexBufferChunk = curPageBufferIndex % pageBufferSize;
			int bufferIndex = curPageBufferIndex / pageBufferSize;

			this.settings.log(2, LogCategory.PAGE_READ, "[Read] prepare read page [{0}, {1}/{2}].)", curPageBufferIndex,
					pageIndexBufferChunk, bufferIndex);
		}

		// wait until a page is buffered or every job has completed
		long waitTime = System.currentTimeMillis();
		do {
			// read receives the time taken before the loop; a null result means no page is
			// buffered yet.
			this.rows = pageProvider.read(waitTime);
			if (rows == null && this.failure != null) {
				throw failure;
			}
			// Done only when the queue is empty and every submitted job has completed or failed; a
			// failure is thrown first, above.
			if (rows == null && completedJobCount.get() == jobs.size()) {
				this.settings.log(2, LogCategory.JOB_SUMMARY, "All the query job completed. Jobs count [{0}]", jobs.size());
				isComplete = true;
				break;
			}

			// Waits on lock with a limit of 20 before polling the queue again.
			if (rows == null) {
				synchronized (lock) {
					StringUtils3.waitLock(lock, 20);
				}
			}
		} while (rows == null);

		// rows is null here only after the completion break, so the pool is shut down and no
		// further pages follow.
		if (rows == null) {
			if (isComplete) {
				jobRunner.shutdown();
			}
			return false;
		}

		rowCount += rows.size();
		return true;
	}

	@Override
	public String getServerVersion() throws Exception {
		return StringUtils3.valueOf(rowCount);
	}

	@Override
	protected List<ResultRow> fetchPage() throws Exception {
		// The first call runs the initial request; later calls return the page isReady last read.
		if (jobRunner == null) {
			this.initialize();
		}
		return rows;
	}

	@Override
	public void accept(String nextRowTok) {
		try {
			ResultRow newRow = RowBufferFactory.create();
			// Each job gets a copy of the root row with rows@next set to its token.
			StringUtils3.copyRow(context.getRoot(), newRow, false);
			newRow.putAttribute("rows@next", nextRowTok);

			RetryingOperation job = new RetryingOperation(nextRowTok, newRow);
			this.addJob(job);
		} catch (Exception e) {
			// Not thrown here; kept for isReady to rethrow on the reading thread.
			this.failure = e;
		}
	}

	public void addJob(RetryingOperation job) throws ConnectorException {
		if (jobs == null)
			jobs = new ArrayList<Transform>();

		jobs.add(job);
	}

	@Override
	public void open() throws Exception {
		// Tears down the pool and queue only; jobs and completedJobCount are kept, so a later
		// fetchPage reinitializes with the same job list.
		if (jobRunner != null) {
			jobRunner.shutdown();
			jobRunner = null;
		}
		if (pageProvider != null) {
			pageProvider.close();
			pageProvider = null;
			this.settings.log(2, LogCategory.PARALLEL, "Parallel page provider closed.");
		}
	}

	private void initialize() throws Exception {
		// startTime is set only on the first run.
		if (this.startTime == 0) {
			this.startTime = System.currentTimeMillis();
		}
		ErrorHandler responses = this.connection.createExecutor(context, this.source, this.properties);
		checkErrors(this.settings, responses);
		this.rows = responses.fetchList();

		if (jobs != null) {
			// PageBufferSize defaults to 50; ParallelLevel falls back to the DbOptions setting,
			// which itself defaults to 2.
			pageBufferSize = StringUtils3.parseIntOr(settings.getConnectionProperty("PageBufferSize"), 50);
			int parallelLevel = StringUtils3.parseIntOr(settings.getConnectionProperty("ParallelLevel"), settings.getIntOption(DbOptions.ParallelLevel, 2));
			int signalThreshold = 2;

			ObjectStore store = (ObjectStore) context.readValue("statestore");
			SQLQuery cmd = query;
			SqlQueryStatement stmt = cmd.getQuery().getSelect();
			// With ORDER BY the pages are read in page order (PageQueue.MODE_FIXED); otherwise in
			// the order they arrive (MODE_SEQUENTIAL).
			if (stmt != null && stmt.getOrderBy().size() > 0) {
				signalThreshold = 1;
			}

			this.jobRunner = new WorkerPool(this, parallelLevel);
			this.pageProvider = new PageQueue<ResultRow>(pageBufferSize, signalThreshold, this.settings);
			// started passes this same state store to each job's context, so jobs can reach the
			// queue through this key.
			store.put(chunkBufferKey, pageProvider);

			// Only jobs already in the list when initialize runs are submitted.
			for (int i = 0; i < jobs.size(); i++) {
				this.jobRunner.submit(jobs.get(i));
			}
		}
	}

	@Override
	public void started(ValueAccessor jobs) {
		// Builds each worker's context: a prepared execution with the same query, parameters,
		// start row and row limit, sharing the state store and pointing back here as page
		// provider. A preparation error is kept in failure, but the settings are still handed
		// over.
		JobSettings settings = new JobSettings();
		settings.payload = source;
		settings.query = query;
		settings.queryParameters = this.parameters;
		settings.startRow = pageMode;
		settings.rowLimit = pageCountLimit;
		settings.queryType = CallType.CALL_TABLE_DATA;
		settings.statement = this.connection.getMetaContext();

		try {
			ProcedureCall request = new ProcedureCall(statement, settings.query, settings.queryParameters, settings.startRow, settings.payload, settings.rowLimit, settings.queryType, null);
			settings.connection = settings.statement.prepareExecution(request, null);
			settings.connection.storeValue("statestore", context.readValue("statestore"));
			settings.connection.storeValue("pageprovider", this);
		} catch (ConnectorException e) {
			this.failure = e;
		}
		jobs.setValue(settings);
	}

	@Override
	public void finished(ValueAccessor parsedResponse) {
	}

	@Override
	public void failed(ValueAccessor responses) {
	}

	@Override
	public void stepStarted(ValueAccessor jobs, Transform job) {
		// Gives each RetryingOperation this reader's settings before it runs.
		if (job instanceof RetryingOperation) {
			((RetryingOperation) job).setConnection(this.settings);
		}
	}

	@Override
	public void stepFinished(ValueAccessor jobs, Transform job) {
		this.settings.log(2, LogCategory.PARALLEL, "Job [{0}] completed.", job.label());
		// Success and failure both count as completion, so isReady's completion check can still be
		// reached after a failed job.
		completedJobCount.incrementAndGet();
	}

	@Override
	public void stepFailed(ValueAccessor jobs, Transform job, Exception result) {
		this.failure = result;
		completedJobCount.incrementAndGet();
	}

	/**
	 * Plain holder handed to the pool through the ValueAccessor in started.
	 */
	class JobSettings {
		Object payload;
		int startRow;
		int rowLimit;
		SQLQuery query;
		CallType queryType;
		OperationContext connection;
		ProcedureRunner statement;
		QueryParameterCollection queryParameters;
	}
}
