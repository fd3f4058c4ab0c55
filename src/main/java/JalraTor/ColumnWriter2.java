/*
 * Passes column descriptors and rows straight to the ColumnRegistry given at construction; each
 * method is a single delegation.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.Vector;

/** Writes column descriptors and rows to a column registry. */
public class ColumnWriter2 {

  ColumnRegistry target;

  public ColumnWriter2(ColumnRegistry target) { this.target = target; }

  /**
   * Columns are added in array order; an empty array adds none.
   */
  public void addColumns(ColumnInfo[] columns)
  {
    int cc = columns.length;
    for(int i = 0; i < cc; i++)
    {
      target.addColumn(columns[i]);
    }
  }

  public void addRecord(ResultRow o) { target.addRow(o); }

  public void flush() { target.removeLastRow(); }

  public void addRows(Vector list)
    throws Exception
  {
    target.addEncodedRow(list);
  }

}
