/*
 * Holds an ESID type code and reason and writes them to a PacketBuffer in one of three layouts
 * chosen by the tag id. reset restores type 0 and an empty reason.
 */
package JalraTor;

class EsidRecord {

	private int esidType;
	private String esidReason;
	
	public EsidRecord() {
		reset();
	}

	public void reset() {
		esidType = 0;
		esidReason = "";
	}

	public void setEsidType(int esidType) {
		this.esidType = esidType;
	}

	public void setEsidReason(String esidReason) {
		this.esidReason = esidReason;
	}

	/*
	 * Writes the record; tag 3 also writes the reason with its length
	 */
	public void writeTo(PacketBuffer buffer, int tagId) {
		// Type 0 is written as the fixed code "00" without looking it up in FileTypeTable.
		String esidTypeIndex = esidType == 0 ? "00" : FileTypeTable.typeCode(esidType);
		// Tag 3 writes F, the code, the reason's byte count as a three-wide number, the reason
		// bytes and a field terminator. With type 0 the count is 0 and no bytes follow.
		if(tagId == 3) {
			byte[] maskedBuffer = ByteUtil.toBytes(esidType == 0? "" : FileTypeTable.reasonText(esidType, esidReason));
			buffer.writeString("F");
			buffer.writeString(esidTypeIndex);
			buffer.writeNumber(maskedBuffer.length, 3, "ESID reson");
			buffer.writeBytes(maskedBuffer);
			buffer.writeByte(ControlCodes.FIELD_END);
		} else if (tagId == 0) {
			buffer.writeString("F");
			buffer.writeString(esidTypeIndex);
		} else {
			buffer.writeString("F");
			buffer.writeString(esidTypeIndex);
			buffer.writeByte(ControlCodes.FIELD_END);
		}
	}

}
