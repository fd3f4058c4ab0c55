/*
 * Data frame type. It fixes frameType at zero, exposes the payload kept by Http3Frame2, and
 * renders the payload's length and bytes for display.
 */
package JalraTor;

class Http3Data extends Http3Frame2 {

    public Http3Data() {
        frameType = 0L;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        super.setPayload(payload);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Http3.Data] Length(" + payload.length + "), Payload(" + ByteUtil.toDisplayString(payload) + ")");
        return sb.toString();
    }
}
