/*
 * Packs a record into bytes in a fixed order: type, payload, flags, header, trailer, with each
 * byte array written as an int length followed by its bytes.
 */
package JalraTor;

class SerializedRecord {
	public int type = 0;
	public byte[] header;
	public byte[] payload;
	public byte[] trailer;
	public int flags = 0;
	
	public SerializedRecord() {}
	
	public byte[] encode() {
		ByteSink2 writer = new ByteSink2();

		writer.writeInt(type);
		
		// Null and empty arrays both encode as length 0 with no bytes after it, so a reader cannot
		// tell them apart.
		int strLen = (this.payload == null ? 0 : this.payload.length);
		writer.writeInt(strLen);
		if (strLen > 0) {
			writer.writeBytes(this.payload);
		}
		
		writer.writeInt(flags);
		
		strLen = (this.header == null ? 0 : this.header.length);
		writer.writeInt(strLen);
		if (strLen > 0) {
			writer.writeBytes(this.header);
		}
		
		strLen = (this.trailer == null ? 0 : this.trailer.length);
		writer.writeInt(strLen);
		if (strLen > 0) {
			writer.writeBytes(this.trailer);
		}
		
		return writer.toByteArray();
	}
}
