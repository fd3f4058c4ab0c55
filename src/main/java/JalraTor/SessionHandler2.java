package JalraTor;

public class SessionHandler2 extends BaseHandler {
 private ResultHandler delegate;

 SessionHandler2(ExecutionContext executionContext) {
  super(executionContext);
 }

 protected void setup(ExecutionContext executionContext) {
  delegate = new DefaultResultHandler(executionContext);
  applyFlag(false);
 }

 public ResultHandler getDelegate() {
  return delegate;
 }

 private void applyFlag(boolean flag) {
  getDelegate().setDistinct(flag);
 }

 protected ResultHandler execute(Operation<ExecutionContext> operation, ExecutionContext context) throws Exception {
  if (operation instanceof Callback2) {
   Callback2 cb = (Callback2) operation;
   cb.setResult(getDelegate());
  }
  return getDelegate();
 }

 protected ResultHandler executeWith(Callback2<ExecutionContext> callback, ExecutionContext executionContext) throws Exception {
  callback.apply(getDelegate());
  return getDelegate();
 }

 @Override
 protected void prepare(Object context) {
  setup((ExecutionContext) context);
 }

 @Override
 protected Object executeWithValue(Callback2 callback, Object context) throws Exception {
  return executeWith(callback, (ExecutionContext) context);
 }

 @Override
 protected Object executeRaw(Operation operation, Object context) throws Exception {
  return execute(operation, (ExecutionContext) context);
 }

 @Override
 public Object getResult() {
  return getDelegate();
 }
}
