/*
 * Decoding runs in steps: each step returns the offset it reached and stops early while a child is
 * unfinished. Encoding writes both children into a temporary writer before wrapping them.
 */
package JalraTor;

/**
 * SEQUENCE of an object identifier followed by a [0] tagged value whose type depends on the identifier.
 */
class 
ContentTypeDecoder 
extends BerElement
{
	Asn1Object contentTypeOid = new Asn1Object();
	ContextTaggedElement contentValue = new ContextTaggedElement(0xA0);


	public ContentTypeDecoder()
	{
		super();

		expectedTag = 0x30;
	}


	@Override
	public void encodeTo(DerWriter writer)
	throws ProtocolException
	{
		DerWriter contentWriter = new DerWriter();
		contentTypeOid.encodeTo(contentWriter);
		contentValue.encodeTo(contentWriter);
		// Wrapping after both children are written lets the outer tag's length cover them both;
		// the outer writer then receives the finished element.
		contentWriter.wrap(expectedTag);
		writer.write(contentWriter.toByteArray());
	}


	@Override
	protected int decodeContent(
		byte[] bytes,
		int start)
	{
		int offset = contentTypeOid.decodeFrom(bytes, start);
		// While the identifier is incomplete, the value is not attempted.
		if (!contentTypeOid.finished) return offset;

		BerElement valueContent = null;

		// The identifier picks the value's decoder: a UTF-8 string for the first, raw bytes for
		// the second, and any other identifier throws.
		if (contentTypeOid.value.equals("1.3.6.1.4.1.311.20.2.3"))
		{
			offset = this.contentValue.decodeWith(bytes, offset, new DerUtf8String());
			if (!this.contentValue.finished) return offset;
		}
		else if (contentTypeOid.value.equals("1.3.6.1.4.1.311.25.1"))
		{
			offset = this.contentValue.decodeWith(bytes, offset, new ByteArrayElement());
			if (!this.contentValue.finished) return offset;
		}
		else
		{
			throw new ProtocolException(
				224,
				"Unrecognized Content-Type object identifier " + contentTypeOid.value);
		}

		// The offset is passed to skipEndOfContents once the value is complete.
		return skipEndOfContents(bytes, offset);
	}
}
