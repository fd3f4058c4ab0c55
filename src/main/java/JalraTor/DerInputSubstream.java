package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Records each live HTTP exchange into an offline test file in the form RequestVerifier replays:
 * a directive line (URL, method, status code, the line ranges that follow, and the distance to
 * the next directive), then the request headers, the request body, the response headers and the
 * response body, one line each. Of the headers sent, only those the replay can check are kept:
 * Host, User-Agent, Content-Length and the request's own. Exchanges are appended, so several
 * requests build one file.
 */
class DerInputSubstream {
    private final String path;
    private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
    private final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
    private String method;
    private String url;
    private List<String> requestHeaders;

    DerInputSubstream(String path) {
        this.path = path;
    }

    void recordData(int direction, byte[] data, int offset, int length) {
        (direction == 0 ? requestBody : responseBody).write(data, offset, length);
    }

    /**
     * The end of the request phase keeps the method, URL and headers sent; the end of the
     * response phase writes the whole exchange. A response with no request phase before it is
     * not written.
     */
    void recordPhase(HttpEngine engine, HttpMessage message, String charset, int direction, String contentType) {
        if (direction == 0) {
            method = engine.getHttpMethod();
            url = engine.getUrl();
            requestHeaders = new ArrayList<String>();
            for (String line : lines(engine.config("SentHeaders"))) {
                int colon = line.indexOf(':');
                String name = colon > 0 ? line.substring(0, colon) : "";
                if (name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("User-Agent") || name.equalsIgnoreCase("Content-Length")
                        || message.getRequestHeaders().containsKey(name)) {
                    requestHeaders.add(line);
                }
            }
            return;
        }
        if (requestHeaders == null) {
            return;
        }
        Charset cs = charsetOf(charset);
        List<String> reqBody = lines(new String(requestBody.toByteArray(), cs));
        List<String> respHeaders = new ArrayList<String>();
        for (String line : lines(engine.getReceivedHeaders())) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                respHeaders.add(line.substring(0, colon).trim() + ": " + line.substring(colon + 1).trim());
            }
        }
        List<String> respBody = lines(new String(responseBody.toByteArray(), cs));
        String status = engine.getStatusLine();
        String[] statusParts = status.split(" ");
        int start = 1;
        StringBuilder block = new StringBuilder();
        block.append("validateurl=").append(url.replace("|", "%7C"));
        block.append("|validatehttpmethod=").append(StringUtils3.isNullOrEmpty(method) ? "GET" : method.toUpperCase());
        block.append("|normalizenewlines");
        if (statusParts.length > 1) {
            block.append("|statuscode=").append(statusParts[1]);
        }
        start = range(block, "requestheaders", start, requestHeaders.size());
        start = range(block, "requestlines", start, reqBody.size());
        start = range(block, "responseheaders", start, respHeaders.size());
        start = range(block, "responselines", start, respBody.size());
        block.append("|nextdata=").append(start).append("\r\n");
        for (List<String> section : List.of(requestHeaders, reqBody, respHeaders, respBody)) {
            for (String line : section) {
                block.append(line).append("\r\n");
            }
        }
        try (OutputStream out = new FileOutputStream(path, true)) {
            out.write(block.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex) {
            if (message.getLogger() != null) {
                message.getLogger().log(1, LogCategory.HTTP, "Unable to write the HTTP test file {0}: {1}", path, ex.getMessage());
            }
        }
        requestHeaders = null;
        requestBody.reset();
        responseBody.reset();
    }

    /**
     * Adds "name=first,last" for a non-empty section and returns the offset after it.
     */
    private static int range(StringBuilder block, String name, int start, int count) {
        if (count == 0) {
            return start;
        }
        block.append('|').append(name).append('=').append(start).append(',').append(start + count - 1);
        return start + count;
    }

    private static List<String> lines(String text) {
        List<String> result = new ArrayList<String>();
        if (StringUtils3.isNullOrEmpty(text)) {
            return result;
        }
        for (String line : text.split("\r?\n")) {
            result.add(line);
        }
        return result;
    }

    private static Charset charsetOf(String charset) {
        try {
            return Charset.forName(charset);
        }
        catch (Exception ex) {
            return StandardCharsets.UTF_8;
        }
    }

    void close() {
        requestHeaders = null;
        requestBody.reset();
        responseBody.reset();
    }
}
