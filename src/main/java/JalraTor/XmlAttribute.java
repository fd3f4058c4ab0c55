package JalraTor;

/**
 * One attribute of a script element: its namespace prefix, local name and value.
 */
public class XmlAttribute implements Cloneable {
    private String namespace;
    private String name;
    private String value;

    public XmlAttribute() {
        this("", "", "");
    }

    public XmlAttribute(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
