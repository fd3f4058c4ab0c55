package JalraTor;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A received HTTP request: its header fields (NamedValue), its body and the path it was sent to.
 * It counts as loaded once a body has been read or set.
 */
class RequestReader {
    private Vector headerList = new Vector();
    private MultiMap headers = new MultiMap();
    private byte[] body = new byte[0];
    private String pathInfo = "";
    private boolean loaded;

    /**
     * Reads the headers and body of a servlet request. With normalizeCrlf, a line feed in the body
     * that no carriage return precedes gets one.
     */
    public void load(HttpServletRequest request, boolean normalizeCrlf) throws ProtocolException {
        ServletRequestData data = new ServletRequestData(request);
        Vector fields = new Vector();
        HeaderParser.parseText(fields, data.getHeaders());
        setHeaders(fields);
        setBody(normalizeCrlf ? toCrlf(data.getBody()) : data.getBody());
        pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();
    }

    private static byte[] toCrlf(byte[] data) {
        ByteQueue out = new ByteQueue(data.length);
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n' && (i == 0 || data[i - 1] != '\r')) {
                out.append((byte) '\r');
            }
            out.append(data[i]);
        }
        return out.toByteArray();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body == null ? new byte[0] : body;
        loaded = true;
    }

    /**
     * The request as it came: its header lines, a blank line and the body.
     */
    public byte[] getRawBody() {
        ByteQueue raw = new ByteQueue();
        raw.append(ByteUtil.toBytes(HeaderParser.serialize(headerList) + "\r\n"));
        raw.append(body);
        return raw.toByteArray();
    }

    public Vector getHeaderList() {
        return headerList;
    }

    /**
     * Header names are matched without case.
     */
    public MultiMap getHeaders() {
        return headers;
    }

    public void setHeaders(Vector fields) {
        headerList = fields;
        headers.clear();
        for (int i = 0; i < fields.size(); i++) {
            NamedValue field = (NamedValue) fields.elementAt(i);
            headers.put(field.getName(), field.getText());
        }
    }

    public String getPathInfo() {
        return pathInfo;
    }
}
