package JalraTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The statements running in this process, by id: KILL QUERY disables one, the running statement
 * checks that it is still enabled, and the query statistics table lists them.
 */
class ConnectionRegistry {
    private static final Map<String, ConnectionInfo> entries = new LinkedHashMap<String, ConnectionInfo>();
    private static final Map<String, String> connectionIds = new HashMap<String, String>();
    private static long lastId;

    public static synchronized String register(BaseStatement2 statement, DateTimeValue startTime) {
        ConnectionInfo info = new ConnectionInfo();
        info.id = String.valueOf(++lastId);
        info.sql = statement.getParser() == null ? null : statement.getParser().getOriginal();
        info.startTime = startTime;
        entries.put(info.id, info);
        ConnectionContext connection = statement.getConnection();
        connectionIds.put(info.id, connection == null ? null : connection.getConnectionId());
        return info.id;
    }

    public static String registerStatement(BaseStatement2 statement, DateTimeValue startTime) {
        return register(statement, startTime);
    }

    public static synchronized void unregister(String id) {
        entries.remove(id);
        connectionIds.remove(id);
    }

    public static synchronized void setEnabled(String id, boolean enabled) {
        ConnectionInfo info = entries.get(id);
        if (info != null) {
            info.setEnabled(enabled);
        }
    }

    /**
     * An id that is not registered, or no longer, counts as disabled.
     */
    public static synchronized boolean isEnabled(String id) {
        ConnectionInfo info = entries.get(id);
        return info != null && info.isEnabled();
    }

    public static synchronized void addTraffic(String id, long rows) {
        ConnectionInfo info = entries.get(id);
        if (info != null) {
            info.affectedRows += rows;
        }
    }

    /**
     * The entries of one connection and/or of one id; a null filter matches every entry.
     */
    public static synchronized ConnectionInfo[] listEntries(String connectionId, String id) {
        List<ConnectionInfo> result = new ArrayList<ConnectionInfo>();
        for (ConnectionInfo info : entries.values()) {
            if ((id == null || id.equals(info.id))
                    && (connectionId == null || connectionId.equals(connectionIds.get(info.id)))) {
                result.add(info);
            }
        }
        return result.toArray(new ConnectionInfo[result.size()]);
    }
}
