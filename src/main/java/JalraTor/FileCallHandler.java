/*
 * Feeds a local file's contents to a FeedResponseParser and turns the parser's error code, or any
 * read failure, into a ConnectorException. The path is basePath plus the name last passed to log,
 * so log must run before setEnabled.
 */
package JalraTor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCallHandler implements Handler {
    private String fileName = "";
    private FeedResponseParser parser = null;
    private String basePath = "";

    public FileCallHandler(String path) {
        this.basePath = path;
    }

    public FileCallHandler(String path, boolean baseless) {
        this.basePath = path;
    }

    /**
     * Stores the file name appended to basePath; nothing is logged.
     */
    @Override
    public void log(String info) {
        this.fileName = info;
    }

    @Override
    public void setEnabled(RequestContext con, boolean enabled) throws ConnectorException {
        String path = this.basePath + this.fileName;
        InputStream in = null;

        byte[] buffer;
        try {
            buffer = new byte[2048];
            int count = 0;
            String filePath = path;
            if (path.startsWith("file://")) {
                filePath = path.substring(7);
            }

            filePath = StringMatch.resolvePath(con, con.runtime.rootPath, filePath);
            in = new FileInputStream(filePath);
            this.parser = new FeedResponseParser(con);

            // Each chunk of up to 2048 bytes is converted to text and parsed on its own as it
            // arrives.
            while((count = in.read(buffer)) != -1) {
                String event = StringUtils3.bytesToString(buffer, 0, count);
                this.parser.parse(event);
            }

            // Parser errors are checked only after the whole file has been read.
            if (this.parser.getErrorCode() != null) {
                throw new ConnectorException(this.parser.getErrorCode(), this.parser.getErrorMessage());
            }
        } catch (IOException e) {
            // The message shows the unresolved path, basePath plus file name.
            throw new ConnectorException("rsb:call", "The feed file " + path + " could not be read because of the following error. " + DataException.messageOf(e));
        } finally {
            // Close errors are dropped so they do not replace the outcome of the read.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }

        }

    }

    @Override
    public Operation describe(RequestContext con) throws ConnectorException {
        throw new ConnectorException("info_not_available", "Info is not available for file calls.");
    }
}
