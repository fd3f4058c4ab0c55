/*
 * An AliasRewriter built over an ExpressionContext that adds no behavior of its own.
 */
package JalraTor;

class ExpressionAliasRewriter extends AliasRewriter
{
	public ExpressionAliasRewriter(ExpressionContext ctx)
	{
		super(ctx);
	}
}
