/*
 * Runs one queued job taken from a ParallelPageReader.JobSettings value and retries it when its
 * connection fails. A job is run either by binding a Transformer to the stored row or by running a
 * named statement or script. execute loops up to maxAttempts times, sleeping between tries and
 * growing the wait through onRetry. setConnection supplies the connection, the first wait and the
 * attempt limit; without it, execute makes a single attempt. A ConnectorException caused by a
 * RetryableException gets at most two immediate repeats over the object's lifetime; other failures
 * are retried only when a ConnectionException sits in their cause chain.
 */
package JalraTor;

/**
 * Wraps a task and retries it when it fails with a retryable error.
 */
public class RetryingOperation implements Transform
{
   /**
    * Retries made during the current execute call; reset at its start and after each success.
    */
   private int attempts;
   private int delay;
   private int maxAttempts;
   /**
    * Counts immediate repeats after RetryableException causes and is never reset after
    * construction, so one instance allows two such repeats in total across all execute calls.
    */
   private int errorRetries;
   private String name;
   private ResultRow row;
   private Exception lastFailure;

   protected ConnectionContext connection;

   /**
    * Creates the wrapper.
    *
    * @param name Name of the transform
    * @param row record of the items
    */
   public RetryingOperation(String name, ResultRow row)
   {
      this.row = row;
      this.name = name;
      attempts = 0;
      errorRetries = 0;
      // One attempt until setConnection replaces this with the configured retry count plus one;
      // for example, 3 retries give 4 attempts.
      maxAttempts = 1;
   }

   /**
    * This method will be called by the schedule to process the task.
    */
   @Override
   public void execute(ValueAccessor data) throws Exception
   {
      boolean isProcessed = false;
      ParallelPageReader.JobSettings task = (ParallelPageReader.JobSettings)data.getValue();
      attempts = 0;

      while (attempts < maxAttempts)
      {
         ConnectionException retryException = null;

         try
         {
            dispatch(task);
            attempts = 0;
            //set the next wait time
            delay = RetryingExecutor.getRetryWaitTime(connection);
            isProcessed = true;
            break;
         }
         catch (ConnectionException ex)
         {
            retryException = ex;
         }
         catch (ConnectorException ex)
         {
            Throwable cause = StringUtils3.findCause(ex,
                  RetryableException.class);

            // The job is repeated at once, with no sleep and no attempt counted. When the cause is
            // a DriverException, cached table data is cleared first. Any exception from this
            // second dispatch leaves execute directly.
            if (cause != null && errorRetries < 2)
            {
               if (cause instanceof DriverException)
               {
                  ConnectionContext con = connection;
                  RetryingDataAccess da =
                     new RetryingDataAccess(con, null);

                  da.clearCache(CallType.CALL_TABLE_DATA);
               }

               dispatch(task);
               errorRetries++;
               isProcessed = true;
               break;
            }
            else
            {
               //try to get retryException
               retryException = findRetryable(ex);

               // Errors with no ConnectionException anywhere below them in the cause chain are not
               // retried and propagate unchanged.
               if (retryException == null)
               {
                  throw ex;
               }
            }
         }

         if (retryException != null)
         {
            // A positive delay carried by the exception replaces the current wait; zero or
            // negative keeps it, and onRetry doubles it when negative. Example: a wait of 500 and
            // retry delays of -1 and -1 give sleeps of 500 and then 1000.
            int interval = retryException.getRetryDelay();

            if (interval > 0)
            {
               delay = interval;
            }

            try
            {
               // An interrupt cuts the wait short but is swallowed, so the next attempt still
               // runs.
               Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
            }

            onRetry(retryException);
         }
      }

      // When every attempt failed, the last ConnectionException recorded by onRetry is rethrown.
      if (!isProcessed && lastFailure != null)
      {
         throw lastFailure;
      }
   }

   /**
    * @return the name of this operation.
    */
   @Override
   public String label()
   {
      return name;
   }

   /**
    * Supplies the connection used for logging and cache clearing, and reads the starting wait and
    * the retry limit from it.
    */
   void setConnection(ConnectionContext connection)
   {
      this.connection = connection;
      this.delay = RetryingExecutor.getRetryWaitTime(connection);
      this.maxAttempts = RetryingExecutor.getMaxRetries(connection) + 1;
   }

   /**
    * Picks the call by the payload's runtime type: a Transformer is bound with the row and a
    * String names a statement. Anything else, null included, raises an unsupported-operation
    * error.
    */
   private void dispatch(ParallelPageReader.JobSettings settings) throws ConnectorException
   {
      Object data = settings.payload;

      if (data instanceof Transformer)
      {
         invokeWithObject((Transformer)data, settings);
      }
      else if (data instanceof String)
      {
         invokeNamed((String)data, settings);
      }
      else
      {
         throw ErrorFactory4.create(
          "CoreException", "Unsupported operation.", new Object[0]);
      }
   }

   private void invokeWithObject(Transformer job, ParallelPageReader.JobSettings settings)
      throws ConnectorException
   {
      settings.connection.bindKey(job, row);
   }

   private void invokeNamed(String name, ParallelPageReader.JobSettings settings)
      throws ConnectorException
   {
      PropertyEntry stmt = settings.statement.resolveObject(name);

      if (stmt == null)
      {
         throw ErrorFactory4.create(
          "CoreException", "Unsupported operation.", new Object[0]);
      }

      // The stored row's values are copied into the connection's root row, which is writable only
      // for the copy and locked again right after.
      ResultRow parentRow = settings.connection.getRoot();

      ((ItemAdapter) parentRow).setWritable(true);
      StringUtils3.copyRow(row, parentRow, false);
      ((ItemAdapter) parentRow).setWritable(false);

      // A statement with no type is opened on the connection by its label. One with a type is
      // loaded as a script from its value and run in the connection's request context, which
      // requires the connection to be an ExecutionContext2.
      if (StringUtils3.isBlank(stmt.type))
      {
         settings.connection.open(stmt.label);
      }
      else
      {
         ScriptSession server = new ScriptSession(null);

         RequestContext parentCfg =
            ((ExecutionContext2) settings.connection).getRequestContext();

         server.load(stmt.value, stmt.name, stmt.type, null, null);
         server.run(parentCfg);
      }
   }

   /**
    * Counts the failed attempt and doubles the wait when the exception gives a negative retry
    * delay. It also records the exception so execute can rethrow it once attempts run out.
    */
   private void onRetry(ConnectionException ex)
   {
      attempts++;

      if (ex.getRetryDelay() < 0)
      {
         delay *= 2;
      }

      lastFailure = ex;

      // False when no connection was set, so logging is then skipped.
      if (connection instanceof ConnectionContext)
      {
         connection.log(2,
            LogCategory.REQUEST,
            MessageFormatter.format(
               "Retrying the request attempt number [{0}] after finding error: {1}",
               Integer.valueOf(attempts),
               StringUtils3.describe(ex)));
      }
   }

   /**
    * Starts below ex itself and returns the first ConnectionException in the cause chain, or null
    * when the chain ends without one.
    */
   private ConnectionException findRetryable(ConnectorException ex)
   {
      Throwable cause = ex.getCause();

      while (cause != null)
      {
         if (cause instanceof ConnectionException)
         {
            return (ConnectionException) cause;
         }

         cause = cause.getCause();
      }

      return null;
   }
}
