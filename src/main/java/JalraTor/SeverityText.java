package JalraTor;

/**
 * The ebMS names of an error's severity: 0 is a warning, any other value a failure.
 */
final class SeverityText {
    private SeverityText() {
    }

    public static String of(int severity) {
        return severity == 0 ? "warning" : "failure";
    }
}
