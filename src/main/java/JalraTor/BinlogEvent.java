package JalraTor;

/**
 * One event of a MySQL binlog file, as its common header describes it: the type code, the time
 * in seconds since 1970, the server it came from, its size and the position of the event after
 * it.
 */
public class BinlogEvent {
    public int eventType;
    public long timestamp;
    public long serverId;
    public int eventSize;
    public long logPos;
    public int flags;
}
