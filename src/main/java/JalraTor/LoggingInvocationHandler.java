/*
 * Wraps an object in a dynamic proxy that logs each interface call before and after forwarding it
 * to the wrapped object. invoke looks up a message pair for the method, logCall writes the start
 * line, the real call runs, and logResult writes the end line with the result and elapsed time.
 * Each line can start with a context prefix, built once by reflection from private fields of the
 * wrapped object when its exact class is listed in connectionFormats. Output goes to a
 * StatusReporter or an ILogger, depending on which constructor was used, and both log methods
 * reuse one StringBuilder held by the handler.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.JDBCODBCConnection;
import cdata.sql.ILogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoggingInvocationHandler implements InvocationHandler {
	
	/**
	 * Keyed by the wrapped object's exact class; each entry gives a format with one placeholder
	 * per named field, filled in field order.
	 */
	private static final Map<Class<?>,ContextFormat> connectionFormats = new HashMap<Class<?>,ContextFormat>();
	/**
	 * Keyed by declaring class name plus method name; a matching method gets these messages and
	 * levels 2 and 1 instead of the generic Calling/Called text at levels 5 and 4.
	 */
	private static final Map<String,OperationMessages> operationMessages = new HashMap<String,OperationMessages>();
	/**
	 * Methods listed here are still forwarded but produce no log lines.
	 */
	private static final Set<String> ignoredMethods = new HashSet<String>();
	
	static {
		connectionFormats.put(JDBCODBCConnection.class, new ContextFormat("[Connection: %d] ", new String[] { "hDbc" }));
		connectionFormats.put(AbstractOdbcConnection.class, new ContextFormat("[Connection: %d] ", new String[] { "hDbc" }));
		connectionFormats.put(OdbcStatement.class, new ContextFormat("[%s, Statement: %d] ", new String[] { "conn", "hStmt" }));
		connectionFormats.put(OdbcPreparedStatement.class, new ContextFormat("[%s, Prepared statement: %d] ", new String[] { "conn", "hStmt" }));
		connectionFormats.put(CallableStatementWrapper.class, new ContextFormat("[%s, Callable statement: %d] ", new String[] { "conn", "hStmt" }));
		connectionFormats.put(GenericStatementWrapper.class, new ContextFormat("[%s, %s] ", new String[] { "conn", "stmt" }));
		
		operationMessages.put("java.sql.Statement.execute", new OperationMessages("Executing query", "Executed query"));
		operationMessages.put("java.sql.Connection.prepareStatement", new OperationMessages("Preparing statement", "Prepared statement"));
		operationMessages.put("java.sql.Connection.prepareCall", new OperationMessages("Preparing callable statement", "Prepared callable statement"));
		
		ignoredMethods.add("java.lang.Object.toString");
	}
	
	public static <T> T wrap(Object subject, StatusReporter logger, boolean timeExecution) {
		// The proxy implements only the interfaces the subject's own class declares directly, not
		// those inherited from superclasses, and T must be one of them or the cast fails where the
		// result is assigned.
		return (T) Proxy.newProxyInstance(subject.getClass().getClassLoader(), subject.getClass().getInterfaces(), new LoggingInvocationHandler(subject, logger, timeExecution));
	}
	
	public static <T> T wrap(Object subject, ILogger logger) {
		return (T) Proxy.newProxyInstance(subject.getClass().getClassLoader(), subject.getClass().getInterfaces(), new LoggingInvocationHandler(subject, logger));
	}
	
	private final Object delegate;
	private final StatusReporter logSink;
	private final ILogger logger;
	private final boolean timed;
	private final String contextPrefix;
	private final StringBuilder buffer = new StringBuilder();
	
	private LoggingInvocationHandler(Object subject, StatusReporter logger, boolean timeExecution) {
		this.delegate = subject;
		this.logSink = logger;
		this.logger = null;		
		// delegate is assigned above first because buildContextPrefix reads its fields; the prefix
		// is fixed here, so later changes to those fields do not show in the log.
		this.contextPrefix = buildContextPrefix();
		this.timed = timeExecution;
	}
	
	private LoggingInvocationHandler(Object subject, ILogger logger) {
		this.delegate = subject;
		this.logSink = null;
		this.logger = logger;
		this.contextPrefix = buildContextPrefix();
		// The ILogger path always records elapsed time.
		this.timed = true;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {		
		try {
			// A call to Statement.execute(String) through the proxy gives
			// "java.sql.Statement.execute", which matches the operationMessages entry.
			String methodKey = method.getDeclaringClass().getName() + "." + method.getName();
			OperationMessages messages = operationMessages.get(methodKey);
			
			logCall(methodKey, messages, args);
			
			long startTime = System.currentTimeMillis();
			// If the delegate throws, control skips logResult, so only the start line is logged
			// for that call.
			Object r = method.invoke(delegate, args);
			long elapsed = System.currentTimeMillis() - startTime;
			
			// Passing -1 tells logResult to omit the time.
			logResult(methodKey, messages, args, r, timed ? elapsed : -1);
						
			return r;
		} 
		
		catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the delegate's own exception type.
			throw e.getTargetException();
		} 
		
		catch (Exception e) {
			// Reached for reflection failures and for exceptions raised while logging; only the
			// text of the original exception is kept.
			throw new RuntimeException("Unexpected invocation exception: " + e);
		}
	}
	
	private void logCall(String methodKey, OperationMessages messages, Object[] methodArgs) throws Throwable {		
		if (ignoredMethods.contains(methodKey))	{
			return;
		}
		
		buffer.setLength(0);
		
		if (contextPrefix != null) {
			buffer.append(contextPrefix);
		}
		
		if (messages != null) {
			buffer.append(messages.getStartMessage()).append(": ");
		}
		
		else {
			// Generic start text looks like "Calling java.sql.Connection.close()", with the
			// closing parenthesis added below.
			buffer.append("Calling ").append(methodKey).append('(');
		}
		
		appendArguments(buffer, methodArgs);
		
		// Exactly one of logSink and logger is non-null, fixed by the constructor that was used.
		if (messages != null) {
			if (logSink != null)
				logSink.report(2, buffer.toString());
			else
				logger.log(2, LogCategory.CALL_TRACE, buffer.toString());
		}
		
		else {
			buffer.append(')');
			
			if (logSink != null)
				logSink.report(5, buffer.toString());
			else
				logger.log(5, LogCategory.CALL_TRACE, buffer.toString());
		}
	}
	
	private void logResult(String methodKey, OperationMessages messages, Object[] methodArgs, Object result, long elapsed) throws Throwable {
		if (ignoredMethods.contains(methodKey))	{
			return;		
		}
		
		buffer.setLength(0);
		
		if (contextPrefix != null) {
			buffer.append(contextPrefix);
		}
		
		if (messages != null) {
			// For a listed operation the line reads, for example, "Executed query: \"SELECT 1\",
			// Result: true, Time: 3 ms".
			buffer.append(messages.getEndMessage()).append(": ");
		}
		
		else {
			buffer.append("Called ").append(methodKey).append('(');	
		}
		
		this.appendArguments(buffer, methodArgs);
		
		if (messages == null) {
			buffer.append(')');
		}
		
		// A null result, including a void method's, adds no Result part.
		if (result != null) {
			buffer.append(", Result: ").append(result);
		}
		
		if (elapsed >= 0) {
			buffer.append(", Time: ").append(elapsed).append(" ms");
		}
		
		if (messages != null) {
			if (logSink != null)
				logSink.report(1, buffer.toString());
			else
				logger.log(1, LogCategory.CALL_TRACE, buffer.toString());
		}
		
		else {
			if (logSink != null)
				logSink.report(4, buffer.toString());			
			else
				logger.log(4, LogCategory.CALL_TRACE, buffer.toString());
		}
	}
	
	private void appendArguments(StringBuilder sb, Object[] methodArgs) {
		if (methodArgs == null || methodArgs.length == 0) {
			return;
		}
		
		for (int i = 0; i < methodArgs.length; i++) {
			// Strings are wrapped in double quotes; other values, null included, go through
			// StringBuilder.append(Object).
			if (methodArgs[i] instanceof String) {
				sb.append('"').append(methodArgs[i]).append('"');
			}
			else {
				sb.append(methodArgs[i]);	
			}
			
			if (i != methodArgs.length - 1) {
				sb.append(", ");
			}
		}
	}

	private String buildContextPrefix() {
		Class cl = delegate.getClass();
		// The lookup matches the exact class, so a subclass of a listed class gets no prefix.
		ContextFormat ctx = connectionFormats.get(cl);
		
		if (ctx == null) {
			return null;
		}
		
		try {			
			String[] fieldNames = ctx.getFieldNames();
			Object[] values = new Object[fieldNames.length];
			
			for (int i = 0; i < values.length; i++) {
				// findField returns null when no class in the chain declares the name; the
				// resulting NullPointerException, like any reflection or format failure, lands in
				// the catch and yields no prefix.
				Field f = this.findField(cl, fieldNames[i]);

				f.setAccessible(true);
				values[i] = f.get(delegate);				
			}
			
			// For an AbstractOdbcConnection whose hDbc is 5, this yields "[Connection: 5] ".
			return String.format(ctx.getFormat(), values);
		}
		
		catch (Exception e) {
			return null;
		}		
	}
	
	private Field findField(Class<?> cl, String name) {
		Field f = null;
		
		// Searches the class first and then each superclass, so the nearest declaration of a name
		// wins.
		while (cl != null) {			
			try {
				f = cl.getDeclaredField(name);
			}
			
			catch (NoSuchFieldException e) {
				f = null;
			}
			
			if (f != null) {
				return f;
			}
			
			cl = cl.getSuperclass();
		}
		
		return f;
	}

	static class ContextFormat {
		private String format;
		private String[] fieldNames;
		
		public ContextFormat(String format, String[] fieldNames) {
			this.format = format;
			this.fieldNames = fieldNames;
		}
		
		public String getFormat() {
			return format;
		}
		
		public String[] getFieldNames() {
			return fieldNames;
		}
	}
	
	static class OperationMessages {
		private String startMessage;
		private String endMessage;
		
		public OperationMessages(String startMessage, String endMessage) {
			this.startMessage = startMessage;
			this.endMessage = endMessage;
		}
		
		public String getStartMessage() {
			return startMessage;
		}

		public String getEndMessage() {
			return endMessage;
		}
	}
}
