/*
 * Registers itself as the response handler of each request for the length of that request, setting
 * it in beforeRequest and clearing it in afterRequest. Each send method passes its arguments
 * unchanged to one inherited write method.
 */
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
    // The cast gives null the type ResponseHandler2, which selects that parameter type if
    // setResponseHandler is overloaded.
    httpReq.setResponseHandler((ResponseHandler2) null);
  }

  public void sendMessage(int id, String message) { writeIndexedText(id, message); }

  /**
   * Method names do not match their targets one for one: sendMessage calls writeIndexedText,
   * sendIndexedMessage calls writeNamedCount and sendError calls writeStatusText, so check the
   * target before changing a caller.
   */
  public void sendIndexedMessage(String st, int id, String message) { writeNamedCount(st, id, message); }

  public void sendStatus(int id, String details) { writeCodeText(id, details); }

  public void sendError(int id, String message) { writeStatusText(id, message); }

  public void sendPair(String key, String value) { writePair(key, value); }

  public void sendTriple(int id, String key, String value) { writeTriple(id, key, value); }

  public void sendFlags(String preambule, boolean[] flags) { writeFlagged(preambule, flags); }

  public void sendRecord(String name, String short_name, String author, String description, String expression, boolean display) {
    writeRecord(name, short_name, author, description, expression, display);
  }

  public void sendBlob(byte[] blob, String subType, String codePage, String mime, boolean[] safetyFlags) {
    writeBlob(blob, subType, codePage, mime, safetyFlags);
  }

  public void sendText(String text) { writeLabel(text); }

  public void sendCode(int code) { writeCode(code); }

  public void sendNumber(int nbr) { writeLength(nbr); }

  public void sendNamedIndexed(String first, int id, String second) { writeNamedIndex(first, id, second); }

  public void sendBytes(int code, byte[] response, int offset, int size) {
    appendChunk(code, response, offset, size);
  }
}
