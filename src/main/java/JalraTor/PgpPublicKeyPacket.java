/*
 * Holds a packet body made of a class byte, an algorithm byte and a key field. Getters call
 * ensureParsed, so the body is read by readBody only when a value is first needed. Setters call
 * markDirty, so writeBody emits the fields again in the same order that readBody reads them.
 */
package JalraTor;

class PgpPublicKeyPacket extends AbstractPacket
{

	private int keyClass; // 1 byte: 0x40 = secret key, 0x80 = public key
	private int publicKeyAlgorithm; // 1 byte
	private TextBuffer keyBytes = new TextBuffer(); // fingerprint, read as 20 bytes
	
	public PgpPublicKeyPacket(){
		super();
		this.setHeader(12, false);
		this.keyClass = 0x00;
		this.publicKeyAlgorithm = 0x00;
	}

	public int getKeyClass(){
		this.ensureParsed();
		return this.keyClass;
	}
	
	public void setKeyClass(int keyClass){
		// Assigning the current value again leaves the packet unmarked.
		if(this.keyClass != keyClass){
			this.keyClass = keyClass;
			this.markDirty();
		}
	}

	public void setSecret(boolean _flag){
		this.setKeyClass(_flag ? 0x40 : 0x80);
	}
	
	public int getPublicKeyAlgorithm(){
		this.ensureParsed();
		return this.publicKeyAlgorithm;
	}
	
	public byte[] getKeyBytes(){
		this.ensureParsed();
		return this.keyBytes.toBytes();
	}
	
	public int getKeyDataLength(){
		this.ensureParsed();
		return this.keyBytes.length();
	}
	
	public void setKeyData(byte[] keyData, int sz){
		this.keyBytes.setData(keyData, sz);
		this.markDirty();
	}

	@Override
	protected void writeBody(TextBuffer _tb) throws ProtocolException {
		writeBits(_tb, this.keyClass, 1);
		writeBits(_tb, this.publicKeyAlgorithm, 1);
		_tb.writeBytes(this.keyBytes.toBytes(), this.keyBytes.length());
	}

	@Override
	protected void readBody() throws ProtocolException {
		this.keyClass = readUnsigned(1);
		this.publicKeyAlgorithm = readUnsigned(1);
		// Clearing first stops bytes from an earlier parse from staying in front of the new ones.
		this.keyBytes.clear();
		readBytes(this.keyBytes, 20);
	}
	
	@Override
	public String toString(){
		// The base toString is called only for its effect on out; its returned text is dropped,
		// and the lines below append to out.
		super.toString();
		out.append("\r\n\t\t\tClass: ");
		out.append(getKeyClass());
		out.append("\r\n\t\t\tPublic-key Algorithm: ");
		out.append(PgpUtil.formatAlgorithm(getPublicKeyAlgorithm()));
		out.append("\r\n\t\t\tFingerprint: ");
		PgpUtil.toHex(this.getKeyBytes(), this.getKeyDataLength(), out);
		return out.getText();
	}

}
