package JalraTor;

/**
 * Reads the value given to a command-line option: a value wrapped in double quotes loses them.
 */
final class ArgumentDecoder {
    private ArgumentDecoder() {
    }

    static String decode(String argument) {
        if (argument.length() >= 2 && argument.startsWith("\"") && argument.endsWith("\"")) {
            return argument.substring(1, argument.length() - 1);
        }
        return argument;
    }
}
