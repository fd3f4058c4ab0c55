package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps another handler and repeats calls that fail with connection errors, waiting between
 * attempts.
 */
public class RetryingExecutor implements ErrorHandler {

	public static final int DEFAULT_RETRY_WAIT = 2000;

	public static final int DEFAULT_MAX_RETRIES = 4;
	
	/**
	 * ConnectorExceptions with a retryable cause are rethrown once this many have occurred.
	 */
	public static final int MAX_FAILURES = 2;

	private IDataConnection conn;

	private ErrorHandler delegate;

	private int attemptCount;

	private int retryWait;

	private int maxRetries;

	private List<ConnectionException> errors;
	
	private int failureCount;
	

	public RetryingExecutor( IDataConnection conn, ErrorHandler delegate ) {
		this(conn, delegate, getRetryWaitTime(conn), getMaxRetries(conn));
	}

	public RetryingExecutor( IDataConnection conn, ErrorHandler delegate, int retryWait, int maxRetries ) {
		this.conn = conn;
		this.delegate = delegate;
		this.errors = new ArrayList<ConnectionException>();
		this.attemptCount = 0;
		this.retryWait = retryWait;
		this.maxRetries = maxRetries;
		this.failureCount = 0;
	}

	@Override
	public void execute() throws Exception {

		ConnectionException lastError = null;
		boolean wasExecuted = false;

		// Stops once attemptCount exceeds maxRetries or failureCount exceeds MAX_FAILURES.
		while (!this.shouldStop()) {

			lastError = null;

			try {

				delegate.execute();

				wasExecuted = true;

				// A success resets the counters and the wait, so one instance can be reused for
				// later calls.
				attemptCount = 0;
				retryWait = getRetryWaitTime(conn);
				failureCount = 0;
				break;
			} catch (ConnectionException e) {

				lastError = e;
			} catch (ConnectorException e) {

				// Without a retryable cause, only a nested ConnectionException is retried;
				// anything else is rethrown at once.
				Throwable clcCause = StringUtils3.findCause(e, RetryableException.class);
			
				boolean dRetried = false;
				
				if (clcCause == null) {
					lastError = findCause(e);

					if (lastError == null)
						throw e;
				} else {
					
					if(clcCause instanceof DriverException) {
						
						dRetried = true;
						
						RetryingDataAccess retry = getCallSession(conn);
						
						if(retry != null) {
				    		retry.reset();
				    		retry.setCallType(CallType.CALL_TABLE_DATA);
						}
					}
					
					failureCount++;
					
					if(failureCount >= MAX_FAILURES) {
						
						// A driver-level failure is rethrown as a new ConnectorException carrying
						// only the code and message.
						if(dRetried)
							throw new ConnectorException(e.getCode(), e.getMessage());
						else
							throw e;
					}
				}
			}

			if (lastError != null) {

				// Once retries run out, the last error is stored and the loop ends without
				// throwing; callers must check getErrors().
				if (attemptCount >= maxRetries) {
					errors.add(lastError);
					break;
				}
				
				// A positive delay from the error replaces the wait; a negative one doubles it
				// after sleeping, e.g. 2000, 4000, 8000 ms.
				if (lastError.getRetryDelay() > 0)
				{
					this.retryWait = lastError.getRetryDelay();
				}

				// An interrupt only cuts the sleep short, and the retry continues.
				try { Thread.sleep(retryWait); } catch (InterruptedException e) { }
						
				if (lastError.getRetryDelay() < 0) // Geometric delay unless specific value is given.
				{
					retryWait *= 2;
				}
				
				this.recordError(lastError);
			}
		}

		// Errors from earlier attempts are dropped when a later attempt succeeds.
		if (wasExecuted) {
			errors.clear();
		}
	}
	
	public void resetDelegate() throws Exception { 
		delegate.execute();
	}

	@Override
	public void close() throws Exception {
		delegate.close();
	}
	
	@Override
	public List<ResultRow> fetchList() throws Exception {

		ConnectionException lastError = null;
		boolean wasExecuted = false;
		List<ResultRow> rslt = null;
		boolean reset = false;
		
		while (!this.shouldStop()) {

			lastError = null;

			try {

				if (reset)
					resetDelegate();
				rslt = delegate.fetchList();

				wasExecuted = true;

				attemptCount = 0;
				failureCount = 0;
				retryWait = getRetryWaitTime(conn);
				break;
			} catch (ConnectionException e) {

				lastError = e;
			} catch (ConnectorException e) {

				Throwable clcCause = StringUtils3.findCause(e, RetryableException.class);
			
				if (clcCause == null) {
					lastError = findCause(e);

					if (lastError == null)
						throw e;
				} else {
					
					if(clcCause instanceof DriverException) {
						RetryingDataAccess retry = getCallSession(conn);
						
						if(retry != null) {
				    		retry.reset();
				    		retry.setCallType(CallType.CALL_TABLE_DATA);
						}
					}
					
					// Note: resetting delegate force a new call.
					
					reset = true;
					
					failureCount++;
					
					if(failureCount >= MAX_FAILURES)
						throw e;
				}
			}

			if (lastError != null) {

				if (attemptCount >= maxRetries) {
					errors.add(lastError);
					break;
				}
				
				if (lastError.getRetryDelay() > 0)
				{
					this.retryWait = lastError.getRetryDelay();
				}
				
				try { Thread.sleep(retryWait); } catch (InterruptedException e) { }
				
				if (lastError.getRetryDelay() < 0) // Geometric delay unless specific value is given.
				{ 
					retryWait *= 2;
				}
				
				this.recordError(lastError);
				
				// Note: resetting delegate force a new call.
				
				reset = true; 
			}
		}

		if (wasExecuted) {
			errors.clear();
		}
		
		return rslt;
	}

	public List<ConnectionException> getErrors() {
		return errors;
	}

	private boolean shouldStop() {

		if (failureCount > MAX_FAILURES)
			return true;
		
		if (attemptCount > maxRetries)
			return true;

		return false;
	}

	private void recordError( ConnectionException e ) {
		this.attemptCount += 1;
		this.errors.add(e);

		if (conn instanceof ConnectionContext) {
			((ConnectionContext) conn).log(2, LogCategory.REQUEST,
					MessageFormatter.format("Retrying the request attempt number [{0}] after finding error: {1}", this.attemptCount, StringUtils3.describe(e)));
		}
	}

	/**
	 * Uses the connection property first, then the global option, then 2000 ms; a negative value
	 * or unreadable property means unset.
	 */
	public static int getRetryWaitTime( IDataConnection conn ) {
		int rwt;
		
		try
		{
			rwt = StringUtils3.toInt(conn.getConnectionProperty("RetryWaitTime"), -1);
		}
		catch(ConnectorException e) 
		{
			rwt = -1;
		}
		
		if(rwt > -1)
		{
			return rwt;
		}
		else if (DataAccessProvider.optionBuilder.getConfigAsInteger(DbOptions.RetryWaitTime) > -1)
		{
			return DataAccessProvider.optionBuilder.getConfigAsInteger(DbOptions.RetryWaitTime);
		}
		else
		{
			return DEFAULT_RETRY_WAIT;
		}
	}


	/**
	 * Same lookup order as the wait time, falling back to 4 retries.
	 */
	public static int getMaxRetries( IDataConnection conn ) {
		int mor;
		
		try
		{
			mor = StringUtils3.toInt(conn.getConnectionProperty("MaximumRequestRetries"), -1);
		}
		catch(ConnectorException e) 
		{
			mor = -1;
		}
		
		if(mor > -1)
		{
			return mor;
		}
		else if (DataAccessProvider.optionBuilder.getConfigAsInteger(DbOptions.MaximumRequestRetries) > -1)
		{
			return DataAccessProvider.optionBuilder.getConfigAsInteger(DbOptions.MaximumRequestRetries);
		}
		else
		{
			return DEFAULT_MAX_RETRIES;
		}
	}	
	
	/**
	 * Returns the first ConnectionException in the cause chain, not checking the top exception
	 * itself, or null.
	 */
	private ConnectionException findCause(ConnectorException err)
	{
		Throwable t = err.getCause();

		while (t != null) 
		{
			if (t instanceof ConnectionException) 
			{
				return (ConnectionException)t;
			}
			
			t = t.getCause();
		}
		
		return null;
	}
	
	/**
	 * Only a ConnectionContext can hold a RetryingDataAccess in its chain; other connections yield
	 * null.
	 */
	private RetryingDataAccess getCallSession(IDataConnection conn) throws Exception {
		
		if( !(conn instanceof ConnectionContext) )
			return null;
		
		return RetryingDataAccess.findInChain((ConnectionContext)conn); 
	}
}
