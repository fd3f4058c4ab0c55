/*
 * An in-memory result set over rows added with addRow, each an Object array indexed by column,
 * with a cursor starting at -1, before the first row. When the requested type differs from the
 * column's metadata type, getValue converts the value through the converter.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

import java.util.ArrayList;

class ListResultSet implements IResultSet
{
private ArrayList<Object []> rows=new ArrayList<Object []>();
private int rowIndex=-1;
private ColumnInfo[] metadata;
private DataTypeConverter converter;
public ListResultSet(ColumnInfo[] metadata,DataTypeConverter converter)
  {
  this.metadata=metadata;
  this.converter=converter;
  }

public void addRow(Object[] values)
  {
  rows.add(values);
  }

public boolean previous() throws Exception
  {
  // Stops at the first row.
  if (rowIndex==0)
    return false;
  rowIndex--;
  return true;
  }

  
public boolean next() throws Exception
  {
  // With no rows, size-1 is -1, so next returns false from the start position.
  if (rowIndex==rows.size()-1)
    return false;
  rowIndex++;
  return true;
  }


public boolean absolute(int row) throws Exception
  {
  // Only tests the row against zero and the current index, and the cursor does not move.
  return (row < 0 ||row >= rowIndex)?false:true;
  }

public void close() throws Exception
  {
  rowIndex=-1;
  // close drops all rows and rewinds, leaving the set empty.
  rows=new ArrayList<Object[]>();
  }

public ColumnInfo[] getMetadata() throws Exception
  {
  return metadata;
  }

  
public Object getValue(int col) throws Exception
  {
  return rows.get(rowIndex)[col];
  }

public Object getValue(int col,int destDataType) throws Exception
  {
  Object v=rows.get(rowIndex)[col];
  if (v==null)
    return v;
  if (destDataType!=metadata[col].getDataType())
    return converter.convertToObject(String.valueOf(v),destDataType,metadata[col].getScale());
  return v;
  }

public int getColumnCount()
  {
  return metadata.length;
  }

public int getRowsAffected() throws Exception
  {
  return -1;
  }

public void addNextPageWatcher(INextPageWatcher watcher)
  {
  }

}
