/*
 * Holds a string value with an offset and a limit that reset rewinds.
 */
package JalraTor;

class ResultCursor2
  extends ElementBase
	{
	
	public ResultCursor2()
  	{
  	}
	
	/**
	 * For example, reset(5) leaves offset 0 and limit 5.
	 */
	public void reset(int rowsUpdated)
	  {
	  this.offset=0;
	  this.limit=rowsUpdated;
	  }
	
  private String value="";
  private int offset=0;
  private int limit=0;

	public String getValue()
	  {
	  return this.value;
	  }

	public void setValue(String value)
	  {
	  this.value=value;
	  }

	public int getOffset()
	  {
	  return this.offset;
	  }
	
	public void setOffset(int offset)
	  {
	  this.offset=offset;
	  }
	}
