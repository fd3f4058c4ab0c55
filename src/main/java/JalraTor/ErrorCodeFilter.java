/*
 * Compares two codes by their position in a fixed list. An unlisted ignoreCode gives false, and
 * equal codes give false because the otherCode check runs first.
 */
package JalraTor;

final class ErrorCodeFilter {
    private static final int[] codes = new int[]{
        91, 92, 8, 6, 3, 2, 5003, -5, 5002, 4, 5001,
        5, 5000, -6, 16, 12, 93, 2004, -4, -3, -2, 66647
    };

    // true when ignoreCode appears in the list before otherCode
    public static boolean matchesFilter(int otherCode, int ignoreCode) {
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            if (code == otherCode) return false;
            if (code == ignoreCode) return true;
        }

        return false;
    }
}
