/*
 * Replays a saved feed into a request context. log stores the path; setEnabled joins it to
 * baseUrl, finds the rows in ctx.savedFeeds or loads them from a disk store, and writes them into
 * ctx's items.
 */
package JalraTor;

import java.util.Vector;

public class CachedFeedHandler implements Handler {
    /**
     * Set by log, and setEnabled appends it to baseUrl, so log must run first or the URL is
     * baseUrl alone.
     */
    private String path = "";
    private String baseUrl = "";
    private String url;

    public CachedFeedHandler(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void log(String path) {
        this.path = path;
    }

    @Override
    public void setEnabled(RequestContext ctx, boolean isParameter) throws ConnectorException {
        this.url = this.baseUrl + this.path;
        String value = null;
        String key = null;
        String feedName = "";
        Vector feed = null;
        // The memory prefix is checked first, so a URL that contains it never reaches the disk
        // branch.
        if(this.url.indexOf("rsbcache://local/mem/") != -1) {
            feed = (Vector)ctx.savedFeeds.get(this.url);
        } else {
            if(this.url.indexOf("rsbcache://local/disk/") == -1) {
                throw new ConnectorException("rsb:saved_feed", "The URL specified \'" + this.url + "\', is not a valid FeedHub saved feed URL.");
            }

            feedName = this.url.substring("rsbcache://local/disk/".length());
            SavedFeedStore saver = new SavedFeedStore((String)ctx.pathStack.peek(), StringUtils3.encodeName(feedName));
            saver.feedName = StringUtils3.encodeName(feedName);
            saver.mode = SavedFeedStore.MODE_READ;
            saver.location = SavedFeedStore.LOCATION_DISK;
            saver.attach(ctx);
            feed = saver.load();
        }

        if(feed != null) {
            if(feed.size() > 0) {
                RowKey key1 = ctx.getCurrentItem();
                RowKey newKey = ctx.createItem();
                key1.copyAttributes((RowKey)feed.get(0), true);

                // One item from createItem is reused for every later row and is cleared with
                // removeAttribute("*") before each copy.
                for(int i = 1; i < feed.size(); ++i) {
                    RowKey row = (RowKey)feed.get(i);
                    newKey.removeAttribute("*");
                    newKey.copyAttributes(row, true);
                    ctx.pushItem(newKey);
                }
            }

        } else {
            throw new ConnectorException("rsb:saved_feed", "The feed \'" + this.url + "\' is not one of the saved feeds.");
        }
    }

    @Override
    public Operation describe(RequestContext ctx) throws ConnectorException {
        throw new ConnectorException("info_not_available", "Info is not available for cached calls.");
    }
}
