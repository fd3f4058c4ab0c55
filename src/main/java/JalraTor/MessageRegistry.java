package JalraTor;

import java.util.Hashtable;

/**
 * Saves message information objects.
 */
class MessageRegistry {
    /**
     * The messages stored in this registry.
     */
    private Hashtable<Integer, ResultSetCacheRow> entries =
        new Hashtable<Integer, ResultSetCacheRow>();

    /**
     * The lazily created object converter.
     */
    private ObjectConverter store;

    /**
     * Creates a new instance.
     */
    public MessageRegistry() {
    }

    /**
     * Puts a new message into the registry.
     * Nothing is stored if the values are null.
     *
     * @param messageType The message type
     * @param values The values to associate with the message type
     */
    public void put(int messageType, Object[] values) {
        ResultSetCacheRow info;

        // A null values array stores nothing and leaves any existing entry for this type in place.
        if (values == null) {
            return;
        }

        // An existing entry is replaced, so there is at most one entry per message type.
        if (hasEntry(messageType)) {
            remove(messageType);
        }

        // The entry keeps a reference to this registry, which lets it reach the shared converter
        // through getStore.
        info = new ResultSetCacheRow(this, values);
        entries.put(messageType, info);
    }

    /**
     * Removes a message with the given id from the registry.
     *
     * @param messageType The message type to remove from the registry.
     */
    public void remove(int messageType) {
        if (hasEntry(messageType)) {
            entries.remove(messageType);
        }
    }

    /**
     * Gets whether the registry has an entry of the given message type id.
     *
     * @param messageType The message type id.
     * @return true if the registry has an entry of the given message type id,
     * else false.
     */
    public boolean hasEntry(int messageType) {
        if (entries.containsKey(messageType) == true) {
            return true;
        }

        return false;
    }

    /**
     * Returns the message with the given id.
     *
     * @param messageType The message type id.
     * @return The message with the given id.
     */
    public ResultSetCacheRow getEntry(int messageType) {
        if (hasEntry(messageType)) {
            return entries.get(messageType);
        }

        // Returns null when the type has no entry.
        return null;
    }

    /**
     * Gets the registry`s object converter, creating it on first use.
     *
     * @return The registry`s object converter.
     */
    ObjectConverter getStore() {
        // The converter is created on first use and then shared; this lazy creation is not
        // synchronized.
        if (store == null) {
            store = new ObjectConverter();
        }

        return store;
    }
}
