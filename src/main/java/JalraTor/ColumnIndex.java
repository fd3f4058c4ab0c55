package JalraTor;

import java.util.HashMap;

/**
 * Positions of the columns of a row by lower-cased name, with the names of its key columns.
 */
public class ColumnIndex {
    private final HashMap<String, Integer> positions = new HashMap<String, Integer>();
    private final String[] keyNames;

    /**
     * A null keyNames means the keys are not declared here.
     */
    public ColumnIndex(String[] columnNames, String[] keyNames) {
        for (int i = 0; i < columnNames.length; i++)
            positions.put(columnNames[i].toLowerCase(), Integer.valueOf(i));
        this.keyNames = keyNames;
    }

    /**
     * Returns -1 for a name that is not a column.
     */
    public int indexOf(String columnName) {
        Integer position = positions.get(columnName.toLowerCase());
        return position == null ? -1 : position.intValue();
    }

    public String[] getKeyNames() {
        return keyNames;
    }
}
