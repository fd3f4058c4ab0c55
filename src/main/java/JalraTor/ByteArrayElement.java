package JalraTor;

/**
 * ByteArrayElement holds raw bytes that are written with tag 4.
 */
class ByteArrayElement extends BerElement {
	
	public ByteArrayElement() {
		this.expectedTag = 4;
	}
	
	public ByteArrayElement(byte[] content) {
		this.expectedTag = 4;
		this.content = content;
	}

	
	
	public void encodeTo(DerWriter berWriter) throws ProtocolException {
		berWriter.write(content, expectedTag);
	}

}
