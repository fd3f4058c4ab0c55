/*
 * Models the QUIC STOP_SENDING frame, type 5, which carries a stream id and an application error
 * code as variable-length integers.
 */
package JalraTor;

class StopSendingFrame extends QuicFrame {

	public StopSendingFrame() {
		super();
		type = 5;
	}

	public long streamId;

	public long appErrorCode;

	public StopSendingFrame(long streamId, long appErrorCode) {
		super();
		type = 5;
		this.streamId = streamId;
		this.appErrorCode = appErrorCode;
	}

	@Override
	public void readFrom(VarIntBuffer buffer) {
		streamId = buffer.readVarInt();
		appErrorCode = buffer.readVarInt();
	}

	@Override
	public void writeTo(VarIntBuffer buffer) {
		buffer.writeByte(5);
		buffer.writeVarInt(streamId);
		buffer.writeVarInt(appErrorCode);
	}

	@Override
	public String toString(){
		return "STOP_SENDING: (StreamId: "+ streamId + ", AppErrorCode: "+ appErrorCode +")";
	}

}
