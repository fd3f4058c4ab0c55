package JalraTor;

/**
 * An attribute name taken apart: "prefix:name#index". The name and prefix may hold wildcards,
 * and a meta name asks for the number of values rather than a value.
 */
public class MatchOptions {
    /** The namespace prefix, or null when the name has none. */
    public String prefix;
    /** The local name, without prefix or index. */
    public String name;
    /** The name as attributes are stored under it, with its prefix but without the index. */
    public String baseName;
    /** Whether the name carries an index part ("#n", or "#" alone). */
    public boolean indexed;
    /** The 1-based index given, or -1 when the index part names no number. */
    public int index = -1;
    /** Whether the name asks for the count of values, which makes name a wildcard pattern. */
    public boolean meta;
    /** Whether matching names are left out of the result. */
    public boolean excludeAttributes;
}
