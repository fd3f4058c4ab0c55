/*
 * Pairs a parsed query and its columns with writable slots for keys, one row and transformed
 * results.
 */
package cdata.sql;

public final class TransformEventArgs
{
  public final SqlParser Query;
  public final ColumnInfo[] Columns;

  public PrimaryKeyInfo[] PrimaryKeys;
  public TransformRow ResultRow;

  public ColumnInfo[] TransformedColumns;
  public PrimaryKeyInfo[] TransformedPrimaryKeys;
  public TransformRow[] TransformedRows;

  /**
   * Sets only Query and Columns; every other field starts null.
   */
  public TransformEventArgs(SqlParser query, ColumnInfo[] columns)
  {
    this.Query = query;
    this.Columns = columns;
  }
}
