package JalraTor;

/**
 * Builds a result from the steps of a statement's work: the context that it is created with is
 * handed to prepare first; a statement resolver is built by buildStatement and any other step by
 * buildCursorNode, and getResult gives what was built.
 */
public abstract class PlanVisitor {

    protected PlanVisitor(Object context) {
        this.prepare(context);
    }

    protected abstract void prepare(Object context);

    protected abstract Object buildStatement(BaseResolver resolver, Object context) throws Exception;

    protected abstract Object buildCursorNode(PlanStep step, Object context) throws Exception;

    public abstract Object getResult();
}
