/*
 * Predicate that decides whether two SqlTable instances count as matching.
 */
package JalraTor;

import cdata.sql.SqlTable;

interface TableMatcher
{
  boolean matches(SqlTable a, SqlTable b);
}
