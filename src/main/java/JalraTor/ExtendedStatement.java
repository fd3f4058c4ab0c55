package JalraTor;

/**
 * Receives the progress and item events that a record buffer passes on to its statement.
 */
public interface ExtendedStatement extends ResultListener2 {
    void notifyProgress(int id, int start, boolean[] counts);

    void notifyItem(int version, String path, String moved, long length, String error, String metadata, String label);
}
