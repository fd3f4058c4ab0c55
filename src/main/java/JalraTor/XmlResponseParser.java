package JalraTor;

/**
 * The XML document of a response: the name its callers know ConfigProfile by.
 */
public class XmlResponseParser extends ConfigProfile {
    public XmlResponseParser(Object owner, Object context) {
        super(owner, context);
    }
}
