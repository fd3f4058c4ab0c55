/*
 * Wraps an object that has listSchemas() and getSchema(String) methods and calls them through
 * MethodInvoker slots 0 and 1. Both methods are registered lazily on first use, under a lock. Any
 * failure is logged as a warning when a logger is set, and the caller then gets an empty list or
 * null instead of an exception.
 */
package JalraTor;

import cdata.sql.ILogger;

import java.util.ArrayList;
import java.util.List;

public class SchemaProvider2 extends MethodInvoker implements ValueResolver {

  private static final int LIST_SCHEMAS_INDEX = 0;
  private static final int GET_SCHEMA_INDEX = 1;
  /**
   * volatile so the unlocked first check in ensureInitialized sees the value written inside the
   * lock.
   */
  private volatile Boolean initialized;
  private ILogger logger;
  private Object lock;
  
  public SchemaProvider2(Object inst) {
    // Two method slots, matching the two index constants.
    super(inst, 2);
    initialized = false;
    lock = new Object();
  }

  @Override
  public List<String> listKeys() {
    
    try {

      ensureInitialized();
      
      Object result = invokeMethod(LIST_SCHEMAS_INDEX);
      
      // A non-List result, including null, falls through to an empty list. The elements are copied
      // unchecked into a new ArrayList.
      if (result instanceof List) {
        List resultList = (List)result;
        return new ArrayList<String>(resultList);
      }
      
    }
    catch (Exception ex) {
      if (logger != null) {
        logger.log(3, LogCategory.E.withCode("ListSchemas"), MessageFormatter.format("Warning: {0}", StringUtils3.stackTraceOf(ex)));
      }
    }
    
    return new ArrayList<String>();
  }

  @Override
  public String resolve(final String key) throws Exception {
    
    try {
      
      ensureInitialized();
      
      // A result that is not a String throws ClassCastException inside the try, which is logged,
      // and the method returns null.
      return (String)invokeMethod(GET_SCHEMA_INDEX, key);
    }
    catch (Exception ex) {
      if (logger != null) {
        logger.log(3, LogCategory.E.withCode("GetSchema"), MessageFormatter.format("Warning: {0}", StringUtils3.stackTraceOf(ex)));
      }
    }
    
    return null;
  }
  
  public void setLogger(ILogger logger) {
    this.logger = logger;
  }
  
  private void ensureInitialized() throws Exception {
    
    // Fast path once registration has finished. The second check inside the lock stops two threads
    // from both registering.
    if (initialized) {
      return;
    }
    
    synchronized (lock) {
      
      if (initialized) {
        return;
      }
        
      // Set after registering, so if register throws, later calls retry registration.
      registerMethod(LIST_SCHEMAS_INDEX, "listSchemas", new Class[] {});
      registerMethod(GET_SCHEMA_INDEX, "getSchema", new Class[] { String.class });
      
      initialized = true;
    }
  }
}
