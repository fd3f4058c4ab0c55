package JalraTor;

class DnsResourceRecord
  extends MessageBase
{
  public DnsResourceRecord()
  {
    // Tag value 41 and flag mask 192 are fixed at construction; setters only fill fields.
    setTag(encodeTag(41L));
    
    setFlags(192);
  }
  
  public void setText(String paramString)
  {
    // Slot 0 holds the text field and slot 1 the numeric one.
    setField(encodeString(paramString), 0);
  }
  
  public void setNumber(long paramLong)
  {
    setField(encodeInteger(paramLong), 1);
  }
}
