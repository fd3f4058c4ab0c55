package JalraTor;

/**
 * For a select whose subqueries the source cannot run: the split of SubQueryRewriter, where the
 * inner query that the source runs keeps criteria, grouping and having, and the outer query
 * evaluates the select list, subqueries included, locally.
 */
class SubSelectRewriter extends SubQueryRewriter {
    public SubSelectRewriter(ExpressionContext context) {
        super(context);
    }
}
