package JalraTor;

/**
 * A config source that can be created without an extension.
 */

public class DefaultConfigSource implements ConfigSource {
    private final ConfigSource extension;

    public DefaultConfigSource() {
        // Delegates with a null extension, so both constructors go through the same base setup.
        this(null);
    }
    
    public DefaultConfigSource(ConfigSource extension) {
        this.extension = extension;
    }

    /**
     * The extension's table, or no properties at all when there is no extension.
     */
    @Override
    public String[] getProperties() {
        return extension == null ? new String[0] : extension.getProperties();
    }
}
