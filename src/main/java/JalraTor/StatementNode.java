package JalraTor;

import java.util.Vector;

/**
 * A node of a statement tree read from a binary file: its name, its values, the name sources
 * shared by the whole tree, its query text and its children, in file order.
 */
class StatementNode {
    final StatementNode parent;
    final QualifiedName name;
    final Vector values;
    final Vector sources;
    final int line;
    final int column;
    final ReaderContext context;
    final int index;
    final StringBuilder queryText = new StringBuilder();
    final Vector<StatementNode> children = new Vector<StatementNode>();

    StatementNode(StatementNode parent, QualifiedName name, Vector values, Vector sources, int line, int column, ReaderContext context, int index) {
        this.parent = parent;
        this.name = name;
        this.values = values;
        this.sources = sources;
        this.line = line;
        this.column = column;
        this.context = context;
        this.index = index;
    }

    void addChild(StatementNode child) {
        children.add(child);
    }
}
