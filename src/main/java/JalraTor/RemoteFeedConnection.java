/*
 * Performs the HTTP call behind a feed. log only records the path; setEnabled joins it to baseUrl,
 * applies per-URL call settings from the request context, sends the request's input node as XML
 * for POST or PUT, then streams the UTF-8 response into the parser and raises any error it
 * recorded. describe always throws.
 */
package JalraTor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches baseUrl plus the path set through log and passes each response line to FeedResponseParser.
 */
public class RemoteFeedConnection implements Handler {

    /**
     * Relative path appended to baseUrl; empty until log is called.
     */
    private String path = "";
    private FeedResponseParser feedParser = null;
    private String baseUrl = "";
    private URLConnection connection = null;

    public RemoteFeedConnection(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private void writeBody(RowKey body) throws Exception {
        connection.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

        writer.write(StringUtils3.toXml(body));
        writer.close();
    }

    @Override
    public void log(String url) {
        this.path = url;
    }

    @Override
    public void setEnabled(RequestContext cx, boolean sync) throws ConnectorException {

        String url = baseUrl + path;

        try {
            // Settings are looked up by the key form of the full URL; with no entry, no body is
            // sent.
            RemoteCallSettings xrs = (RemoteCallSettings) cx.remoteCallSettings.get(StringUtils3.toLookupKey(url));
            connection = (new URL(url)).openConnection();

            feedParser = new FeedResponseParser(cx);
            RowKey body = cx.getInputNode();

            if (xrs != null) {
                // Only POST and PUT change the method and send a body; other values leave the
                // connection's default GET.
                if (xrs.httpMethod != null && ("POST".equals(xrs.httpMethod) || "PUT".equals(xrs.httpMethod))) {
                    ((HttpURLConnection) connection).setRequestMethod(xrs.httpMethod);
                    writeBody(body);
                }
            }

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));

            try {
                String inputLine = "";
                while ((inputLine = in.readLine()) != null) {
                    feedParser.parse(inputLine);
                }
            } finally {
                in.close();
            }
        } catch (DataException dex) {
            // Both handlers wrap the cause's message and the URL in the same rsb:remote_feed_call
            // error.
            throw new ConnectorException("rsb:remote_feed_call", "Failed to get the feed '" + url + "'"
                    + " because of the following error. " + dex.getMessage());
        } catch (Exception e) {
            throw new ConnectorException("rsb:remote_feed_call",
                    "Failed to get the feed '" + url + "' because of the following error. " + e.getMessage());
        }

        // Checked only after the response was read in full; a parser-recorded error turns the call
        // into a failure.
        if (feedParser.getErrorCode() != null)
            throw new ConnectorException(feedParser.getErrorCode(), feedParser.getErrorMessage());
    }

    @Override
    public Operation describe(RequestContext cx) throws ConnectorException {
        throw new ConnectorException("info_not_available", "Info is not available for remote calls.");
    }
}
