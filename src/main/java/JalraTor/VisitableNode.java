package JalraTor;

public class VisitableNode
    extends HttpClientBase
    implements ResponseHandler2 {
  @Override
  protected void beforeRequest(HttpRequest httpReq) {
    httpReq.setResponseHandler(this);
  }

  @Override
  protected void afterRequest(HttpRequest httpReq) {
    httpReq.setResponseHandler((ResponseHandler2) null);
  }
}
