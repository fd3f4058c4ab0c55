/*
 * Pairs an integer handle with the SqlTable it refers to, both fixed at construction.
 */
package JalraTor;

import cdata.sql.SqlTable;

class TableHandle {
    public final SqlTable table;
    public final int handle;

    TableHandle(int handle, SqlTable table) {
        this.handle = handle;
        this.table = table;
    }
}
