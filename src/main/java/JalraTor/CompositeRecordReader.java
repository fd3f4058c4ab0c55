package JalraTor;

/**
 * Element made of version, type, id, an optional tag-161 element, a body and an optional tag-162
 * element.
 */
class CompositeRecordReader extends CompressedData {

	// Optional element tagged 161.
	SetOfAttributes markerCodec161 = new SetOfAttributes();

	ByteArrayElement bodyCodec = new ByteArrayElement();

	// Optional element tagged 162.
	Asn1Any markerCodec162 = new Asn1Any();

	private boolean marker161Seen = false;
	private boolean marker162Seen = false;

	public CompositeRecordReader() {
		this.markerCodec161.setDefinite(false);
		this.markerCodec161.expectedTag = 161;
		this.markerCodec162.setDefinite(false);
		this.markerCodec162.expectedTag = 162;
	}

	public CompositeRecordReader( ByteArrayWriter publicCodec ) {
		super(publicCodec);
		this.markerCodec161.setDefinite(false);
		this.markerCodec161.expectedTag = 161;
		this.markerCodec162.setDefinite(false);
		this.markerCodec162.expectedTag = 162;
	}

	@Override
	public void encodeTo( DerWriter out ) throws ProtocolException {
		// Fields are encoded in a fixed order, then wrapped in this element's tag; decodeContent
		// reads them in the same order.
		DerWriter resourceStream = new DerWriter();
		version.encodeTo(resourceStream);
		compressionAlgorithm.encodeTo(resourceStream);
		encapContentInfo.encodeTo(resourceStream);

		if (markerCodec161.isDefinite()) {
			markerCodec161.setExpectedTag(161);
			markerCodec161.encodeTo(resourceStream);
		}

		this.bodyCodec.encodeTo(resourceStream);

		if (markerCodec162.isDefinite()) {
			this.markerCodec162.setExpectedTag(162);
			this.markerCodec162.encodeTo(resourceStream);
		}

		resourceStream.wrap(this.expectedTag);

		out.write(resourceStream.toByteArray());
	}

	/**
	 * Each step returns early when its data is incomplete, so decoding can resume later with more
	 * bytes.
	 */
	@Override
	protected int decodeContent( byte[] in, int pos ) {
		pos = version.decodeFrom(in, pos);
		if (!version.finished)
			return pos;

		pos = compressionAlgorithm.decodeFrom(in, pos);
		if (!compressionAlgorithm.finished)
			return pos;

		pos = encapContentInfo.decodeFrom(in, pos);
		if (!encapContentInfo.finished)
			return pos;

		// Marker presence is checked only once, and only when a byte exists to peek at.
		if (!marker161Seen) {
			if (pos >= in.length)
				return pos;

			detectMarker161(in, pos);
		}

		if (this.markerCodec161.isDefinite())
			pos = this.markerCodec161.decodeFrom(in, pos);

		pos = this.bodyCodec.decodeFrom(in, pos);
		if (!this.bodyCodec.finished)
			return pos;

		// The trailing 162 element is looked for only if bytes remain after the body.
		if (pos < in.length) {
			if (!marker162Seen) {
				detectMarker162(in, pos);
			}

			if (this.markerCodec162.isDefinite())
				pos = this.markerCodec162.decodeFrom(in, pos);
		}

		return finishDecode(in, pos);
	}

	protected void detectMarker161( byte[] buf, int pos ) {
		int marker = peekTag(buf, pos);

		if (marker == 161)
			this.markerCodec161.setDefinite(true);
		else
			this.markerCodec161.setDefinite(false);
		marker161Seen = true;
	}

	protected void detectMarker162( byte[] buf, int pos ) {
		int marker = peekTag(buf, pos);

		if (marker == 162)
			this.markerCodec162.setDefinite(true);
		else
			this.markerCodec162.setDefinite(false);
		marker162Seen = true;
	}

}
