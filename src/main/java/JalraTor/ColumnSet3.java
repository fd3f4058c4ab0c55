package JalraTor;

import java.util.Vector;

/**
 * Resolves the column names of one set from its own names, exclusions and a related ordering set;
 * the result is computed once and cached.
 */
class ColumnSet3 extends ElementBase {

    private CodeList m_select = null;
    private int m_colIndex = 0;
    private int m_orderByIndex = 0;
    private boolean m_distinct = false;
    private Vector m_names = new Vector();
    private Vector m_excludes = new Vector();
    private Vector m_extras = new Vector();
    private Vector m_matchItems = new Vector();
    private Vector m_result = null;

    public int getColumnIndex() {
        return m_colIndex;
    }

    public void setSourceNode(CodeList select) {
        m_select = select;
    }

    public void setColumnIndex(int value) {
        m_colIndex = value;
    }

    public void setSortIndex(int value) {
        m_orderByIndex = value;
    }

    public void setDistinct(boolean value) {
        m_distinct = value;
    }

    public void addName(String name, boolean exclude) {
        if (exclude) {
            m_excludes.add(name);
        } else {
            m_names.add(name);
        }
    }

    public void addExtraName(String name) {
        m_extras.add(name);
    }

    public void addMatchItem(MatchItem matchItem) {
        m_matchItems.add(matchItem);
    }

    /**
     * m_result is built on first call and reused, so names added afterwards are not reflected.
     */
    public Vector getResolvedNames() {
        if (m_result == null) {
            m_result = new Vector();

            if (m_distinct && m_select != null) {
                // In distinct mode every name of the source group is added to the extras list, so
                // they are later removed from the result.
                appendNames(m_extras, m_select.getValues(), false);
            }

            if (m_orderByIndex > 0 && m_select != null) {
                // Resolves the referenced set recursively; a set that refers back to itself
                // through this index would recurse without end.
                ColumnSet3 orderBy = m_select.getColumnSet(m_orderByIndex);
                if (orderBy != null) {
                    appendNames(m_result, orderBy.getResolvedNames(), false);
                }
            }

            if (!m_distinct) {
                appendNames(m_result, m_names, true);
            }
            appendNames(m_result, m_excludes, true);

            // Drop the extra names from the result.
            removeNames(m_result, m_extras);
        }
        return m_result;
    }

    /**
     * Mode 0 items match on scheme and start; other modes match on part and ignore start. Length
     * and depth must match in both.
     */
    public boolean hasMatch(String schemeLower, String partLower, int start, int length, int depth) {
        if (m_matchItems.size() == 0) {
            return false;
        }

        for (int i = 0; i < m_matchItems.size(); i++) {
            MatchItem matchItem = (MatchItem) m_matchItems.get(i);

            if (matchItem.matchMode == 0) {
                if (matchItem.scheme.equals(schemeLower) && matchItem.start == start && matchItem.length == length && matchItem.depth == depth) {
                    return true;
                }
            } else if (matchItem.part.equals(partLower) && matchItem.length == length && matchItem.depth == depth) {
                return true;
            }
        }

        return false;
    }

    private void appendNames(Vector resultNames, Vector names, boolean expandPermutations) {
        Vector value = names;

        if (expandPermutations) {
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.get(i);
                // Names with a scheme prefix are expanded to all permutations; others are added as
                // written.
                if (PatternPermutations.hasSchemePrefix(name)) {
                    PatternPermutations.enumeratePermutations(name, resultNames);
                } else {
                    resultNames.add(name);
                }
            }
        } else {
            for (int i = 0; i < names.size(); i++) {
                resultNames.add((String) names.get(i));
            }
        }
    }

    private void removeNames(Vector source, Vector exclusion) {
        for (int i = 0; i < exclusion.size(); i++) {
            String excludeName = (String) exclusion.get(i);
            for (int j = 0; j < source.size(); j++) {
                if (excludeName.equals(source.get(j))) {
                    source.removeElementAt(j);
                    break;
                }
            }
        }
    }
}
