package JalraTor;

public class ParseState
    implements Cloneable
	{


    private TextBuffer lenState; 
    private TextBuffer matchState;
    private TextBuffer literalState;
    private int previousByte;
    private TextBuffer repLenState;
    private TextBuffer shortRepState;
    

    public ParseState()
    	{
    	this.lenState=new TextBuffer();
    	this.matchState=new TextBuffer();
    	this.literalState=new TextBuffer();
    	// -1 means no previous byte has been seen yet.
    	this.previousByte=-1;
    	this.repLenState=new TextBuffer();
    	this.shortRepState=new TextBuffer();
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
      // A shallow copy: the clone shares the same TextBuffer objects.
      return super.clone();
      }

 	}
