/*
 * Defines an empty subclass that inherits all its behaviour unchanged from ImplodeFunction.
 */
package JalraTor;

public class ProxyDefaults
        extends ImplodeFunction {
}
