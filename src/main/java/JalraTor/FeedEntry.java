package JalraTor;

import java.util.Vector;

/**
 * One entry of an Atom feed, read through the same paths as the feed itself with the entry
 * element as the root. An entry that was read from markup and has not changed is written back as
 * that markup.
 */
public class FeedEntry extends AtomFeed {
    private String xml;
    private Vector namespaces = new Vector();

    public FeedEntry() {
        this(new XmlElement(null, "", "entry", "", "", new Vector(), new Vector(), 0, 0), null, -1, "");
    }

    /**
     * A detached element is placed among the feed's children at the index; -1 leaves it alone.
     */
    public FeedEntry(XmlElement entry, XmlElement feed, int index, String xml) {
        setFeed(entry);
        this.xml = xml == null ? "" : xml;
        if (feed != null && feed != entry && entry.getParent() == null && index >= 0) {
            feed.insertAt(entry, Math.min(index, feed.getChildCount()));
        }
    }

    /**
     * The namespaces (XmlAttribute2) declared on the entry when it is written as a document of its
     * own; the prefix "xmlns" or "" marks the default namespace.
     */
    public void setNamespaces(Vector namespaces) {
        this.namespaces = namespaces;
    }

    /**
     * Writes the entry as a document of its own.
     */
    public void writeTo(ByteQueue target) {
        if (!dirty && xml.length() > 0) {
            target.append(xml);
            return;
        }
        target.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<entry");
        for (int i = 0; i < namespaces.size(); i++) {
            XmlAttribute2 namespace = (XmlAttribute2) namespaces.get(i);
            String prefix = namespace.getPrefix();
            target.append(prefix.length() == 0 || prefix.equals("xmlns") ? " xmlns" : " xmlns:" + prefix);
            target.append("=\"" + namespace.getUri() + "\"");
        }
        target.append(">");
        super.writeTo(target);
        target.append("\r\n</entry>");
    }
}
