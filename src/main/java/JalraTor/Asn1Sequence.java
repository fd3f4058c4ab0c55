/*
 * Encodes and decodes a BER/DER sequence (tag 0x30) holding an integer followed by up to two
 * optional integers with context tags 0x80 and 0x81. Encoding builds the content in a separate
 * writer before wrapping it with the sequence tag. Decoding reads the fields in that fixed order,
 * peeking each tag byte before consuming it.
 */
package JalraTor;

class Asn1Sequence extends BerElement
{
	Asn1Integer head = new Asn1Integer();
	Asn1Integer tagged0, tagged1;

	public Asn1Sequence()
	{
		expectedTag = 0x30;
	}

	@Override
	public void encodeTo(DerWriter w) throws ProtocolException
	{
		DerWriter inner = new DerWriter();
		head.encodeTo(inner);
		if (tagged0 != null)
		{
			tagged0.setExpectedTag(0x80);
			tagged0.encodeTo(inner);
		}
		if (tagged1 != null)
		{
			tagged1.setExpectedTag(0x81);
			tagged1.encodeTo(inner);
		}
		inner.wrap(expectedTag);
		w.write(inner.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] buf, int position)
	{
		// The head is decoded only when the next byte is the INTEGER tag 0x02; otherwise it keeps
		// its default value.
		if (hasMore(buf, position) && readByte(buf, position) == 0x02)
		{
			position = head.decodeFrom(buf, position);
		}

		if (hasMore(buf, position))
		{
			int code = readByte(buf, position);
			if (code == 0x80)
			{
				tagged0 = new Asn1Integer();
				tagged0.setExpectedTag(0x80);
				position = tagged0.decodeFrom(buf, position);
			}
		}

		if (hasMore(buf, position))
		{
			int code = readByte(buf, position);
			if (code == 0x81)
			{
				tagged1 = new Asn1Integer();
				tagged1.setExpectedTag(0x81);
				position = tagged1.decodeFrom(buf, position);
			}
		}

		return skipEndOfContents(buf, position);
	}
}
