package JalraTor;

/**
 * Join nesting rewriter created with the given pushdown planner.
 */
class QueryRewriterBase extends JoinNestingRewriter {
    public QueryRewriterBase(PushdownPlanner planner) {
        super(planner);
    }
}
