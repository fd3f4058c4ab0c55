/*
 * Static helpers that pass straight through to the servlet request and response APIs. Callers use
 * them to read the request stream and headers, and to set headers, content length, status and
 * body. `writeBody` picks between the response's character writer and its byte stream.
 * `writeStream` copies another stream into the response.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ServletUtil {
    public static InputStream getRequestStream(HttpServletRequest request) throws IOException {
        return request.getInputStream();
    }

    public static Enumeration getHeaderNames(HttpServletRequest request) {
        return request.getHeaderNames();
    }

    public static String getHeader(HttpServletRequest request, String name) {
        return request.getHeader(name);
    }

    public static void addHeader(HttpServletResponse response, String name, String value) {
        response.addHeader(name, value);
    }

    public static void setContentLength(HttpServletResponse response, int length) {
        response.setContentLength(length);
    }

    public static void setStatus(HttpServletResponse response, int statusCode) {
        response.setStatus(statusCode);
    }

    /**
     * When `isText` is true the text goes through the response writer, which uses the response's
     * character encoding; when it is false, `ByteUtil.toBytes` converts it and the bytes go out
     * raw. Servlet responses allow only one of `getWriter` and `getOutputStream`, so callers must
     * not mix the two modes on the same response.
     */
    public static void writeBody(HttpServletResponse response, String text, boolean isText) throws IOException {
        if (isText) {
            PrintWriter writer = response.getWriter();
            writer.write(text);
            writer.flush();
        } else {
            OutputStream stream = response.getOutputStream();
            stream.write(ByteUtil.toBytes(text));
            stream.flush();
        }
    }

    public static void writeStream(HttpServletResponse response, InputStream source) throws IOException {
        OutputStream stream = response.getOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Copies in 4096-byte chunks until `read` returns zero or end of stream; the source stream
        // is not closed here.
        while ((count = source.read(buffer)) > 0) {
            stream.write(buffer, 0, count);
        }
        stream.flush();
    }
}
