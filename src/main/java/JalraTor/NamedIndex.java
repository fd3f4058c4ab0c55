package JalraTor;

/**
 * Stores a name and an index.
 */
final class NamedIndex {
    public final String name;
    public final int index;

    public NamedIndex(String name, int index) {
        this.name = name;
        this.index = index;
    }
}
