/*
 * Calls methods of one target object by reflection through integer slots; registerMethod must fill
 * a slot before invokeMethod uses it.
 */
package JalraTor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInvoker 
  {
      
  public static Class stringType=String.class;
  public static Class intType=int.class;
  private Object target;
  private Method[] methods;

  
  public MethodInvoker(Object target, int methodCount)
    {
    this.target=target;
    methods=new Method[methodCount];
    }

  
  public void registerMethod(int methodID, String methodName, Class<?>... args)
    throws Exception
    {
    // getMethod finds only public methods, inherited ones included, and throws
    // NoSuchMethodException when none matches the name and parameter types.
    Method m=target.getClass().getMethod(methodName, args);

    m.setAccessible(true);
    if(m==null)
      throw new Exception("Unable to find the method '"+methodName+"'.");

    methods[methodID]=m;
    }

  
  public Object invokeMethod(int methodID, Object... args)
    throws Exception
    {
    try
      {
      return methods[methodID].invoke(target, args);
      }
    catch(InvocationTargetException ex)
      {
      // Unwraps the invoked method's own exception so callers see it directly; an Error stays
      // wrapped.
      Throwable inner=ex.getCause();
      if(inner instanceof Exception)
        throw (Exception)inner;
      else
        throw ex;
      }
    
    }
  
  }
