package JalraTor;

/** Node of a prefix code tree: an inner node has children, a leaf carries its symbol. */
class CodeTreeNode {

    CodeTreeNode parent;
    CodeTreeNode zeroChild;
    CodeTreeNode oneChild;
    char symbol;

    CodeTreeNode(CodeTreeNode parent, CodeTreeNode zeroChild, CodeTreeNode oneChild) {
        this.parent = parent;
        this.zeroChild = zeroChild;
        this.oneChild = oneChild;
    }
}
