package JalraTor;

/**
 * Base visitor. Subclasses override handle, and the default ignores the context.
 */
public class ColumnVisitor {
    /**
     * Does nothing by default.
     */
    public void handle(ConnectionContext context) { }
}
