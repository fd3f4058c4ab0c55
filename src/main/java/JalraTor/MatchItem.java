package JalraTor;

/**
 * Where a qualified code set applies: in mode 0 by schema name and segment position, otherwise by
 * segment name; element and component positions always.
 */
class MatchItem {

    public int matchMode;
    public String scheme;
    public String part;
    public int start;
    public int length;
    public int depth;

    public MatchItem(int matchMode, String scheme, String part, int start, int length, int depth) {
        this.matchMode = matchMode;
        this.scheme = scheme;
        this.part = part;
        this.start = start;
        this.length = length;
        this.depth = depth;
    }
}
