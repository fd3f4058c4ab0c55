package JalraTor;

import java.lang.reflect.Method;

/**
 * A registered extension: the class that implements it.
 */
class ExtensionEntry
{
  public Class extensionClass;

  public ExtensionEntry(Class extensionClass)
  {
    this.extensionClass = extensionClass;
  }

  /**
   * The public method of the extension class with the given name whose parameters are of the
   * named types, by full or simple class name; null when there is none.
   */
  public Method findMethod(String name, String[] parameterTypes)
  {
    int count = parameterTypes == null ? 0 : parameterTypes.length;
    Method[] methods = this.extensionClass.getMethods();
    for (int i = 0; i < methods.length; i++)
    {
      Class[] types = methods[i].getParameterTypes();
      if (!methods[i].getName().equals(name) || types.length != count)
      {
        continue;
      }
      boolean matches = true;
      for (int j = 0; j < count && matches; j++)
      {
        matches = types[j].getName().equals(parameterTypes[j]) || types[j].getSimpleName().equals(parameterTypes[j]);
      }
      if (matches)
      {
        return methods[i];
      }
    }
    return null;
  }
}
