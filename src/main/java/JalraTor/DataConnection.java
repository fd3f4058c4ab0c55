package JalraTor;

/**
 * A connection that a cluster closes once none of its channels is usable.
 */
public interface DataConnection {
    void disconnect() throws Exception;
}
