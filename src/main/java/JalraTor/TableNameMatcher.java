/*
 * Treats two tables as matching when either table's name equals the other's alias, ignoring case;
 * a null on either side counts as a match.
 */
package JalraTor;

import cdata.sql.SqlTable;

final class TableNameMatcher implements TableMatcher {
    @Override
    public boolean matches(final SqlTable t, final SqlTable searchTable) {
        if (t == null || searchTable == null) {
            return true;
        }
        final boolean au = StringUtils3.equalsIgnoreCase(t.getName(), searchTable.getAlias());
        final boolean pu = StringUtils3.equalsIgnoreCase(searchTable.getName(), t.getAlias());
        return au || pu;
    }
}
