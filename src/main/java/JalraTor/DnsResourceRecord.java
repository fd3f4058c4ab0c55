/*
 * A MessageBase record with tag 41 and flags 192; text goes in field 0 and a number in field 1.
 */
package JalraTor;

class DnsResourceRecord
  extends MessageBase
{
  public DnsResourceRecord()
  {
    setTag(encodeTag(41L));
    
    setFlags(192);
  }
  
  public void setText(String text)
  {
    setField(encodeString(text), 0);
  }
  
  public void setNumber(long number)
  {
    setField(encodeInteger(number), 1);
  }
}
