package JalraTor;

/**
 * A config source that can be created without an extension.
 */

public class DefaultConfigSource extends ConfigSource {
    public DefaultConfigSource() {
        // Delegates with a null extension, so both constructors go through the same base setup.
        this(null);
    }
    
    public DefaultConfigSource(ValueExtension extension) {
        super(extension); 
    }
}
