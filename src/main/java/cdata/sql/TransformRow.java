/*
 * Holds one row as an object array; the constructor stores the given array reference.
 */
package cdata.sql;

public final class TransformRow
{
  public Object[] Values;

  public TransformRow(Object[] values)
  {
    this.Values = values;
  }
}
