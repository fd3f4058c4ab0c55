/*
 * Keeps an ordered, growable list of SqlChangeBuilder rows. addRow creates, appends and returns a
 * new empty row, and getRow reads one back by its zero-based position.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

class ResultRows {

    private List<SqlChangeBuilder> rows = new ArrayList();

    /**
     * Starts null, and no method here changes it.
     */
    public SqlChangeBuilder currentRow = null;

    ResultRows() {
    }

    public int getRowCount() {
        return this.rows.size();
    }

    public SqlChangeBuilder getRow(int rowId) {
        // A rowId outside 0 to getRowCount() - 1 makes the underlying ArrayList throw
        // IndexOutOfBoundsException.
        return this.rows.get(rowId);
    }

    public SqlChangeBuilder addRow() {
        SqlChangeBuilder row = new SqlChangeBuilder();
        this.rows.add(row);
        return row;
    }
}
