/*
 * Models a connection-close frame in two wire forms chosen by type. Type 0x1c carries an error
 * code, the offending frame type and a reason; any other type is read without the frame type and
 * written as 0x1d. readFrom and writeTo use variable-length integers. getErrorDescription and
 * toString turn the error code or reason into text for logs.
 */
package JalraTor;

class ConnectionCloseFrame extends QuicFrame {
	public long errorCode;
	public int frameType;
	public byte[] reason;
	public ConnectionCloseFrame(int type) {
		this.type = type;
		
	}
	/**
	 * The reason string is stored as bytes, so readFrom and writeTo handle it the same way as a
	 * reason parsed off the wire.
	 */
	public ConnectionCloseFrame(int type, long errorCode,String reason2, int frameType) {
		this.type = type;
		this.errorCode = errorCode;
		this.frameType = frameType;
		this.reason = ByteUtil.toBytes(reason2);
	}
	@Override
	 public void readFrom(VarIntBuffer svb) {
		 errorCode = svb.readVarInt();
		 
		 // Only the 0x1c form carries the frame type field; for other types frameType keeps
		 // whatever value it already had.
		 if(type == 0x1c) {
			 frameType = (int)svb.readVarInt();
		 }
		 // The reason is length-prefixed: a variable-length byte count followed by that many
		 // bytes.
		 reason = svb.readBytes((int)svb.readVarInt());
	    }
	@Override
	 public void writeTo(VarIntBuffer svb) {
		 // The written form is chosen by type, so a 0x1c close with frameType 0 is still written
		 // as 0x1c.
		 if(type != 0x1c) {
			 svb.writeByte(0x1d);
			 svb.writeVarInt(errorCode);
			 svb.writeBytes2(reason);
		 }else {
			 svb.writeByte(0x1c);
			 svb.writeVarInt(errorCode);
			 svb.writeVarInt(frameType);
			 svb.writeBytes2(reason);
		 }
		
	}

	@Override
	public boolean isAckEliciting() {
		return false;
	}
	public String getErrorDescription() {
		// A non-empty reason always wins over the code table below.
		if(reason != null && reason.length > 0) {
			return ByteUtil.toText(reason);
		}
		if (this.type != 0x1c) {
			return "No error description";
		}
		// Codes 256 to 511 are passed on offset by 256, so code 296 reaches describeAlert as 40.
		if (this.errorCode >= 256L && this.errorCode <= 511L) {
			return TlsConstants.describeAlert((int)(this.errorCode - 256L), true);
		}
		if (this.errorCode == 0L) {
			return "No error";
		}
		if (this.errorCode == 1L) {
			return "Implementation error";
		}
		if (this.errorCode == 2L) {
			return "Server refuses a connection";
		}
		if (this.errorCode == 3L) {
			return "Flow control error";
		}
		if (this.errorCode == 4L) {
			return "Too many streams opened";
		}
		if (this.errorCode == 5L) {
			return "Frame received in invalid stream state";
		}
		if (this.errorCode == 6L) {
			return "Change to final size";
		}
		if (this.errorCode == 7L) {
			return "Frame encoding error";
		}
		if (this.errorCode == 8L) {
			return "Error in transport parameters";
		}
		if (this.errorCode == 9L) {
			return "Too many connection IDs received";
		}
		if (this.errorCode == 10L) {
			return "Generic protocol violation";
		}
		if (this.errorCode == 11L) {
			return "Invalid Token received";
		}
		if (this.errorCode == 12L) {
			return "Application error";
		}
		if (this.errorCode == 13L) {
			return "CRYPTO data buffer overflowed";
		}
		if (this.errorCode == 14L) {
			return "Invalid packet protection update";
		}
		if (this.errorCode == 15L) {
			return "Excessive use of packet protection keys";
		}
		if (this.errorCode == 16L) {
			return "No viable network path exists";
		}
		return "Unknown QUIC error";
	}

	@Override
	public String toString() {
		String errorType = (this.type == 0x1C) ? "QUIC" : "Application";
		String m = "CONN_CLOSE(" + errorType + "): (ErrCode: " + this.errorCode;
		// The frame type appears only when positive, and the code description only when no reason
		// text was given.
		if (this.frameType > 0) {
			m = m + ", FrameType: " + this.frameType;
		}
		if(reason != null && reason.length > 0) {
			m = m + ", Reason: " + ByteUtil.toText(reason);
		}else {
			m = m + " Description: " + this.getErrorDescription();
		}
		m = m + ")";
		return m;
	}
}
