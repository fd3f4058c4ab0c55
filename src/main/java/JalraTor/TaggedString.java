/*
 * Holds a text buffer together with an integer type and length; reset returns them to empty text,
 * type -1 and length 0.
 */
package JalraTor;

public class TaggedString implements Cloneable
  {
  /**
   * The buffer is created once per instance and reused, because setText and reset change its
   * contents rather than replacing it.
   */
  private TextBuffer text;
  private int type;
  private int length;
  
  public TaggedString()
    {
    this.text = new TextBuffer();
    reset();
    }
    
  public TaggedString( String text, int type )
    {
    this.text = new TextBuffer();
    reset();
    this.setText( text );
    this.setLength( type );
    }
    
  public void reset()
    {
    this.type = -1;
    this.length = 0;
    this.text.clear();
    }
  
  /**
   * Replaces the contents of out with a copy of the current text and leaves this object unchanged.
   */
  public void copyTo( TextBuffer out )
    {
    out.clear();
    out.set( text.getString() );
    }
    
  public String getText()
    {
    return text.getString();
    }
    
  public void setText( String value )
    {
    text.setString( value );
    }
    
  public int getType()
    {
    return this.type;
    }
    
  public void setType( int type )
    {
    this.type = type;
    }
    
  public int getLength()
    {
    return length;
    }
    
  public void setLength( int value )
    {
    length = value;
    }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
    {
    // This is a shallow copy, so the clone shares the same TextBuffer as the original.
    return super.clone();
    }
  }
