package JalraTor;

class DistributionPoint extends BerElement {
  
  public String text;

  public DistributionPoint() {
    text = "";
    // 0x30 is the DER tag of a SEQUENCE.
    expectedTag = 0x30;
  }

  @Override
  protected int decodeContent(byte[] buf, int pos) {
    pos = super.decodeContent(buf, pos);
    
    // unwrap three nested elements to reach the text bytes
    BerElement outer = new BerElement();
    outer.setValidateTag(false);
    outer.decode(content);
    
    BerElement middle = new BerElement();
    middle.setValidateTag(false);
    middle.decode(outer.content);
    
    BerElement inner = new BerElement();
    inner.setValidateTag(false);
    inner.decode(middle.content);
    
    byte[] bytes = inner.content;
    String enc = "ISO-8859-1";
    
    // The bytes are read as ISO-8859-1, which maps every byte to one character, so decoding cannot
    // fail on the data itself.
    try { text = new String(bytes, enc); }
    catch(Exception e) { text = ""; }
    
    return pos;
  }
}
