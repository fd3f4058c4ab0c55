package JalraTor;

/**
 * Binds a table id of the row events that follow to a table: Name holds the schema and Label the
 * table name. The column types and their metadata tell how the row images are laid out.
 */
public class TableMapEvent extends BinlogEvent {
    public long tableId;
    public String Name;
    public String Label;
    public int[] columnTypes;
    public int[] columnMeta;
}
