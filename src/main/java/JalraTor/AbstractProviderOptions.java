package JalraTor;

import cdata.sql.DbOptionBuilder;
import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.ISupportConnection;

import java.util.Hashtable;

/**
 * This common implementation of the IProviderOptionExtension interface
 * returns db option values from a DbOptionBuilder selected by key,
 * falling back to a default builder.
 * @see DbOptions
 * @see DbOptionBuilder
 * */
public abstract class AbstractProviderOptions implements IProviderOptionsExtension, ISupportConnection {

    /**
     * The connection this extension belongs to.
     * */
    private IDataConnection connection;

    /**
     * This table holds the DbOptionBuilder registered per key.
     * */
    private Hashtable<String, DbOptionBuilder> optionBuilders;

    @Override
    public void setConnection(IDataConnection connection) {
        this.connection = connection;
        // Changing the connection discards every registered builder, so builders must be
        // registered again afterwards, for example in initialize().
        this.optionBuilders = new Hashtable<String, DbOptionBuilder>();
    }

    @Override
    public IDataConnection getConnection() {
        return connection;
    }

    /**
     * Please register your builders before using them.
     * @see #registerBuilder(String, DbOptionBuilder)
     * */
    @Override
    public abstract void initialize();

    /**
     * The key of the option builder to be used. May be <tt>null</tt>.
     * */
    protected abstract String getKey();

    @Override
    public IDataConnection getDataConnection() {
        return connection;
    }

    /**
     * Gets the db option value from the current option builder.
     * @param option the option name to be retrieved
     * */
    @Override
    public Object getConfig(DbOptions option) {
        return getOptionBuilder().getConfigAsObject(option);
    }

    /**
     * Gets the option builder to be used per the current configuration.
     * The instance is selected by getKey(); the default builder is used
     * when the key is null or not registered.
     * */
    protected DbOptionBuilder getOptionBuilder() {
        // getKey() is consulted on every lookup, so the builder used can change when the key
        // changes.
        String optionKey = getKey();
        // A null or unregistered key falls back to the shared DataAccessProvider.optionBuilder and
        // never fails.
        if (optionKey == null || !optionBuilders.containsKey(optionKey))
            return DataAccessProvider.optionBuilder;
        else
            return optionBuilders.get(optionKey);
    }

    /**
     * Registers an option builder by the given key.
     * @param key the key to assign a builder.
     * @param builder the builder to be assigned to the key.
     * */
    protected void registerBuilder(String key, DbOptionBuilder builder) {
        // Hashtable rejects a null key or builder, and a second registration under one key
        // replaces the first. setConnection must run first to create the table.
        optionBuilders.put(key, builder);
    }

}
