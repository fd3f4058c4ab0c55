/*
 * Wraps a data access object, next, so that a communication error on the current cluster channel
 * switches to another channel and the call is retried. Most calls are forwarded to next, and
 * ClusterManager decides which channel they reach: findCommunicationException separates retryable
 * errors from others, switchOnFailure moves to another channel, and switchToValidChannel writes
 * the cached autoCommit and isolation level onto a channel not yet marked ready. Those two
 * settings are read from next during connect and pushed to every ready channel when they change.
 * Calls made through the dynamic proxy built in initialize get the same retry from
 * FailoverInvocationHandler, but only while autoCommit is on.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IRelationalDataAccess;
import cdata.sql.IResultSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 通过代理调用底层数据访问，遇到通信异常时切换到集群中的其他通道并重试.
 */
public class ClusterDataAccess extends DataAccessBase implements IRelationalDataAccess {
	/**
	 * STATE_CONNECTING marks that next.connect succeeded but the settings were not yet read, so a
	 * retry inside connect rereads them without connecting again.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final String LOG_PREFIX = "[Cluster]";
	private ClusterManager clusterManager;
	private int state;
	/**
	 * Cached copies of next's settings: getAutoCommit and getIsolationLevel return these without
	 * asking next, and switchToValidChannel writes them onto a newly chosen channel.
	 */
	private boolean autoCommit;
	private boolean inTransaction;
	private int isolationLevel;

	public ClusterDataAccess(ExtendedDataConnection connection, IDataAccess next) {
		this.next = next;
		this.connection = connection;
		// The connection must be a ConnectionContext, or this cast throws ClassCastException; the
		// manager is built around next.
		this.clusterManager = ((ConnectionContext) connection).createClusterManager(next);
		this.state = STATE_DISCONNECTED;
		// initialize runs last, after next and connection are assigned, because the proxy handler
		// captures both.
		initialize();
	}

	@Override
	public void initialize() {
		Class nextClass = next.getClass();
		this.handler = new FailoverInvocationHandler(this, next, connection);
		// The proxy implements only the interfaces declared directly by next's class, not those of
		// its superclasses, and routes every call on them to the handler.
		this.alternate = (IDataAccess) Proxy.newProxyInstance(nextClass.getClassLoader(), nextClass.getInterfaces(), handler);
	}

	@Override
	public void testConnection() throws Exception {
		// When not disconnected, the test runs on next and fails over on communication errors;
		// when disconnected it connects and then disconnects in finally, so state ends
		// DISCONNECTED with all channels closed even if connect throws.
		if(this.state != STATE_DISCONNECTED) {
			while(true) {
				try {
					next.testConnection();
					break;
				} catch(Exception e) {
					// The loop has no count of its own: it ends on success or when an exception
					// escapes, either a non-communication error rethrown here or one thrown by the
					// manager.
					Exception communicationException = clusterManager.findCommunicationException(e);
					if(communicationException != null) {
						clusterManager.switchOnFailure(communicationException, "testConnection");
						switchToValidChannel();
						continue;
					} else {
						throw e;
					}
				}
			}
		} else {
			try {
				connect();
			} finally {
				disconnect();
			}
		}
	}

	@Override
	public void connect() throws Exception {
		if(clusterManager == null) {
			throw new ClusterException(LOG_PREFIX, "The instance of ClusterManager cannot be empty.");
		}
		// The manager is configured and its default channel opened before the first next.connect,
		// so that call reaches the default channel.
		clusterManager.configure();
		clusterManager.openDefaultChannel();
		while(state != STATE_CONNECTED) {
			try {
				if(state == STATE_DISCONNECTED) {
					next.connect();
					state = STATE_CONNECTING;
				}
				// A communication failure from here on leaves state at CONNECTING, so after
				// switchOnFailure the next pass skips next.connect and only rereads the settings.
				// Example: next.connect succeeds, getIsolationLevel fails with a communication
				// error, the manager switches, and the second pass reads both settings and sets
				// CONNECTED.
				this.isolationLevel = next.getIsolationLevel();
				this.autoCommit = next.getAutoCommit();
				state = STATE_CONNECTED;
			} catch(Exception e) {
				Exception communicationException = clusterManager.findCommunicationException(e);
				if(communicationException != null) {
					clusterManager.switchOnFailure(communicationException, "connect");
					continue;
				} else {
					throw e;
				}
			}
		}
	}

	@Override
	public void disconnect() throws Exception {
		// The finally block runs even when next.disconnect throws, so state is reset and every
		// channel closed; the error is logged at level 1 and rethrown.
		try {
			next.disconnect();
		} catch(Exception e) {
			log3(1, "Failed to execute method disconnect, error message: {0}", StringUtils3.getErrorMessage(e));
			throw e;
		} finally {

				this.state = STATE_DISCONNECTED;
				clusterManager.closeAllChannels();

		}
	}

	@Override
	public void reset() throws Exception {
		// Delegated without failover, so any exception propagates unchanged.
		next.reset();
	}

	@Override
	public boolean getAutoCommit() throws Exception {
		return autoCommit;
	}

	@Override
	public int getIsolationLevel() throws Exception {
		return isolationLevel;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		// An unchanged value returns at once without touching any channel, which relies on the
		// cache matching what the channels hold.
		if(this.autoCommit == autoCommit){
			return;
		}
        //先设置当前通道，确保当前通道设置成功
        if(autoCommit) {
			// When turning autoCommit on, the current channel is set before the cache changes, so
			// a failure here leaves the cached value as it was.
			next.setAutoCommit(true);
		}
		this.autoCommit = autoCommit;
		ClusterChannel currentChannel = clusterManager.getCurrentChannel();
		ClusterChannel[] channels = clusterManager.getChannels();
		// Each ready channel is made current in turn and given the new value; a channel that is
		// not ready is skipped, and switchToValidChannel applies the cached value when such a
		// channel becomes current.
		for(int i = 0; i < channels.length; i++) {
			ClusterChannel channel = channels[i];
            if(autoCommit && channel == currentChannel){
                continue;//当前通道已在上面设置
            }
			if (channel.isReady()) {
				clusterManager.switchChannel(channel);
				try {
					next.setAutoCommit(autoCommit);
				} catch(Exception e) {
					// trying to set channel status as failed when cluster operation failed of setting auto commit
					Exception communicationException = clusterManager.findCommunicationException(e);
					// A non-communication error restores the original channel and propagates,
					// leaving the remaining channels unchanged; a communication error marks this
					// channel FAILED and the loop continues, and a failure to mark it is only
					// logged.
					if(communicationException == null) {
						clusterManager.switchChannel(currentChannel);
						throw e;
					}
					log3(3, "Failed to execute method {0}, trying to set channel status to FAILED, error message: {1}", "setAutoCommit", StringUtils3.getErrorMessage(communicationException));
					try {
						channel.setFailed();
					} catch(Exception e1) {
						log3(3, "Failed to set channel status to FAILED, error message: {0}", StringUtils3.getErrorMessage(e1));
					}
				}
			}
		}
		// The original channel is made current again, so callers keep working on the channel they
		// started with.
		clusterManager.switchChannel(currentChannel);
	}

	@Override
	public void setIsolationLevel(int isolationLevel) throws Exception {
		// Same scheme as setAutoCommit, except the current channel gets no separate first call: it
		// is set inside the loop like the others, after the cache has already changed.
		if(this.isolationLevel == isolationLevel){
			return;
		}
		this.isolationLevel = isolationLevel;
		ClusterChannel currentChannel = clusterManager.getCurrentChannel();
		ClusterChannel[] channels = clusterManager.getChannels();
		for(int i = 0; i < channels.length; i++) {
			ClusterChannel channel = channels[i];
			if(channel.isReady()) {
				clusterManager.switchChannel(channel);
				try {
					next.setIsolationLevel(isolationLevel);
				} catch(Exception e) {
					// trying to set channel status as failed when cluster operation failed of setting isolation Level
					Exception communicationException = clusterManager.findCommunicationException(e);
					if(communicationException == null) {
						clusterManager.switchChannel(currentChannel);
						throw e;
					}
					log3(3, "Failed to execute method {0}, trying to set channel status to FAILED, error message: {1}", "setIsolationLevel", StringUtils3.getErrorMessage(communicationException));
					try {
						channel.setFailed();
					} catch(Exception e1) {
						log3(3, "Failed to set channel status to FAILED, error message: {0}", StringUtils3.getErrorMessage(e1));
					}
				}
			}
		}
		clusterManager.switchChannel(currentChannel);
	}

	@Override
	public void beginTransaction() throws Exception {
		// Retries on communication errors until beginTransaction succeeds; switchToValidChannel
		// runs before each retry so the new channel carries the cached settings, and inTransaction
		// is set only after success.
		while(true) {
			try {
				next.beginTransaction();
				inTransaction = true;
				break;
			} catch(Exception e) {
				Exception communicationException = clusterManager.findCommunicationException(e);
				if(communicationException != null) {
				    clusterManager.switchOnFailure(communicationException, "beginTransaction");
					switchToValidChannel();
					continue;
				} else {
					throw e;
				}
			}
		}
	}

	@Override
	public void commitTransaction() throws Exception {
		// Commit has no failover: an error is logged at level 5 and rethrown. Only after a
		// successful commit is the manager told through onCommit and the current channel brought
		// to a ready state.
		try {
			next.commitTransaction();
		} catch(Exception e) {
			log3(5, "Failed to commit transaction, error message: {0}", StringUtils3.getErrorMessage(e));
			throw e;
		}
		clusterManager.onCommit();
		switchToValidChannel();

	}

	@Override
	public void rollbackTransaction() throws Exception {
		// Rollback has no failover either; an error is logged at level 5 and rethrown, and
		// onCommit is not called.
		try {
			next.rollbackTransaction();
		} catch(Exception e) {
			log3(5, "Failed to rollback transaction, error message: {0}", StringUtils3.getErrorMessage(e));
			throw e;
		}
	}

	/**
	 * 确保当前通道已应用自动提交和隔离级别设置，
     * 设置时遇到通信异常则继续切换通道，直到当前通道就绪.
	 * @throws Exception
	 */
	private void switchToValidChannel() throws Exception {
		while (true) {
			ClusterChannel currentChannel = clusterManager.getCurrentChannel();
			// A ready channel already carries the settings. Otherwise autoCommit is applied before
			// the isolation level, and the channel is marked ready only when both calls succeed.
			if(currentChannel.isReady()) {
				break;
			} else {
				try {
					next.setAutoCommit(autoCommit);
					next.setIsolationLevel(isolationLevel);
					currentChannel.setReady();
				} catch(Exception e) {
					// trying to switch to next valid channel status
					Exception communicationException = clusterManager.findCommunicationException(e);
					if(communicationException != null) {
						log3(1, "Switch successfully, but failed to update the transaction status, error message: {0}", StringUtils3.getErrorMessage(communicationException));
						// switchOnFailure moves to another channel and the loop tests that one
						// from the top; a non-communication error propagates with the channel
						// still not ready.
						clusterManager.switchOnFailure(communicationException, "onChannelSwitched");
						continue;
					}
					throw e;
				}
				break;
			}
		}
	}

	private void log3(int level, String format, Object... args) {
		// Messages are dropped when the connection has no logger; LOG_PREFIX is prepended to the
		// format, not to the arguments.
		if(connection.getLogger() != null) {
			connection.getLogger().log(level, LogCategory.CLUSTER, LOG_PREFIX + format, args);
		}
	}

	/**
	 * Keeps its own references to owner, next and connection; owner gives access to the cached
	 * autoCommit, the manager, switchToValidChannel and createStatement.
	 */
	class FailoverInvocationHandler implements InvocationHandler {
		private ClusterDataAccess owner;
		private IDataAccess next;
		private IDataConnection connection;

		public  FailoverInvocationHandler(ClusterDataAccess owner, IDataAccess next, IDataConnection connection) {
			this.owner = owner;
			this.next = next;
			this.connection = connection;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object result = null;
			while(true) {
				try {
					// The method runs on next itself, not on the proxy, so it does not re-enter
					// this handler; an exception from next arrives wrapped in
					// InvocationTargetException.
					result = method.invoke(next, args);
					return result;
				} catch(InvocationTargetException e) {
					// With autoCommit off, no retry is made and next's original exception is
					// rethrown.
					if(!owner.autoCommit){
						throw e.getTargetException();
					}
					// Only Exception targets are examined for communication errors; an Error or
					// other Throwable is rethrown as is.
					if(e.getTargetException() instanceof Exception){
						Exception communicationException = owner.clusterManager.findCommunicationException((Exception)e.getTargetException());
						if(communicationException != null) {
							String methodName = method.getName();
							owner.clusterManager.switchOnFailure(communicationException, methodName);
							owner.switchToValidChannel();
							// For these two methods the first argument must be an IDataStatement:
							// it is closed and replaced in args by a new statement built from its
							// query, so the retry runs on a fresh statement, and a close failure
							// is logged at level 3 and ignored. Any other first argument ends the
							// retry with an Exception; other methods retry with the same args.
							if (StringUtils3.isEqual(methodName, "prepareQuery") ||
									StringUtils3.isEqual(methodName, "executeQuery")) {
								if (args[0] instanceof IDataStatement) {
									// remove the original statement and reload to retry.
									try {
										((IDataStatement) args[0]).close();
									} catch (Exception e1) {
										if(connection.getLogger() != null) {
											connection.getLogger().log(3, LogCategory.CLUSTER.withCode(LOG_PREFIX),
													"Failed to close current statement, error message: {0}", StringUtils3.getErrorMessage(e1));
										}
									}
									args[0] = owner.createStatement(((IDataStatement) args[0]).getQuery());
								} else {
									throw new Exception(StringUtils3.format("Invalid method name: {0}", methodName));
								}
							}
						} else {
							throw e.getTargetException();
						}
					} else {
						throw e.getTargetException();
					}
				}
			}

		}
	}

	@Override
	public IResultSet getRelationalCatalogs(String where) throws Exception {
		// None of the three relational methods fail over. When next does not implement
		// IRelationalDataAccess, the two getters return null and changeCatalog does nothing.
		if (next instanceof IRelationalDataAccess) {
			return ((IRelationalDataAccess) next).getRelationalCatalogs(where);
		} else {
			return null;
		}
	}

	@Override
	public IResultSet getRelationalUsers(String where) throws Exception {
		if (next instanceof IRelationalDataAccess) {
			return ((IRelationalDataAccess) next).getRelationalUsers(where);
		} else {
			return null;
		}
	}

	@Override
	public void changeCatalog(String catalog) throws Exception {
		if (next instanceof IRelationalDataAccess) {
			((IRelationalDataAccess) next).changeCatalog(catalog);
		}
	}
}
