/*
 * Function that returns a server system variable from the settings of the session named by its
 * third argument.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

class MysqlSystemVariableFunction extends OwnedEntry {
    public static final String SYSTEM_VARIABLE_NAME = "MYSQL_SYSTEM_VARIABLE";

    public MysqlSystemVariableFunction(MySqlRemotingServer server) {
        super(server, "MYSQL_SYSTEM_VARIABLE", 12, 3, 3);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        // Arguments arrive as name, scope and session id.
        String contextId = (String)args[2];
        String scope = (String)args[1];
        String variableName = (String)args[0];
        Object value = null;
        ConnectionContext3 connectionContext = owner.getSession(contextId);
        ConfigKeys keys;
        // Scope GLOBAL, in any case, reads the global settings; any other scope reads the
        // session's local settings.
        if (StringUtils3.equalsIgnoreCase("GLOBAL", scope)) {
            keys = connectionContext.getSettings().globalSettings;
        } else {
            keys = connectionContext.getSettings().localSettings;
        }

        return keys.getValue(variableName);
    }
}
