package JalraTor;

/**
 * A script element that is not well formed: an unknown or missing attribute, or a keyword used
 * where it is not allowed.
 */
public class ConfigurationException extends ConnectorException {
    public final XmlNode node;

    public ConfigurationException(String tag, String message, XmlNode node) {
        super(tag, message);
        this.node = node;
    }
}
