/*
 * Chains several result sets into one cursor that moves both ways. next reads from the current set
 * and, once that set is exhausted, moves on to later sets until one yields a row, and previous
 * does the same toward earlier sets. row_index counts moves across the chain and gates the value
 * getters, while setIndex picks the set that supplies metadata, values and counts. Failures from
 * the underlying sets are rethrown as ConnectorException.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

import java.util.Vector;

public class MultipleResultSet3 implements IResultSet
{
private Vector<IResultSet> resultSets=new Vector<IResultSet>();
private int row_index=-1;
private int setIndex=0;
public MultipleResultSet3(){super();}

public void addResultSet(IResultSet rs) throws ConnectorException
  {
  // Null sets are rejected, so every entry can be called without a null check.
  if (rs==null) throw new ConnectorException("MultipleResultSet","The result set can be null");
  resultSets.add(rs);
  }

  
private IResultSet nextSet()
  {
  IResultSet rs=null;
  // Advances setIndex and returns the following set, or returns null at the last set and leaves
  // setIndex unchanged.
  if (setIndex+1<resultSets.size())
    rs=resultSets.get(setIndex++ + 1);
  return rs;
  }


private IResultSet previousSet()
  {
  IResultSet rs=null;
  // Steps setIndex back and returns the earlier set, or returns null at the first set.
  if (setIndex-1>=0)
    rs=resultSets.get(setIndex-- -1);
  return rs;
  }

  
public boolean previous() throws ConnectorException
  {
  try
    {
    boolean r=resultSets.get(setIndex).previous();
    // Sets that report no earlier row are skipped, and the loop ends at the first set that has one
    // or when none remain.
    if (!r)
      do
        {
        IResultSet rs=previousSet();
        if (rs==null) break;
        r=rs.previous();
        }
      while (!r);
      
    if (r)
      row_index--;
      
    return r;
    }
  catch (Exception e)
    {
    throw new ConnectorException("MultipleResultSet",ExceptionText.getMessage(e));
    }
  }
  
  
public boolean next() throws ConnectorException
  { 
  try
    {
    // An empty chain reports no rows instead of failing on get(0).
    boolean r=(resultSets.size()>0)?resultSets.get(setIndex).next():false;
    if (!r)
      do
        {
        IResultSet rs=nextSet();
        if (rs==null) break;
        r=rs.next();
        }
      while (!r);
      
    // row_index changes only when a row was found.
    if (r)
      row_index++;
      
    return r;
    }
  catch (Exception e)
    {
    throw new ConnectorException("MultipleResultSet",ExceptionText.getMessage(e));
    }
  }


public boolean absolute(int row) throws ConnectorException
  {
  try
    {
    // absolute goes only to the current set, and on success the row is taken as the combined
    // index.
    boolean r=resultSets.get(setIndex).absolute(row);
    if (r)
      row_index = row;
    return r;
    }
  catch (Exception e)
    {
    throw new ConnectorException("WrapperResultSet",ExceptionText.getMessage(e));
    }
  }
  
  
public void close() throws ConnectorException
  {
  try
    {
    // Closes the sets in order, and the first failure stops the loop and is rethrown.
    for (IResultSet rs:resultSets)
      rs.close();
    }
  catch (Exception e)
    {
    throw new ConnectorException("WrapperResultSet",ExceptionText.getMessage(e));
    }
  }

  
public ColumnInfo[] getMetadata() throws ConnectorException
  {
  try
    {
    // Metadata comes from the current set, so it can change when the cursor crosses into another
    // set, and an empty chain gives an empty array.
    return (resultSets.size()>0)?resultSets.get(setIndex).getMetadata():new MetaInfo[0];
    }
  catch (Exception e)
    {
    throw new ConnectorException("WrapperResultSet",ExceptionText.getMessage(e));
    }
  }

  
public Object getValue(int col) throws ConnectorException
  {
  // Reading is refused while row_index is -1, as before the first successful next.
  if (row_index==-1)
    throw new ConnectorException("WrapperResultSet",ErrorFactory4.localize("You must iterate through the result set and check for the next row before reading from it."));
  try
    {
    return resultSets.get(setIndex).getValue(col);
    }
  catch (Exception e)
    {
    throw new ConnectorException("WrapperResultSet",ExceptionText.getMessage(e));
    }
  }

  
public Object getValue(int col,int destDataType) throws Exception
  {
  if (row_index==-1)
    throw new ConnectorException("WrapperResultSet",ErrorFactory4.localize("You must iterate through the result set and check for the next row before reading from it."));
  try
    {
    return resultSets.get(setIndex).getValue(col,destDataType);
    }
  catch (Exception e)
    {
    throw new ConnectorException("WrapperResultSet",ExceptionText.getMessage(e));
    }
  }
  
  
public int getColumnCount()
  {
  return resultSets.get(setIndex).getColumnCount();
  }

  
public void addNextPageWatcher(INextPageWatcher watcher)
  {
  }

  
public int getRowsAffected() throws Exception
  {
  return resultSets.get(setIndex).getRowsAffected();
  }

  
}
