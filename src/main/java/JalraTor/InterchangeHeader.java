/*
 * Holds one header's values as a mutable bean: five text values kept in TextBuffer objects, two
 * counts and an enabled flag. Getters return toText of a buffer and setters call setText on it, so
 * the buffers themselves are never handed out. The constructor runs reset, so a new object and a
 * reset one start the same, and clone gives each copy buffers of its own.
 */
package JalraTor;

public class InterchangeHeader
  implements Cloneable
{
  private boolean enabled;
  private TextBuffer sender = new TextBuffer();
  private TextBuffer receiver = new TextBuffer();
  private TextBuffer controlNumber = new TextBuffer();
  private TextBuffer date = new TextBuffer();
  private int segmentCount;
  private TextBuffer version = new TextBuffer();
  private int elementCount;
  
  public InterchangeHeader()
  {
    // Uses reset rather than field defaults, so the starting state is defined in one place: flag
    // false, counts zero, buffers empty.
    reset();
  }
  
  public void reset()
  {
    this.enabled = false;
    this.segmentCount = 0;
    this.elementCount = 0;
    // Buffers are cleared in place rather than replaced; a clone is unaffected because clone gave
    // it its own buffers.
    this.sender.clear();
    this.receiver.clear();
    this.controlNumber.clear();
    this.date.clear();
    this.version.clear();
  }
  
  public boolean isEnabled()
  {
    return this.enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public String getSender()
  {
    return this.sender.toText();
  }
  
  public void setSender(String sender)
  {
    this.sender.setText(sender);
  }
  
  public String getReceiver()
  {
    return this.receiver.toText();
  }
  
  public void setReceiver(String receiver)
  {
    this.receiver.setText(receiver);
  }
  
  public String getControlNumber()
  {
    return this.controlNumber.toText();
  }
  
  public void setControlNumber(String controlNumber)
  {
    this.controlNumber.setText(controlNumber);
  }
  
  public String getDate()
  {
    return this.date.toText();
  }
  
  public void setDate(String date)
  {
    this.date.setText(date);
  }
  
  public int getSegmentCount()
  {
    return this.segmentCount;
  }
  
  public void setSegmentCount(int segmentCount)
  {
    this.segmentCount = segmentCount;
  }
  
  public String getVersion()
  {
    return this.version.toText();
  }
  
  public void setVersion(String version)
  {
    this.version.setText(version);
  }
  
  public int getElementCount()
  {
    return this.elementCount;
  }
  
  public void setElementCount(int elementCount)
  {
    this.elementCount = elementCount;
  }
  
  /**
   * Each text field is copied into a new TextBuffer, so setters on either leave the other alone.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    // super.clone copies the flag and both counts by value but would leave the five buffer
    // references shared, hence the replacements below.
    InterchangeHeader copy = (InterchangeHeader) super.clone();
    copy.sender = new TextBuffer().append(this.sender);
    copy.receiver = new TextBuffer().append(this.receiver);
    copy.controlNumber = new TextBuffer().append(this.controlNumber);
    copy.date = new TextBuffer().append(this.date);
    copy.version = new TextBuffer().append(this.version);
    return copy;
  }
}
