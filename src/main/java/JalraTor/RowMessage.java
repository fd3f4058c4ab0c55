package JalraTor;

import java.util.Vector;

/**
 * Row message layout: optional trailer length byte, column count, encoded values, then trailer
 * bytes.
 */
class RowMessage extends Packet {
	private int trailerLength = 0;
	private int columnCount = 0;
	private byte[] payload4 = null;
	private Vector values = new Vector();

	public Vector getValues(){
		return this.values;
	}
 	
	public boolean isEndOfBatch(){
		return (this.getStatus() & 0x04) == 0x04;
	}
	
	private MessageEncoder encoder = null;
	
	public RowMessage(MessageEncoder encoder){
		this.encoder = encoder;
	}
	
	@Override
	public byte[] toBytes(){ 
		//trailer length, column count, content, trailer
		Buffer buffer = new Buffer();
		if(trailerLength > 0){
			//write trailer data length
			buffer.writeByte(trailerLength);
			// Status flag 0x08 marks the trailer length byte, and parse relies on it.
			this.setStatus(this.getStatus() | 0x08);
		}
		buffer.writeInt(columnCount);
		buffer.writeBytes(payload4);
		if(trailerLength > 0){
			buffer.writeBytes(new byte[trailerLength]);
		}
		
		this.setType(5);
		this.setPayload(buffer.toByteArray());
		
		return super.toBytes();
	}

	@Override
	public void parse(byte[] src) {
		super.parse(src);
		byte[] raw = this.getPayload();
		Buffer buffer = new Buffer(raw);
		int available = raw == null ? 0 : raw.length;
		
		//a trailer length byte is present when status flag 0x08 is set
		int payloadLength = this.getPayloadLength();
		if((this.getStatus() & 0x08) == 0x08){
			trailerLength = buffer.readByte() & 0xff;	
			// Example: payload length 30 with trailer length 5 leaves 30 - 1 - 5 = 24 bytes, the
			// 4-byte count plus 20 bytes of content.
			payloadLength = payloadLength - 1 - trailerLength;
			available = available - 1;
		}
		
		// At least the 4-byte column count must fit inside the bytes actually received.
		if(payloadLength < 4 || payloadLength > available){
			throw new IllegalStateException("Invalid row message length: " + payloadLength);
		}
		
		//parse columnCount
		columnCount = buffer.readInt();
		
		//read content
		payload4 = buffer.readBytes(payloadLength - 4);
		
		//decode values from the content, leaving out the trailer
		values = Http2HeadersFrame.decodeHeaders(payload4, 0, payload4.length, encoder);
		
	}
	
}
