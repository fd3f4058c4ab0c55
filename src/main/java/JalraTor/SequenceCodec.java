/*
 * Encodes and decodes a DER SEQUENCE (tag 0x30) of three integers. Encoding writes the three
 * integers in order into a scratch writer, wraps that content under the tag, and then copies it to
 * the output. Decoding reads the same three in order and returns early with the offset reached as
 * soon as one of them is not finished.
 */
package JalraTor;

class SequenceCodec extends BerElement {
	public SequenceCodec() {
		this.expectedTag = 0x30;
	}
	public DerBigInteger first = new DerBigInteger();
	public DerBigInteger second = new DerBigInteger();
	public DerBigInteger third = new DerBigInteger();

	@Override
	public void encodeTo(DerWriter out) throws ProtocolException {
		DerWriter tmp = new DerWriter();
		first.encodeTo(tmp);
		second.encodeTo(tmp);
		third.encodeTo(tmp);
		tmp.wrap(this.expectedTag);
		out.write(tmp.toByteArray());
	}

	protected int decodeContent(byte[] data, int offset) {
		offset = first.decodeFrom(data, offset);
		if (!first.finished)
			return offset;
		offset = second.decodeFrom(data, offset);
		if (!second.finished)
			return offset;
		offset = third.decodeFrom(data, offset);
		if (!third.finished)
			return offset;
		offset = skipEndOfContents(data, offset);
		return offset;
	}
}
