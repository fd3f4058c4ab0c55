/*
 * Wraps an IDataAccess so that, when the wrapped object also implements ErrorHandler2, calls can
 * go through a dynamic proxy that retries them. Each proxied call runs RetryHandler.invoke, which
 * calls the target again after connection or retryable failures and sleeps between attempts. It
 * stops when a call succeeds, the retries run out, or the policy declines to recover. The wait
 * time and retry limit are read once from the connection when the handler is built.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RetryingAccessWrapper extends DataAccessBase {
    /**
     * next and connection must both be set before initialize, which reads them.
     */
    public RetryingAccessWrapper(IDataConnection connection, IDataAccess dataAccess) {
        this.next = dataAccess;
        this.connection = connection;
        this.initialize();
    }

    /**
     * The proxy implements only the interfaces declared directly on next's class and is cast to
     * IDataAccess, so one of those must be IDataAccess or extend it. When next is not an
     * ErrorHandler2, the handler is cleared and alternate keeps its previous value.
     */
    @Override
    public void initialize() {
        if (this.next instanceof ErrorHandler2) {
            Class cls = this.next.getClass();
            this.handler = new RetryHandler(this.next, (ErrorHandler2)this.next, this.connection);
            this.alternate = (IDataAccess)Proxy.newProxyInstance(cls.getClassLoader(), cls.getInterfaces(), this.handler);
        } else {
            this.handler = null;
        }
    }

    class RetryHandler
    implements InvocationHandler {
        /**
         * Initial pause in milliseconds for Thread.sleep; a retryAfter value from the server may
         * replace it.
         */
        private int retryDelay;
        /**
         * Failures on attempts 1 through maxRetries may be retried, so at most maxRetries + 1
         * calls are made.
         */
        private int maxRetries;
        private IDataAccess target;
        private ErrorHandler2 policy;
        private IDataConnection connection;

        public RetryHandler(IDataAccess target, ErrorHandler2 policy, IDataConnection connection) {
            this.target = target;
            this.policy = policy;
            this.connection = connection;
            this.retryDelay = RetryingExecutor.getRetryWaitTime(connection);
            this.maxRetries = RetryingExecutor.getMaxRetries(connection);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object response = null;
            int retries = 0;
            int waitTime = this.retryDelay;
            Exception exception = null;
            do {
                try {
                    ++retries;
                    response = method.invoke(this.target, args);
                    exception = null;
                }
                catch (InvocationTargetException ite) {
                    Throwable te = ite.getTargetException();
                    if (te instanceof Exception) {
                        Exception error = (Exception)te;
                        // With maxRetries 2, failures on attempts 1 and 2 can be retried, while a
                        // failure on attempt 3 is final. A ConnectionException cause is preferred
                        // over a RetryableException cause.
                        if (retries <= this.maxRetries && (StringUtils3.hasCause(error, ConnectionException.class) || StringUtils3.hasCause(error, RetryableException.class))) {
                            Exception ce = (Exception)StringUtils3.findCause(error, ConnectionException.class);
                            if (ce != null) {
                                // the server may ask for a specific wait time
                                if (((ConnectionException)ce).getRetryAfter() > 0) {
                                    // waitTime is never reset, so a retryAfter value also governs
                                    // later attempts unless another one replaces it.
                                    waitTime = ((ConnectionException)ce).getRetryAfter();
                                }
                            } else {
                                ce = (Exception)StringUtils3.findCause(error, RetryableException.class);
                            }
                            if (ce != null) {
                                if (this.connection.getLogger() != null) {
                                    this.connection.getLogger().log(1, LogCategory.RETRY, MessageFormatter.format("Retrying the request attempt number [{0}] after finding error: {1}", Integer.valueOf(retries), StringUtils3.describe(ce)));
                                }
                                try {
                                    // An interruption is discarded and the retry still goes ahead.
                                    Thread.sleep(waitTime);
                                }
                                catch (InterruptedException interruptedException) {
                                }
                                // The loop runs again only if the policy accepts the cause; if it
                                // refuses, error is kept for rethrow and onError is not called.
                                if (this.policy.canRecover(ce)) continue;
                                exception = error;
                            } else {
                                this.policy.onError(error);
                            }
                        } else {
                            // Failures that are final or not retryable go to onError and are then
                            // rethrown after the loop.
                            exception = error;
                            this.policy.onError(error);
                        }
                    } else {
                        throw te;
                    }
                }
                // Reached after a success or any final failure; the continue above is the only
                // path back into the loop.
                break;
            } while (true);
            if (exception != null) {
                throw exception;
            }
            return response;
        }
    }
}
