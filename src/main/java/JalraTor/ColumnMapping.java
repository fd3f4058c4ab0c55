package JalraTor;

import java.util.HashMap;

/**
 * Maps a column of one table onto the column of another table that a join makes equal to it.
 */
public class ColumnMapping extends HashMap<ColumnRef, ColumnRef> {
}
