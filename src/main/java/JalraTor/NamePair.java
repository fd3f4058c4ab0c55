package JalraTor;

/**
 * Immutable pair of a name and a value, both set once in the constructor.
 */
class NamePair {

    public NamePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String name;
    public final String value;
}
