/*
 * Static trace hook shared by all callers. trace prints the function name, padded to 30 columns,
 * with the formatted arguments to standard output when enabled is set. It also forwards the raw
 * call to the registered LogHandler, if one was set.
 */
package JalraTor;

public class TraceLog {

    private static LogHandler listener;
    private static boolean enabled = false;
    
    public static void setListener(LogHandler x) {
        listener = x;
    }
    
    public static void trace(String function, Object[] params) {
        if (enabled) {
            System.out.println(String.format("%1$-30s, %2$s", function, formatArgs(params)));
        }
        if (listener != null) {
            listener.log(function, params);
        }
    }
    
    /**
     * A null array gives "null" and an empty one "[]"; otherwise the elements are joined by comma
     * and space, so {1, "x"} gives [1, x].
     */
    public static String formatArgs(Object[] a) {
        if (a == null) {
            return "null";
        }
        int iMax = a.length - 1;
        if (iMax==-1) {
            return "[]";
        }
        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++) {
            b.append(a[i]);
            if (i == iMax) {
                return b.append(']').toString();
            }
            b.append(", ");
        }
    }
}
