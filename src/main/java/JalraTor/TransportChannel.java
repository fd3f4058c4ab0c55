package JalraTor;

/**
 * The connection to one server of a cluster, made by ClusterManager.createChannel and opened and
 * closed through the ClusterChannel that wraps it.
 */
public interface TransportChannel {
    void open() throws Exception;

    void close() throws Exception;
}
