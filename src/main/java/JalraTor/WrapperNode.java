/*
 * AliasRewriter subclass that adds nothing; it only forwards the context to the parent
 * constructor.
 */
package JalraTor;

class WrapperNode extends AliasRewriter {
    public WrapperNode(ExpressionContext context) {
        super(context);
    }
}
