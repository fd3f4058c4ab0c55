/*
 * Named table whose GrammarNode columns are appended by addColumn in order and returned through
 * getColumns as the live Vector.
 */
package JalraTor;

import java.util.Vector;

class TableDefinition extends ElementBase {
    private String name;
    private Vector columns = new Vector();

    public TableDefinition(String tableName) {
        super();
        name = tableName;
    }

    public String getName() {
        return name;
    }

    public Vector getColumns() {
        return columns;
    }

    public void addColumn(GrammarNode c) {
        columns.add(c);
    }
}
