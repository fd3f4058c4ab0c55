package JalraTor;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The server's system variables, by name, as text. A session's set inherits the global one: a
 * name it has not set itself reads the global value. Each set value is reported to the listener.
 */
final class ConfigKeys {
    public static final String SEED_KEY = "max_allowed_packet";
    public static final String MAX_CONNECTIONS_KEY = "max_connections";
    public static final String MAX_SESSIONS_KEY = "max_user_connections";
    public static final String ENABLED_KEY = "enabled";
    public static final String VERBOSE_KEY = "verbose";
    public static final String PACKET_BUFFER_SIZE = "net_buffer_length";
    public static final String CHARSET = "character_set_client";
    public static final String DEFAULT_CHARSET = "character_set_server";
    public static final String CHARSET_CONNECTION = "character_set_connection";
    public static final String CHARSET_RESULTS = "character_set_results";
    public static final String VERSION = "version";

    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private final NameValueCallback listener;
    private ConfigKeys parent;

    public ConfigKeys(NameValueCallback listener) {
        this.listener = listener;
    }

    public void inheritFrom(ConfigKeys parent) {
        this.parent = parent;
    }

    public synchronized void set(String name, String value) {
        values.put(name.toLowerCase(), value);
        if (listener != null) {
            listener.accept(name, value);
        }
    }

    public synchronized boolean contains(String name) {
        return name != null && (values.containsKey(name.toLowerCase()) || (parent != null && parent.contains(name)));
    }

    /**
     * The value set here, else the inherited one, else null.
     */
    public synchronized String getValue(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return parent != null ? parent.getValue(name) : null;
    }

    public synchronized String[] getNames() {
        Set<String> names = new LinkedHashSet<String>();
        if (parent != null) {
            for (String name : parent.getNames()) {
                names.add(name);
            }
        }
        names.addAll(values.keySet());
        return names.toArray(new String[0]);
    }

    /**
     * A copy of the values as they stand, inherited ones included, that later changes here leave
     * alone.
     */
    public synchronized ConfigKeys getSettings() {
        ConfigKeys copy = new ConfigKeys(listener);
        for (String name : getNames()) {
            copy.values.put(name, getValue(name));
        }
        return copy;
    }

    public long getLong(String name, long defaultValue) {
        String value = getValue(name);
        try {
            return value == null || value.trim().isEmpty() ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(String name, int defaultValue) {
        long value = getLong(name, defaultValue);
        return value > Integer.MAX_VALUE || value < Integer.MIN_VALUE ? defaultValue : (int) value;
    }

    /**
     * ON, TRUE and 1 are true and OFF, FALSE and 0 false, in any case; anything else gives the
     * default.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        String value = getValue(name);
        if (value == null) {
            return defaultValue;
        }
        String v = value.trim();
        if (v.equalsIgnoreCase("ON") || v.equalsIgnoreCase("TRUE") || v.equals("1")) {
            return true;
        }
        if (v.equalsIgnoreCase("OFF") || v.equalsIgnoreCase("FALSE") || v.equals("0")) {
            return false;
        }
        return defaultValue;
    }
}
