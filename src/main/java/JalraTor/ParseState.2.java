package JalraTor;

public class ParseState
    implements Cloneable
	{


    private BufferWriter lenState; 
    private BufferWriter matchState;
    private BufferWriter literalState;
    private int previousByte;
    private BufferWriter repLenState;
    private BufferWriter shortRepState;
    

    public ParseState()
    	{
    	this.lenState=new BufferWriter();
    	this.matchState=new BufferWriter();
    	this.literalState=new BufferWriter();
    	// -1 means no previous byte has been seen yet.
    	this.previousByte=-1;
    	this.repLenState=new BufferWriter();
    	this.shortRepState=new BufferWriter();
    	}

    
    public void reset()
      {
      this.lenState.reset();
      this.matchState.reset();
      this.literalState.reset();
      this.previousByte=-1;
      this.repLenState.reset();
      this.shortRepState.reset();
      }
    
    
    @Override
    public Object clone()
      throws CloneNotSupportedException
      {
      // A shallow copy: the clone shares the same BufferWriter objects.
      return super.clone();
      }

 	}
