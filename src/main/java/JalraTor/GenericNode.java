package JalraTor;

public class GenericNode extends BaseNode {
    public GenericNode() {
    }

    /**
     * Only passes the arguments on to BaseNode.
     */
    public GenericNode(ResultHandler2 tree) {
        super(tree);
    }

    public GenericNode(ResultHandler2 parent, Object value) {
        super(parent, value);
    }
}
