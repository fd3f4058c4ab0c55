package JalraTor;

/**
 * A node with a default implementation.
 */
public class DefaultNode2 extends AbstractNode {
    /**
     * Creates a new instance.
     */
    public DefaultNode2() {
        // The context passed up is null, so a node built this way has no exchange handler until
        // one is assigned elsewhere.
        this(null);
    }

    /**
     * Creates a new instance.
     *
     * @param ctx The objects` context.
     */
    public DefaultNode2(ExchangeHandler ctx) {
        super(ctx);
    }
}
