package JalraTor;

import java.util.Vector;

/**
 * A header table that is optionally preloaded with a static table of common headers.
 */
class HeaderTable {

    /**
     * A list of entries in the Header Table.
     */
    private Vector entries = new Vector();

    /**
     * Ignore the Static Table and start with an empty table.
     */
    private boolean skipStaticTable;

    /**
     * A maximum size of the Header Table in bytes.
     */
    public long maxTableSize = 0;

    /**
     * An amount of insert operations into the table.
     */
    private long insertCount = 0;

    /**
     * A capacity of the Header Table in bytes.
     */
    private long capacity = 0L;

    /**
     * A current size of the Header Table in bytes.
     */
    public long tableSize = 0L;

    /**
     * A reserved size of the Header Table in bytes.
     */
    public long reservedSize = 0L;

    /**
     * Constructs a header table.
     *
     * @param skipStaticTable ignore the Static Table and start with an empty table.
     */
    public HeaderTable(boolean skipStaticTable) {
        // The flag is stored before loading, so a table built with true starts with no entries at
        // all and indexes begin at 0 for the first added entry.
        this.skipStaticTable = skipStaticTable;
        if (!this.skipStaticTable) {
            // Static entries occupy the lowest indexes, so dynamically added entries always follow
            // them; their bytes are never counted in tableSize.
            loadStaticTable();
        }
    }

    /**
     * Gets the table capacity.
     *
     * @return The capacity of this table in bytes.
     * @see HeaderTable#capacity
     */
    public long getCapacity() {
        return capacity;
    }

    /**
     * Sets the table capacity.
     *
     * @param newCapacity The new capacity of the table.
     */
    public void setCapacity(long newCapacity) {
        // No check against maxTableSize or tableSize is made here; a capacity below the current
        // size is stored as given.
        this.capacity = newCapacity;
    }

    /**
     * Gets an amount of insert operations into this table.
     *
     * @return The insert count.
     */
    public long getInsertCount() {
        return this.insertCount;
    }

    /**
     * Finds an index of an entry that contains both name and value.
     *
     * @param name The name of the header to find.
     * @param value The value of the header to find.
     * @return A 0-based index of the entry or -1 if not found.
     */
    public int indexOfPair(String name, String value) {
        // Scans from index 0, so when a pair appears more than once the lowest index wins, which
        // puts static entries ahead of added ones.
        for (int i = 0; i < entries.size(); i++) {
        	HeaderField hf=(HeaderField)entries.get(i);
            // Names compare case-insensitively but values compare exactly, so "GET" and "get"
            // under :method are different pairs.
            if (ByteUtil.equalsIgnoreCase(hf.getName(), name) && hf.getValue().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds an index of an entry that contains the name.
     *
     * @param name The name of the header to find.
     * @return A 0-based index of the entry or -1 if not found.
     */
    public int indexOfName(String name) {
        for (int i = 0; i < entries.size(); i++) {
            // Returns the first entry with that name, e.g. the first of the :method entries,
            // regardless of its value.
            if (ByteUtil.equalsIgnoreCase(((HeaderField)entries.get(i)).getName(), name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets an entry from this table.
     *
     * @param index The index of the entry.
     * @return The entry.
     */
    public HeaderField getEntry(int index) {
        // Throws ArrayIndexOutOfBoundsException for a negative index or one at or past the entry
        // count; -1 from the lookups must be checked first.
        return (HeaderField)entries.get(index);
    }

    /**
     * Always reports no match.
     *
     * @param name The name of the header to check.
     * @param value The value of the header to check.
     * @return false.
     */
    public boolean matches(String name, String value) {
    	// Constant false regardless of arguments, so callers relying on it never take a match
    	// path.
    	return false;
    }

    /**
     * Adds a new entry to this Header Table.
     *
     * @param name The name of the header to add.
     * @param value The value of the header to add.
     * @return The index of the newly added entry.
     */
    public int addEntry(String name, String value) {
        entries.add(new HeaderField(name, value));
        // Each entry costs name length plus value length plus 32, e.g. "age" with "0" adds 3 + 1 +
        // 32 = 36. No eviction happens, so tableSize only grows.
        tableSize += name.length() + value.length() + 32;
        insertCount++;
        // Duplicates are appended rather than merged, so the returned index is always the new last
        // position.
        return entries.size() - 1;
    }

    /**
     * Loads Static Table entries into this Header Table.
     */
    private void loadStaticTable() {
        // Replaces any previous list, so the static entries always begin at index 0.
        entries = new Vector();

        // The order of these entries fixes their indexes; inserting, removing or reordering one
        // shifts every later index and every added entry.
        entries.add(new HeaderField(":authority",""));
        entries.add(new HeaderField(":path","/"));
        entries.add(new HeaderField("age","0"));
        entries.add(new HeaderField("content-disposition",""));
        entries.add(new HeaderField("content-length","0"));
        entries.add(new HeaderField("cookie",""));
        entries.add(new HeaderField("date",""));
        entries.add(new HeaderField("etag",""));
        entries.add(new HeaderField("if-modified-since",""));
        entries.add(new HeaderField("if-none-match",""));
        entries.add(new HeaderField("last-modified",""));
        entries.add(new HeaderField("link",""));
        entries.add(new HeaderField("location",""));
        entries.add(new HeaderField("referer",""));
        entries.add(new HeaderField("set-cookie",""));
        entries.add(new HeaderField(":method","CONNECT"));
        entries.add(new HeaderField(":method","DELETE"));
        entries.add(new HeaderField(":method","GET"));
        entries.add(new HeaderField(":method","HEAD"));
        entries.add(new HeaderField(":method","OPTIONS"));
        entries.add(new HeaderField(":method","POST"));
        entries.add(new HeaderField(":method","PUT"));
        entries.add(new HeaderField(":scheme","http"));
        entries.add(new HeaderField(":scheme","https"));
        entries.add(new HeaderField(":status","103"));
        entries.add(new HeaderField(":status","200"));
        entries.add(new HeaderField(":status","304"));
        entries.add(new HeaderField(":status","404"));
        entries.add(new HeaderField(":status","503"));
        entries.add(new HeaderField("accept","*/*"));
        entries.add(new HeaderField("accept","application/dns-message"));
        entries.add(new HeaderField("accept-encoding","gzip, deflate, br"));
        entries.add(new HeaderField("accept-ranges","bytes"));
        entries.add(new HeaderField("access-control-allow-headers","cache-control"));
        entries.add(new HeaderField("access-control-allow-headers","content-type"));
        entries.add(new HeaderField("access-control-allow-origin","*"));
        entries.add(new HeaderField("cache-control","max-age=0"));
        entries.add(new HeaderField("cache-control","max-age=2592000"));
        entries.add(new HeaderField("cache-control","max-age=604800"));
        entries.add(new HeaderField("cache-control","no-cache"));
        entries.add(new HeaderField("cache-control","no-store"));
        entries.add(new HeaderField("cache-control","public, max-age=31536000"));
        entries.add(new HeaderField("content-encoding","br"));
        entries.add(new HeaderField("content-encoding","gzip"));
        entries.add(new HeaderField("content-type","application/dns-message"));
        entries.add(new HeaderField("content-type","application/javascript"));
        entries.add(new HeaderField("content-type","application/json"));
        entries.add(new HeaderField("content-type","application/x-www-form-urlencoded"));
        entries.add(new HeaderField("content-type","image/gif"));
        entries.add(new HeaderField("content-type","image/jpeg"));
        entries.add(new HeaderField("content-type","image/png"));
        entries.add(new HeaderField("content-type","text/css"));
        entries.add(new HeaderField("content-type","text/html;charset=utf-8"));
        entries.add(new HeaderField("content-type","text/plain"));
        entries.add(new HeaderField("content-type","text/plain;charset=utf-8"));
        entries.add(new HeaderField("range","bytes=0-"));
        entries.add(new HeaderField("strict-transport-security","max-age=31536000"));
        entries.add(new HeaderField("strict-transport-security","max-age=31536000;includesubdomains"));
        entries.add(new HeaderField("strict-transport-security","max-age=31536000;includesubdomains;preload"));
        entries.add(new HeaderField("vary","accept-encoding"));
        entries.add(new HeaderField("vary","origin"));
        entries.add(new HeaderField("x-content-type-options","nosniff"));
        entries.add(new HeaderField("x-xss-protection","1; mode-block"));
        entries.add(new HeaderField(":status","100"));
        entries.add(new HeaderField(":status","204"));
        entries.add(new HeaderField(":status","206"));
        entries.add(new HeaderField(":status","302"));
        entries.add(new HeaderField(":status","400"));
        entries.add(new HeaderField(":status","403"));
        entries.add(new HeaderField(":status","421"));
        entries.add(new HeaderField(":status","425"));
        entries.add(new HeaderField(":status","500"));
        entries.add(new HeaderField("accept-language",""));
        entries.add(new HeaderField("access-control-allow-credentials","FALSE"));
        entries.add(new HeaderField("access-control-allow-credentials","TRUE"));
        entries.add(new HeaderField("access-control-allow-headers","*"));
        entries.add(new HeaderField("access-control-allow-methods","get"));
        entries.add(new HeaderField("access-control-allow-methods","get, post, options"));
        entries.add(new HeaderField("access-control-allow-methods","options"));
        entries.add(new HeaderField("access-control-expose-headers","content-length"));
        entries.add(new HeaderField("access-control-request-headers","content-type"));
        entries.add(new HeaderField("access-control-request-method","get"));
        entries.add(new HeaderField("access-control-request-method","post"));
        entries.add(new HeaderField("alt-svc","clear"));
        entries.add(new HeaderField("authorization",""));
        entries.add(new HeaderField("content-security-policy","script-src 'none';object-src 'none';base-uri 'none'"));
        entries.add(new HeaderField("early-data","1"));
        entries.add(new HeaderField("expect-ct",""));
        entries.add(new HeaderField("forwarded",""));
        entries.add(new HeaderField("if-range",""));
        entries.add(new HeaderField("origin",""));
        entries.add(new HeaderField("purpose","prefetch"));
        entries.add(new HeaderField("server",""));
        entries.add(new HeaderField("timing-allow-origin","*"));
        entries.add(new HeaderField("upgrade-insecure-requests","1"));
        entries.add(new HeaderField("user-agent",""));
        entries.add(new HeaderField("x-forwarded-for",""));
        entries.add(new HeaderField("x-frame-options","deny"));
        entries.add(new HeaderField("x-frame-options","sameorigin"));

    }
}
