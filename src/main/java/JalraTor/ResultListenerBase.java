package JalraTor;

/**
 * Receives a session's channel events, challenges, identities, progress and options.
 */
public interface ResultListenerBase {
    void onChallenge(String tag, String name, String type, String[] fields, boolean readOnly);
    void onProgress(String name);
    void onChannelEvent(int index, String name, String type);
    void onIdentity(byte[] data, String type, String name, String path, String size, String continuation, boolean[] flags);
    void onOptions(String[] names);
}
