package JalraTor;

import java.util.Vector;

/**
 * A data element, composite or segment of an XML schema document, with the attributes it is
 * declared with; unnamed elements nest inside the one that encloses them.
 */
class SchemaElement extends ElementBase {
    private String name = "";
    private String info = "";
    private String type = "";
    private String ref = "";
    private String nodeName = "";
    private int minLength;
    private int maxLength;
    private int mergedEntries;
    private int minOccurs;
    /**
     * -1 stands for unbounded.
     */
    private int maxOccurs;
    private Vector children = new Vector();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMergedEntries(int mergedEntries) {
        this.mergedEntries = mergedEntries;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public void addChild(SchemaElement child) {
        children.add(child);
    }
}
