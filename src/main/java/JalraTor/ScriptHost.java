package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What the host of the script engine sets for every script: the keywords that alias an operation
 * (each keyword's name maps to the operation it calls), the scripts that check users and rights,
 * and the event run when another event fails.
 */
public class ScriptHost {

    private static final Hashtable keywords = new Hashtable();

    public static String errorEvent;
    public static String authorizationScript;
    public static String userValidationScript;

    /**
     * The alias keywords, by name, with the operation each calls.
     */
    public static Hashtable getKeywords() {
        return keywords;
    }

    /**
     * The session of the host serving the calling thread, or null without one.
     */
    public LogSession getContext() {
        return CurrentContext.getContext();
    }

    /**
     * A runner for event scripts on a new context of an engine made as SessionManager makes it,
     * whose items start as those of the scope (which may be null).
     */
    public JavaScriptRunner createRunner(LogSession host, String libraryPath, RsbOperations operations, Hashtable scope,
            int queueSize) {
        ExecutionContext2 context = (ExecutionContext2) new SessionManager(host, libraryPath, operations, queueSize).createContext();
        if (scope != null) {
            context.getSettings().getItems().putAll(scope);
        }
        return new JavaScriptRunner(context);
    }

    public static Hashtable getSettings() {
        return keywords;
    }

    /**
     * Gives the script its call's properties as inputs: a list gives every value of the name.
     */
    public static void applyProperties(RequestContext settings, Hashtable properties) throws ConnectorException {
        RowKey input = settings.getInputNode();
        for (Enumeration names = properties.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            Object value = properties.get(name);
            if (value instanceof Vector) {
                input.setAttributeValues(name, (Vector) value);
            } else if (value != null) {
                input.setAttribute(name, value.toString());
            }
        }
    }
}
