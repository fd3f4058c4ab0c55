package JalraTor;

/**
 * The connection filter a host program hands the server: it sees the flags of each connection
 * before the listener does, and is closed when the server starts again.
 */
public interface ConnectionLog {

  void onConnectionFlags(String id, int flag, boolean[] params);

  void close() throws Exception;
}
