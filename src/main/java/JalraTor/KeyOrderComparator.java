/*
 * Orders column names by the Integer weights in a map, lowest weight first, and seeds its column
 * list with the map's keys in HashMap iteration order.
 */
package JalraTor;

import java.util.HashMap;

class KeyOrderComparator extends AbstractColumnList {
    
    HashMap priorities = null;

    public KeyOrderComparator(HashMap priorities) {
        super(new String[0]);
        for(Object key : priorities.keySet()) {
            columns.add(((String)key));
        }
        this.priorities = priorities;
    }                       

    public int comparePriority(String o1, String o2) {
        // Both names must be keys of the map; an absent key unboxes null and throws
        // NullPointerException.
        int wtA = ((Integer)priorities.get(o1)).intValue();
        int wtB = ((Integer)priorities.get(o2)).intValue();
        if ( wtA > wtB )
            return 1;
        else if ( wtA < wtB )
            return -1;
        else
            return 0;
    }
    
    protected String keyFor(String query) {
        return null;
    }

    @Override
    protected String getColumnName(Object val) {
        return keyFor(((String)val));
    }

    @Override
    public int compare(Object a, Object b) {
        return comparePriority(((String)a), ((String)b));
    }
}
