/*
 * Turns a raw Map into a PropertySource; implementations may throw any Exception.
 */
package JalraTor;

import java.util.Map;

public interface MapInvoker {
    AbstractDataAccess.PropertySource invoke(Map map) throws Exception;
}
