package JalraTor;

/**
 * Told when no channel of a cluster is left to use.
 */
public interface ClusterListener {
    void onUnavailable();
}
