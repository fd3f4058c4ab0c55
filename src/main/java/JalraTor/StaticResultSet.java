/*
 * Serves fixed lists as a forward-only result set. next moves a cursor that starts at -1 through
 * the rows, and absolute can only rewind it to -1; previous always fails. getValue returns the
 * current row's value for column 0, and for any other column a DoubleValue built from the text at
 * the same index. close drops both lists.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

import java.util.List;

class StaticResultSet implements IResultSet
{
  private int rowIndex = -1;

  private List<String> texts;
  private List<Value> rows;
  private ColumnInfo[] columns;

  public StaticResultSet(List<String> texts, List<Value> rows, ColumnInfo[] columns)
  {
    this.texts = texts;
    this.rows = rows;
    this.columns = columns;
  }

  public boolean previous() throws Exception
  {
    return false;
  }

  public boolean next() throws Exception
  {
    // At the last row next returns false and the cursor stays put.
    if (rowIndex + 1 >= rows.size())
    {
      return false;
    }
    rowIndex++;
    return true;
  }

  public boolean absolute(int row) throws Exception
  {
    if (row == -1)
    {
      rowIndex = -1;
      return true;
    }
    return false;
  }

  public void close() throws Exception
  {
    texts = null;
    rows = null;
  }

  public ColumnInfo[] getMetadata() throws Exception
  {
    return columns;
  }

  public Object getValue(int i) throws Exception
  {
    if (rowIndex < 0 || rowIndex >= rows.size())
    {
      return null;
    }
    else
    {
      // With two rows and one call to next, getValue(0) returns rows[0] and getValue(1) wraps
      // texts[0]; texts must therefore be at least as long as rows.
      return i == 0 ? (Object)rows.get(rowIndex) : (Object)new DoubleValue(texts.get(rowIndex), 12, false);
    }
  }

  public Object getValue(int i, int sqlType) throws Exception
  {
    return getValue(i);
  }

  public int getColumnCount()
  {
    return columns.length;
  }

  public int getRowsAffected() throws Exception
  {
    return 0;
  }

  public void addNextPageWatcher(INextPageWatcher watcher)
  {
  }
}
