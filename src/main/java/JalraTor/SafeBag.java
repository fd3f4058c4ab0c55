package JalraTor;

// SafeBag ::= SEQUENCE {
//     bagId         BAG-TYPE.&id,
//     bagValue      [0] EXPLICIT BAG-TYPE.&Type,
//     bagAttributes SET OF PKCS12Attribute OPTIONAL }
class SafeBag extends BerElement {
  Asn1Object bagId;
  ContextTaggedElement bagValue;
  OptionalElement bagAttributes;
  private boolean headerParsed;

  public SafeBag() {
    bagId = new Asn1Object();
    bagValue = new ContextTaggedElement(0xa0);
    bagAttributes = new OptionalElement();
    headerParsed = false;      
    expectedTag = 0x30;      
  }

  @Override
  public void encodeTo(DerWriter to) throws ProtocolException {
    DerWriter hd = new DerWriter();
    bagId.encodeTo(hd);
    bagValue.encodeTo(hd);
    
    if(bagAttributes.isPresent()) {
      // The optional element is always written with tag 0x31, a SET, after the tagged content.
      bagAttributes.setExpectedTag(0x31);
      bagAttributes.encodeTo(hd);
    }
    
    // The parts are written in order as the type, the [0] content, then the optional set, and are
    // wrapped in one SEQUENCE header.
    hd.wrap(expectedTag);
    to.write(hd.toByteArray());
  }

  @Override
  protected int decodeContent(byte[] buf, int pos) {
    pos = bagId.decodeFrom(buf, pos);
    // When the type cannot be decoded, the rest of the element is left unparsed.
    if(! bagId.finished) return pos;
    
    Object decoder = null;

    // Each recognised object identifier selects its own decoder for the [0] explicit content.
    if (bagId.value.equals("1.2.840.113549.1.12.10.1.2")) {
        decoder = new ShroudedKeyBag();
        pos = bagValue.decodeWith(buf, pos, (ShroudedKeyBag)decoder);
        if(! bagValue.finished) return pos;
    } else if (bagId.value.equals("1.2.840.113549.1.12.10.1.3")) {
        decoder = new Pkcs12CertBag();
        decoder = (Pkcs12CertBag)decoder;
        pos = bagValue.decodeWith(buf, pos, (Pkcs12CertBag)decoder);
        if(!bagValue.finished) return pos;
    } else if (bagId.value.equals("1.2.840.113549.1.12.10.1.1")) {
        decoder = new KeyBag();
        decoder = (KeyBag)decoder;
        pos = bagValue.decodeWith(buf, pos, (KeyBag)decoder);
        if(!bagValue.finished) return pos;
    } else
        new ProtocolException(224, "Unrecognized Content-Type object identifier " + bagId.value);
    
    // Only try to parse the trailing element if we're still in bounds
    if(pos < buf.length) {
      // only attempt the parse the header if necessary
      if(!headerParsed)
        readFlag(buf, pos);
      
      // read the optional trailing element if present
      if(bagAttributes.isPresent()) {
        pos = bagAttributes.decodeFrom(buf, pos);
      }
    }
    return skipEndOfContents(buf, pos);
  }
  
  private void readFlag(byte[] buf, int pos) {
    // The presence of the optional element is decided from the next tag byte, where 0x31 means
    // present.
    int b = readByte(buf, pos);

    if(b == 0x31)
      bagAttributes.setPresent(true);
    else
      bagAttributes.setPresent(false);
    
    // The flag is set once per instance, so a reused instance keeps its first result.
    headerParsed = true;
  }
}
