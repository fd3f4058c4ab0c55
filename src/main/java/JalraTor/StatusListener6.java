package JalraTor;

/**
 * Receives status notifications made of a code and a description.
 */
public interface StatusListener6 {
    /**
     * Called with a status code and a text describing it.
     */
    void onStatus(int code, String description);
}
