package JalraTor;

import java.util.Vector;

/**
 * The entries (FeedEntry) of a feed element, in the order they stand in it.
 */
public class FeedEntryList extends Vector {
    private XmlElement feed;

    public FeedEntryList(XmlElement feed) {
        this.feed = feed;
    }

    /**
     * An entry whose element is not yet in the feed is also appended to the feed element.
     */
    public void addEntry(FeedEntry entry) {
        XmlElement element = entry.getFeed();
        if (feed != null && element != feed && element.getParent() != feed) {
            feed.appendChild(element);
        }
        add(entry);
    }
}
