package JalraTor;

/**
 * Turns an option as typed on a command line ("--name" or "-n") into the bare name that options
 * are registered under.
 */
final class StringNormalizer {
    private StringNormalizer() {
    }

    static String normalize(String name) {
        if (name.startsWith("--")) {
            return name.substring(2);
        }
        if (name.startsWith("-")) {
            return name.substring(1);
        }
        return name;
    }
}
