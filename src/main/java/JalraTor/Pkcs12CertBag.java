package JalraTor;

class Pkcs12CertBag extends BerElement
{
  Asn1Object certId;
  ContextTaggedElement certValue;
  
  public Pkcs12CertBag()
  {
    // 48 is the DER constructed SEQUENCE tag, and 160 is context tag [0].
    expectedTag = 48;
    certId = new Asn1Object();
    certValue = new ContextTaggedElement(160);
  }

  @Override
  public void encodeTo(DerWriter dw) throws ProtocolException
  {
    // The content type and [0] content are encoded into a scratch writer first, so the SEQUENCE
    // header can carry their combined length.
    DerWriter contentWriter = new DerWriter();
    certId.encodeTo(contentWriter);
    certValue.encodeTo(contentWriter);
    contentWriter.wrap(expectedTag);  //wrap in sequence
    dw.write(contentWriter.toByteArray()); //write it to the containing writer 
  }

  @Override
  protected int decodeContent(byte[] bytes, int offset)
  {
    int pos = certId.decodeFrom(bytes, offset);  //decode object identifier
    // Returns early while the identifier is still incomplete, so decoding can resume when more
    // bytes arrive.
    if (!certId.finished) return pos;

    if (certId.value.equals("1.2.840.113549.1.9.22.1"))
    {
      pos = certValue.decodeWith(bytes, pos, new ByteArrayElement());
      if (!certValue.finished) return pos;
    }
    else
    {
      // Another certificate type is read past whatever its tag, so the bags after it still
      // decode; the readers skip it by its type.
      pos = certValue.decodeWith(bytes, pos, new OptionalElement());
      if (!certValue.finished) return pos;
    }
    return skipEndOfContents(bytes, pos);
  }
}
