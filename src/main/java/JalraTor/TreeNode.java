package JalraTor;

/**
 * Interface common to all tree elements.
 */
public interface TreeNode extends ValueList {
    /**
     * Compares this node with another node within the given execution context.
     */
    int compareWith(TreeNode target, ExecutionContext settings);

    TreeNode copyTree();

    void setParent(TreeNode parent);
}
