/*
 * Lists the four set operators that can join two query results.
 */
package cdata.sql;

public enum UnionType
{
  UNION,
  UNION_ALL,
  EXCEPT,
  INTERSECT;
}
