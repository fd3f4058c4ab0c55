package JalraTor;

/**
 * The XML document of a response: the name its callers know XmlDocument by.
 */
public class XmlResponseParser extends XmlDocument {
    public XmlResponseParser(Object owner, Object context) {
        super(owner, context);
    }
}
