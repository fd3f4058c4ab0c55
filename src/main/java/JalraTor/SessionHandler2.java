/*
 * Visits plan steps and hands every BaseResolver it meets the same DefaultResultHandler, which is
 * also what each visit and getResult return. prepare must run first: it creates that handler with
 * distinct turned off, and until then getDelegate returns null.
 */
package JalraTor;

public class SessionHandler2 extends PlanVisitor {
 private ResultHandler delegate;

 SessionHandler2(ExecutionContext executionContext) {
  super(executionContext);
 }

 protected void setup(ExecutionContext executionContext) {
  delegate = new DefaultResultHandler(executionContext);
  // applyFlag reads delegate, so it must come after the assignment above.
  applyFlag(false);
 }

 public ResultHandler getDelegate() {
  return delegate;
 }

 private void applyFlag(boolean flag) {
  getDelegate().setDistinct(flag);
 }

 /**
  * Steps that are not BaseResolvers are left untouched but still get the shared handler as their
  * result.
  */
 protected ResultHandler execute(PlanStep<ExecutionContext> operation, ExecutionContext context) throws Exception {
  if (operation instanceof BaseResolver) {
   BaseResolver cb = (BaseResolver) operation;
   cb.setResultHandler(getDelegate());
  }
  return getDelegate();
 }

 protected ResultHandler executeWith(BaseResolver<ExecutionContext> callback, ExecutionContext executionContext) throws Exception {
  callback.setResultHandler(getDelegate());
  return getDelegate();
 }

 @Override
 protected void prepare(Object context) {
  setup((ExecutionContext) context);
 }

 @Override
 protected Object buildStatement(BaseResolver callback, Object context) throws Exception {
  return executeWith(callback, (ExecutionContext) context);
 }

 @Override
 protected Object buildCursorNode(PlanStep operation, Object context) throws Exception {
  return execute(operation, (ExecutionContext) context);
 }

 @Override
 public Object getResult() {
  return getDelegate();
 }
}
