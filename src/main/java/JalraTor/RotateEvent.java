package JalraTor;

/**
 * Names the binlog file that follows the current one, and the position to start reading it at.
 */
public class RotateEvent extends BinlogEvent {
    public long position;
    public String label;
}
