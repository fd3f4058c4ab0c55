package JalraTor;

/**
 * Thin static pass-through to ClassLoaderRegistry.
 */
public class DriverRegistrar {

  /**
   * Registers a class loader with the class loader registry.
   */
  public static void register(String driverClassName, ClassLoader classLoader) {
    ClassLoaderRegistry.register(driverClassName, classLoader);
  }
  
}
