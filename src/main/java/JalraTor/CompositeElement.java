/*
 * BER element with tag 0x30 whose content is a header followed by an integer body. encodeTo writes
 * both into a buffer wrapped with the tag, and decodeContent reads them back in the same order.
 */
package JalraTor;

class CompositeElement extends BerElement
{
	HeaderCodec headerCodec = new HeaderCodec();
	Asn1Integer bodyCodec = new Asn1Integer();
	
	public CompositeElement()
	{
		super();
		expectedTag = 0x30;
	}
	
	@Override
	public void encodeTo(DerWriter w) throws ProtocolException
	{
		DerWriter content = new DerWriter();
		headerCodec.encodeTo(content);
		bodyCodec.encodeTo(content);
		
		content.wrap(expectedTag);
		w.write(content.toByteArray());
	}
	
	@Override
	protected int decodeContent(byte[] data, int index) 
	{
		int read = this.headerCodec.decodeFrom(data, index);
		
		// If the header is incomplete, decoding stops at the position reached. The body starts at
		// the index the header decode returned.
		if(!this.headerCodec.finished)
			return read;
		
		read = this.bodyCodec.decodeFrom(data, read);
		
		if(!this.bodyCodec.finished)
			return read;
		
		return skipEndOfContents(data, read);
	}
}
