package JalraTor;

import java.util.ArrayList;

/**
 * The row images of one write, update or delete event. rows holds the written or deleted rows,
 * or for an update the rows before the change; updatedRows holds the rows after an update. Each
 * row has one slot a column of the table, null where the column is null or not logged. They are
 * filled when the event is accepted.
 */
public class RowsEvent extends BinlogEvent {
    public long tableId;
    public ArrayList<Object[]> rows;
    public ArrayList<Object[]> updatedRows;
}
