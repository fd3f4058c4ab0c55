/*
 * Decides whether two SQL columns match, by a rule each implementer defines.
 */
package JalraTor;

import cdata.sql.SqlColumn;

interface ColumnComparator {
   boolean matches(SqlColumn left, SqlColumn right);
}
