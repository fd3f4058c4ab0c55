package JalraTor;

/**
 * Thrown by a continue keyword to end the current pass of the enclosing loop; one that reaches
 * the top was used outside a loop.
 */
public class ContinueException extends ConfigurationException {
    public ContinueException(XmlNode node) {
        super("rsb:continue", "rsb:continue can only be used within a enum or call", node);
    }
}
