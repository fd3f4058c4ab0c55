package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

import java.util.List;

/**
 * Holds rows built in memory as ResultRow items, one attribute a column, read by column name.
 * The text of each attribute is converted to the column's type, or to the type asked for.
 */
class ListResultSet2 implements IResultSet
{
private List rows;
private ColumnInfo[] metadata;
private DataTypeConverter converter;
private int rowIndex=-1;

public ListResultSet2(ColumnInfo[] metadata,List rows,DataTypeConverter converter)
  {
  this.metadata=metadata;
  this.rows=rows;
  this.converter=converter;
  }

public ListResultSet2(DataTypeConverter converter,List rows,ColumnInfo[] metadata)
  {
  this(metadata,rows,converter);
  }

public boolean previous() throws Exception
  {
  if (rowIndex<=0)
    return false;
  rowIndex--;
  return true;
  }

public boolean next() throws Exception
  {
  if (rowIndex>=rows.size()-1)
    {
    rowIndex=rows.size();
    return false;
    }
  rowIndex++;
  return true;
  }

public boolean absolute(int row) throws Exception
  {
  if (row<0||row>=rows.size())
    return false;
  rowIndex=row;
  return true;
  }

public void close() throws Exception
  {
  rowIndex=-1;
  }

public ColumnInfo[] getMetadata() throws Exception
  {
  return metadata;
  }

public Object getValue(int col) throws Exception
  {
  return getValue(col,metadata[col].getDataType());
  }

/**
 * A missing attribute reads as null; text columns are returned as stored.
 */
public Object getValue(int col,int destDataType) throws Exception
  {
  String v=((ResultRow)rows.get(rowIndex)).getAttribute(metadata[col].getColumnName());
  if (v==null)
    return null;
  return converter.convertToObject(v,destDataType,metadata[col].getScale());
  }

public int getColumnCount()
  {
  return metadata.length;
  }

public int getRowsAffected() throws Exception
  {
  return rows.size();
  }

public void addNextPageWatcher(INextPageWatcher watcher)
  {
  }

}
