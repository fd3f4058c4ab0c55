/*
 * Signals an rsb:break used outside an enum or call, reporting the offending node.
 */
package JalraTor;

public class BreakException extends ConfigurationException {
    public BreakException(XmlNode node) {
        super("rsb:break", "rsb:break can only be used within a enum or call", node);
    }
}
