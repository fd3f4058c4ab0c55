/*
 * An HTTP client that installs itself as the request's result cursor before each request and
 * removes it afterwards; each long block's full byte array is appended as a chunk.
 */
package JalraTor;

public class ByteArrayDataHandler extends HttpClientBase implements WireWriter {
    @Override
    protected void beforeRequest(HttpRequest request) {
        request.setResultCursor(this);
    }

    @Override
    protected void afterRequest(HttpRequest request) {
        request.setResultCursor((WireWriter) null);
    }

    @Override
    public void writeLongBlock(int code, long value, int index, byte[] data) {
        super.appendChunk(code, data, 0, data.length);
    }
}
