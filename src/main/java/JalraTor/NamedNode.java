package JalraTor;

/**
 * A keyword that takes the script elements nested in it.
 */
public interface NamedNode {
    void addChild(XmlNode child) throws ConfigurationException;
}
