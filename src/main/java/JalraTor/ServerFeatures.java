/*
 * Answers whether a numbered feature is available; two of the features depend on whether the
 * current context reports a desktop server.
 */
package JalraTor;

/**
 * Feature toggles based on server type.
 */
public class ServerFeatures {
    static final int CODE_9 = 9;
    static final int CODE_10 = 10;
    static final int CODE_4 = 4;
    public static final int CODE_12 = 12;
    static final int CODE_2 = 2;
    static final int CODE_3 = 3;
    static final int CODE_8 = 8;
    static final int CODE_1 = 1;
    static final int CODE_5 = 5;
    static final int CODE_7 = 7;
    static final int CODE_11 = 11;

    /**
     * Checks if the server is a desktop version.
     */
    static boolean isDesktopServer() {
        // With no current context the server counts as non-desktop; otherwise the prefix of the
        // SERVER_SOFTWARE variable decides.
        LogSession result = CurrentContext.getContext();
        if (result != null && result.getVariables().getString("SERVER_SOFTWARE").startsWith("RSSBus Desktop Server")) {
            return true;
        }

        return false;
    }

    /**
     * Checks if a feature is supported based on server type.
     */
    static boolean supportsFeature(int featureCode) {
        // Codes 2, 3, 4, 5, 7, 8, 10 and 12 are always on. Code 9 is on only for a desktop server
        // and code 1 only for a non-desktop one. Code 11 and every unlisted code fall through to
        // false.
        boolean result = false;
        switch (featureCode) {
            case CODE_9:
                result = isDesktopServer() ? true : false;
                break;
            case CODE_10:
                result = true;
                break;
            case CODE_4:
                result = true;
                break;
            case CODE_12:
                result = true;
                break;
            case CODE_2:
                result = true;
                break;
            case CODE_3:
                result = true;
                break;
            case CODE_8:
                result = true;
                break;
            case CODE_1:
                result = isDesktopServer() ? false : true;
                break;
            case CODE_5:
                result = true;
                break;
            case CODE_7:
                result = true;
                break;
        }

        return result;
    }
}
