package JalraTor;

/**
 * Join nesting rewriter created with the given pushdown planner.
 */
class ExecutionContext extends JoinNestingRewriter {
    public ExecutionContext(PushdownPlanner planner) {
        super(planner);
    }
}
