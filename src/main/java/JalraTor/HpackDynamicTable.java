/*
 * Keeps an HPACK-style header table in one Vector. Index 0 holds a blank placeholder, indexes 1 to
 * 61 hold the predefined static headers, and added headers start at index 62, newest first. add
 * inserts at the front of that dynamic part and grows dynamicSize. evict trims from the back,
 * where the oldest entry sits. reset restores only the static part. Lookups scan from index 1, so
 * static entries are matched before dynamic ones.
 */
package JalraTor;

import java.util.Vector;

class HpackDynamicTable {
    /**
     * Raw Vector of HeaderField objects; positions in it are the indexes callers use, so each
     * insert or removal shifts the later dynamic indexes.
     */
    private Vector entries;
    /**
     * Sum over the dynamic entries of name length plus value length plus 32, counted in Java
     * chars; static entries add nothing to it.
     */
    private int dynamicSize;

    HpackDynamicTable() {
        entries = new Vector();
        dynamicSize = 0;
        reset();
    }

    public void reset() {
        dynamicSize = 0;
        entries.clear();
        // Placeholder so the first static header sits at index 1; both lookups skip it by starting
        // their scan at 1.
        entries.add(new HeaderField("", ""));
        entries.add(new HeaderField(":authority", ""));
        entries.add(new HeaderField(":method", "GET"));
        entries.add(new HeaderField(":method", "POST"));
        entries.add(new HeaderField(":path", "/"));
        entries.add(new HeaderField(":path", "/index.html"));
        entries.add(new HeaderField(":scheme", "http"));
        entries.add(new HeaderField(":scheme", "https"));
        entries.add(new HeaderField(":status", "200"));
        entries.add(new HeaderField(":status", "204"));
        entries.add(new HeaderField(":status", "206"));
        entries.add(new HeaderField(":status", "304"));
        entries.add(new HeaderField(":status", "400"));
        entries.add(new HeaderField(":status", "404"));
        entries.add(new HeaderField(":status", "500"));
        entries.add(new HeaderField("accept-charset", ""));
        entries.add(new HeaderField("accept-encoding", "gzip, deflate"));
        entries.add(new HeaderField("accept-language", ""));
        entries.add(new HeaderField("accept-ranges", ""));
        entries.add(new HeaderField("accept", ""));
        entries.add(new HeaderField("access-control-allow-origin", ""));
        entries.add(new HeaderField("age", ""));
        entries.add(new HeaderField("allow", ""));
        entries.add(new HeaderField("authorization", ""));
        entries.add(new HeaderField("cache-control", ""));
        entries.add(new HeaderField("content-disposition", ""));
        entries.add(new HeaderField("content-encoding", ""));
        entries.add(new HeaderField("content-language", ""));
        entries.add(new HeaderField("content-length", ""));
        entries.add(new HeaderField("content-location", ""));
        entries.add(new HeaderField("content-range", ""));
        entries.add(new HeaderField("content-type", ""));
        entries.add(new HeaderField("cookie", ""));
        entries.add(new HeaderField("date", ""));
        entries.add(new HeaderField("etag", ""));
        entries.add(new HeaderField("expect", ""));
        entries.add(new HeaderField("expires", ""));
        entries.add(new HeaderField("from", ""));
        entries.add(new HeaderField("host", ""));
        entries.add(new HeaderField("if-match", ""));
        entries.add(new HeaderField("if-modified-since", ""));
        entries.add(new HeaderField("if-none-match", ""));
        entries.add(new HeaderField("if-range", ""));
        entries.add(new HeaderField("if-unmodified-since", ""));
        entries.add(new HeaderField("last-modified", ""));
        entries.add(new HeaderField("link", ""));
        entries.add(new HeaderField("location", ""));
        entries.add(new HeaderField("max-forwards", ""));
        entries.add(new HeaderField("proxy-authenticate", ""));
        entries.add(new HeaderField("proxy-authorization", ""));
        entries.add(new HeaderField("range", ""));
        entries.add(new HeaderField("referer", ""));
        entries.add(new HeaderField("refresh", ""));
        entries.add(new HeaderField("retry-after", ""));
        entries.add(new HeaderField("server", ""));
        entries.add(new HeaderField("set-cookie", ""));
        entries.add(new HeaderField("strict-transport-security", ""));
        entries.add(new HeaderField("transfer-encoding", ""));
        entries.add(new HeaderField("user-agent", ""));
        entries.add(new HeaderField("vary", ""));
        entries.add(new HeaderField("via", ""));
        entries.add(new HeaderField("www-authenticate", ""));
    }

    public HeaderField getEntry(int index) {
        return (HeaderField) (entries.get(index));
    }

    public void evict(int desiredSize) {
        // Removes the last element, which is the oldest dynamic entry because add always inserts
        // at the front of the dynamic part. Example: adding ("ab","c") and then ("de","fg") gives
        // 35+36=71; evict(40) drops ("ab","c") and leaves 36.
        while (dynamicSize > desiredSize) {
            int index = entries.size() - 1;
            HeaderField headerField = (HeaderField) entries.get(index);
            entries.remove(headerField);
            //add 32 for entry overhead.
            dynamicSize -= headerField.getName().length() + headerField.getValue().length() + 32;
        }
    }

    /**
     * add never evicts, so any size limit has to be enforced by calling evict afterwards.
     */
    public void add(String name, String value) {
        HeaderField newHeaderField = new HeaderField(name, value);
        // dynamic entries start right after the static entries
        entries.add(61 + 1, newHeaderField);
        //add 32 for entry overhead.
        dynamicSize += name.length() + value.length() + 32;
    }

    /**
     * Returns the lowest index whose name and value both match by case-sensitive equals, or -1
     * when none does.
     */
    public int indexOf(HeaderField header) {
        int index = -1;
        for (int i = 1; i < entries.size(); i++) {
            if (((HeaderField)entries.get(i)).getName().equals(header.getName()) &&
                    ((HeaderField)entries.get(i)).getValue().equals(header.getValue())) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Compares names only, so for ":method" it returns 2, the GET entry, ahead of any dynamic
     * entry with that name.
     */
    public int nameIndexOf(String name) {
        int index = -1;
        for (int i = 1; i < entries.size(); i++) {
            if (((HeaderField)entries.get(i)).getName().equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }
}
