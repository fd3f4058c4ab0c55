/*
 * Calls a target object's refreshToken(Map) method reflectively and wraps the Map it returns as a
 * property source; a result that is not a Map fails the cast.
 */
package JalraTor;

import java.util.Map;

public class RefreshTokenAdapter implements MapInvoker {
    private static final int REFRESH_INDEX = 0;
    private static final Class mapType = Map.class;
    private MethodInvoker invoker;

    public RefreshTokenAdapter(Object target) throws Exception {
        // One method slot, filled at index 0 below.
        this.invoker = new MethodInvoker(target, 1);
        this.invoker.registerMethod(0, "refreshToken", new Class[]{mapType});
    }

    @Override
    public AbstractDataAccess.PropertySource invoke(Map params) throws Exception {
        return new AbstractDataAccess.MapPropertySource((Map) this.invoker.invokeMethod(0, params));
    }
}
