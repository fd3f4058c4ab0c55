package JalraTor;

import java.util.Vector;

/**
 * The code values of one element, with the qualified sets that narrow them for a given schema,
 * segment and position.
 */
class CodeList {

    private Vector m_values = new Vector();
    private Vector m_qualifiedLists = new Vector();

    public void addValue(String value) {
        m_values.add(value);
    }

    /**
     * The set is linked back to this list, so it can resolve names against the other sets.
     */
    public void addQualifiedList(ColumnSet3 list) {
        list.setSourceNode(this);
        m_qualifiedLists.add(list);
    }

    public Vector getValues() {
        return m_values;
    }

    public Vector getQualifiedLists() {
        return m_qualifiedLists;
    }

    public ColumnSet3 getColumnSet(int index) {
        for (int i = 0; i < m_qualifiedLists.size(); i++) {
            ColumnSet3 list = (ColumnSet3) m_qualifiedLists.get(i);
            if (list.getColumnIndex() == index) {
                return list;
            }
        }
        return null;
    }
}
