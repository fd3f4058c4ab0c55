/*
 * Array-backed int stack that starts with 16 slots.
 */
package JalraTor;

class IntStack4 
  {

  private int data[]=new int[16];
  private int current_count=16;
  private int count=0;

  
  public void clear()
    {
    count=0;
    }
  
  public void push(int val)
    {
    data[count++]=val;
    // Doubles as soon as the array is full, so the next write always has room; the 16th push grows
    // it to 32.
    if(count==current_count)
      {
      current_count*=2;
      int[] new_array=new int[current_count];
      System.arraycopy(data,0,new_array,0,count);
      data=new_array;
      }
    }
    
  public int pop()
    {
    return data[--count];
    }

  public int peek()
    {
    return data[count-1];
    }
  
  public int size()
    {
    return count;
    }
  }
