package JalraTor;

class Pkcs12CertBag extends BerElement
{
  Asn1Object contentType;
  ContextTaggedElement envelopedContent;
  
  public Pkcs12CertBag()
  {
    // 48 is the DER constructed SEQUENCE tag, and 160 is context tag [0].
    expectedTag = 48;
    contentType = new Asn1Object();
    envelopedContent = new ContextTaggedElement(160);
  }

  @Override
  public void encodeTo(DerWriter dw) throws ProtocolException
  {
    // The content type and [0] content are encoded into a scratch writer first, so the SEQUENCE
    // header can carry their combined length.
    DerWriter contentWriter = new DerWriter();
    contentType.encodeTo(contentWriter);
    envelopedContent.encodeTo(contentWriter);
    contentWriter.wrap(expectedTag);  //wrap in sequence
    dw.write(contentWriter.toByteArray()); //write it to the containing writer 
  }

  @Override
  protected int decodeContent(byte[] bytes, int offset)
  {
    int pos = contentType.decodeFrom(bytes, offset);  //decode object identifier
    // Returns early while the identifier is still incomplete, so decoding can resume when more
    // bytes arrive.
    if (!contentType.finished) return pos;

    if (contentType.value.equals("1.2.840.113549.1.9.22.1"))
    {
      pos = envelopedContent.decodeWith(bytes, pos, new ByteArrayElement());
      if (!envelopedContent.finished) return pos;
    }
    else
    {
      // Another certificate type is read past whatever its tag, so the bags after it still
      // decode; the readers skip it by its type.
      pos = envelopedContent.decodeWith(bytes, pos, new OptionalElement());
      if (!envelopedContent.finished) return pos;
    }
    return skipEndOfContents(bytes, pos);
  }
}
