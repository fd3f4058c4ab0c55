/*
 * Wraps an object in a dynamic proxy that logs each interface call before and after forwarding it
 * to that object. Each call is keyed by declaring class and method name: keys in METHOD_MESSAGES
 * get short messages at levels 2 and 1, other keys get generic "Calling"/"Called" lines at levels
 * 5 and 4, and keys in SILENT_METHODS are not logged. A context prefix, built once per handler
 * from private fields of the mapped connection and statement classes, starts every line.
 */
package JalraTor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements JDBC method invocation logging.
 *
 */
public class LoggingProxyHandler
  implements InvocationHandler 
{
  // Friendly names used for identification of connection contexts.
  private static final Map<Class<?>, ContextLabel> CONTEXT_LABELS = new HashMap<>();

  /**
   * Pairs a String.format pattern with the names of the target's fields whose values fill its
   * placeholders, in order.
   */
  static class ContextLabel 
  {

    private String format;
    private String[] fieldNames;

    public ContextLabel(String format, String[] name) {
      this.format = format;
      this.fieldNames = name;
    }

    public String getFormat() {
      return format;
    }

    public String[] getFieldNames() {
      return fieldNames;
    }
    
  }

  /**
   * Before and after texts that replace the generic "Calling"/"Called" form for one method key.
   */
  static class MethodMessages 
  {

    private String beforeMessage;
    private String afterMessage;

    public MethodMessages(String before, String after) {
      this.beforeMessage = before;
      this.afterMessage = after;
    }

    public String getBeforeMessage() {
      return beforeMessage;
    }

    public String getAfterMessage() {
      return afterMessage;
    }
    
  }

  // Methods with high-level messages for specialized handling.
  private static final Map<String, MethodMessages> METHOD_MESSAGES = new HashMap<>();

  /**
   * Method keys for which neither the before nor the after line is written.
   */
  private static final Set<String> SILENT_METHODS = new HashSet<>();

  private final Object target;
  private final StatusReporter logger;
  private final String prefix;

  /**
   * Reused by logBefore and logAfter; each clears it first, so one line never carries text from
   * another.
   */
  private final StringBuilder buffer = new StringBuilder();

  static {
    // Lookups use the target's exact runtime class, so a subclass of any of these classes gets no
    // prefix.
    CONTEXT_LABELS.put(
      AbstractOdbcConnection.class,
      new ContextLabel("[Connection: %d] ", new String[] { "hDbc" }));
    CONTEXT_LABELS.put(
      OdbcStatement.class,
      new ContextLabel("[%s, Statement: %d] ", new String[] { "conn", "hStmt" }));
    CONTEXT_LABELS.put(
      OdbcPreparedStatement.class,
      new ContextLabel("[%s, Prepared statement: %d] ", new String[] { "conn", "hStmt" }));
    CONTEXT_LABELS.put(
      CallableStatementWrapper.class,
      new ContextLabel("[%s, Callable statement: %d] ", new String[] { "conn", "hStmt" }));
    CONTEXT_LABELS.put(
      GenericStatementWrapper.class,
      new ContextLabel("[%s, %s] ", new String[] { "conn", "stmt" }));

    // A key matches only when the interface method is declared on exactly that type, since invoke
    // builds keys from the declaring class.
    METHOD_MESSAGES.put("java.sql.Statement.execute", new MethodMessages("Executing query", "Executed query"));
    METHOD_MESSAGES.put("java.sql.Connection.prepareStatement", new MethodMessages("Preparing statement", "Prepared statement"));
    METHOD_MESSAGES.put("java.sql.Connection.prepareCall", new MethodMessages("Preparing callable statement", "Prepared callable statement"));

    SILENT_METHODS.add("java.lang.Object.toString");
  }

  /**
   * Create a new instance of this class, wrapping the specified object with 
   * a logging proxy of all the interfaces its class implements.
   *
   * @param event the target to wrap with the proxy
   * @param log the reporter that receives the log messages
   * @param type the type the proxy is returned as
   */
  @SuppressWarnings("unchecked")
  public static <T> T newProxy(Object event, StatusReporter log, Class<T> type) {
    // The proxy implements only the interfaces declared directly on the target's own class, not
    // those inherited from its superclasses; type is used only for the cast.
    return (T) Proxy.newProxyInstance(
        event.getClass().getClassLoader(), 
        event.getClass().getInterfaces(),
        new LoggingProxyHandler(event, log));
  }

  private LoggingProxyHandler(Object event, StatusReporter log) {
    this.target = event;
    this.logger = log;
    // Computed once here, so later changes to the labelled fields do not show in the prefix.
    this.prefix = buildContextPrefix();
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      // For example "java.sql.Connection.commit".
      String name = method.getDeclaringClass().getName() + "." + method.getName();
      MethodMessages messages = METHOD_MESSAGES.get(name);
      logBefore(name, messages, args);
      Object result = method.invoke(target, args);
      logAfter(name, messages, args, result);
      return result;
    } catch (InvocationTargetException exc) {
      // Rethrows the target's own exception, so callers see what they would have seen without the
      // proxy.
      throw exc.getTargetException();
    } catch (Exception exc) {
      // Any other reflection failure becomes a RuntimeException whose message holds only the text
      // of the original.
      throw new RuntimeException("Unexpected invocation exception: "+exc);
    }
  }

  private void logBefore(String name, MethodMessages messages, Object[] args) throws Throwable {
    if (SILENT_METHODS.contains(name)) {
      return; // Not logged.
    }
    
    buffer.setLength(0);
    if (prefix != null) {
      buffer.append(prefix);
    }
    
    if (messages != null) {
      buffer.append(messages.getBeforeMessage()).append(": ");
    } else {
      buffer.append("Calling ").append(name).append('(');
    }
    
    appendArguments(buffer, args);
    
    if (messages != null) {
      // For Statement.execute("SELECT 1") with no prefix this writes "Executing query: "SELECT
      // 1"".
      logger.report(2, buffer.toString());
    } else {
      buffer.append(')');
      logger.report(5, buffer.toString());
    }
  }

  private void logAfter(String name, MethodMessages info, Object[] args, Object result) throws Throwable {
    if (SILENT_METHODS.contains(name)) {
      return; // Not logged.
    }
    buffer.setLength(0);
    if (prefix != null) {
      buffer.append(prefix);
    }
    
    if (info != null) {
      buffer.append(info.getAfterMessage()).append(": ");
    } else {
      buffer.append("Called ").append(name).append('(');
    }
    
    appendArguments(buffer, args);
    
    // Only the generic form opened a parenthesis, so only it is closed.
    if (info == null) {
      buffer.append(')');
    }
    
    // Void methods and null results add no Result part.
    if (result != null) {
      buffer.append(", Result: ").append(result);
    }
    
    if (info != null) {
      logger.report(1, buffer.toString());
    } else {
      logger.report(4, buffer.toString());
    }
  }

  private void appendArguments(StringBuilder buf, Object[] args) {
    // No arguments.
    if (args == null || args.length == 0) {
      return;
    }
    
    for (int i = 0; i < args.length; i++) {
      // Strings are quoted so an empty string shows as "" while a null argument prints as null.
      if (args[i] instanceof String) {
        buf.append('"').append(args[i]).append('"');
      } else {
        buf.append(args[i]);
      }
      
      // Separator.
      if (i != args.length - 1) {
        buf.append(", ");
      }
    }
  }

  private String buildContextPrefix() {
    Class<?> cls = target.getClass();
    // Targets of classes without a label get a null prefix, and lines start directly with the
    // message.
    ContextLabel label = CONTEXT_LABELS.get(cls);
    
    if (label == null) { 
      return null; // Source of method is not a context object.
    }
    
    try {
      String[] names = label.getFieldNames();
      Object[] vals = new Object[names.length];
      
      for (int i=0; i<vals.length; i++) {
        // If no class in the hierarchy declares the name, field is null, setAccessible throws and
        // the catch below makes the prefix null.
        Field field = findField(cls, names[i]);
        field.setAccessible(true);
        vals[i] = field.get(target);
      }

      // For a connection whose hDbc is 7 this gives "[Connection: 7] ".
      return String.format(label.getFormat(), vals);
    } catch (Exception e) {
    }    
    return null; // Could not build prefix.
  }

  private Field findField(Class<?> cls, String name) {
    Field field = null;
    
    // Walks from the runtime class up through each superclass, since labelled fields may be
    // declared on a parent.
    for (; cls != null; cls = cls.getSuperclass()) {
      try {
        field = cls.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        field = null; // Not found.
      }
      
      if (field != null) {
        return field;
      }
    }
    
    return field; // Field not found.
  }

}
