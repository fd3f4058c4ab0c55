package JalraTor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a feed that arrives in pieces, as RssWriter and AtomFeedWriter2 write it: each complete
 * item or entry becomes an item of the context, its child elements its attributes, and the
 * rsb:ecode and rsb:emessage elements that a failed script appends give the error.
 */
public class FeedResponseParser {
    private static final Pattern ITEM = Pattern.compile("<(item|entry)(\\s[^>]*)?>(.*?)</\\1\\s*>", Pattern.DOTALL);
    private static final Pattern CHILD = Pattern.compile("<([\\w.:-]+)(\\s[^>]*)?>(.*?)</\\1\\s*>", Pattern.DOTALL);
    private static final Pattern ERROR_CODE = Pattern.compile("<rsb:ecode>(.*?)</rsb:ecode>", Pattern.DOTALL);
    private static final Pattern ERROR_MESSAGE = Pattern.compile("<rsb:emessage>(.*?)</rsb:emessage>", Pattern.DOTALL);

    private RequestContext context;
    private StringBuilder pending = new StringBuilder();
    private String errorCode;
    private String errorMessage;

    public FeedResponseParser(RequestContext context) {
        this.context = context;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void parse(byte[] data) throws ConnectorException {
        parse(StringUtils3.bytesToString(data));
    }

    /**
     * Pushes every item completed by this piece; text after the last complete item waits for the
     * next piece.
     */
    public void parse(String data) throws ConnectorException {
        this.pending.append(data);
        Matcher item = ITEM.matcher(this.pending);
        int consumed = 0;
        while (item.find()) {
            RowKey row = this.context.createItem();
            Matcher child = CHILD.matcher(item.group(3));
            while (child.find()) {
                row.appendAttribute(child.group(1), StringUtils3.unescapeXml(child.group(3)));
            }
            this.context.pushItem(row);
            consumed = item.end();
        }
        this.pending.delete(0, consumed);

        Matcher code = ERROR_CODE.matcher(this.pending);
        Matcher message = ERROR_MESSAGE.matcher(this.pending);
        if (code.find()) {
            this.errorCode = StringUtils3.unescapeXml(code.group(1));
            this.errorMessage = message.find() ? StringUtils3.unescapeXml(message.group(1)) : "";
        }
    }
}
