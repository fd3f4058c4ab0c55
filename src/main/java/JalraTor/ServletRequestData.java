/*
 * Captures a servlet request's body and headers once, at construction, so they can be read after
 * the request object is released. The body is buffered in full and the headers are flattened into
 * one string of Name: value lines, each ending in CRLF.
 */
package JalraTor;

import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class ServletRequestData
{
    private String headers = "";
    private byte[] body = new byte[0];
    HttpServletRequest request = null;

    public ServletRequestData(HttpServletRequest request)
            throws ProtocolException
    {
        if (request == null) {
            throw new ProtocolException(704, "Invalid servlet request.");
        }
        this.request = request;
        readBody();
    }

    public String getHeaders()
    {
        return this.headers;
    }

    public byte[] getBody()
    {
        return this.body;
    }

    private void readHeaders()
    {
        this.headers = "";
        Enumeration en = this.request.getHeaderNames();
        while (en.hasMoreElements()) {
            String name = (String)en.nextElement();
            // getHeader returns only the first value of a repeated header.
            this.headers += name + ": " + this.request.getHeader(name) + "\r\n";
        }
    }

    public void readBody()
            throws ProtocolException
    {
        try
        {
            InputStream in = this.request.getInputStream();
            if (in == null) {
                throw new ProtocolException(704, "Cannot get request inputStream.");
            }

            ByteQueue bq = new ByteQueue();
            byte[] buffer = new byte[4096];
            int numRead = 0;
            // Reading stops at the first read that returns 0 or less, not only at end of stream.
            while ((numRead = in.read(buffer, 0, buffer.length)) > 0) {
                bq.append(buffer, 0, numRead);
            }
            this.body = bq.toByteArray();
            readHeaders();
        } catch (Exception ex) {
            // Codes from the stream check pass through unchanged, while other failures become code
            // 703.
            if ((ex instanceof ProtocolException)) {
                throw ((ProtocolException)ex);
            }
            throw new ProtocolException(703, "System error: " + ProtocolException.describe(ex));
        }
        // The request is released only on success; a later readBody call then fails inside the try
        // and surfaces as code 703.
        this.request = null;
    }
}
