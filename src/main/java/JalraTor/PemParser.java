/*
 * Strips the CMS PEM begin and end markers from a stream fed in chunks and exposes the payload
 * between them. After each feed call, getData, getOffset and getLength describe the bytes to pass
 * on. The output may be an empty array while marker bytes are held back in an internal queue
 * across calls. takeBuffered is for the end of input: it checks that a held end marker is
 * complete, or releases begin-marker bytes that never grew into a full marker.
 */
package JalraTor;

class PemParser
{
    public static final byte[] BEGIN_MARKER = ByteUtil.toBytes("-----BEGIN CMS-----");
    public static final byte[] END_MARKER = ByteUtil.toBytes("-----END CMS-----");

    private boolean expectingStart = true;
    private boolean inBlock = false;
    private byte[] outData = null;
    private int outOffset = 0;
    private int outLength = 0;
    private ByteQueue buffer = new ByteQueue();

    public byte[] getData() {
        return outData;
    }

    public int getOffset() {
        return outOffset;
    }
    public int getLength() { return outLength;}


    public boolean isInBlock() {
        return inBlock;
    }

    public byte[] takeBuffered() {
        // While inside the block, whatever is held must begin with the end marker, otherwise the
        // input is rejected.
        if (this.inBlock && !ByteQueue.startsWith(this.buffer.toByteArray(), END_MARKER)) {
            throw new ProtocolException(10000, "Invalid PEM data.");
        }
        // Only reachable while the begin marker was still partially matched; the held bytes are
        // then returned as plain data and the parser stops expecting a marker.
        if(this.expectingStart && !this.inBlock && this.buffer.size() > 0) {
            byte[] ret = this.buffer.toByteArray();
            this.buffer.clear();
            this.inBlock = false;
            this.expectingStart = false;
            return ret;
        }
        return null;
    }

    /**
     * Feeds a chunk of input, skipping the PEM begin and end markers; the payload
     * is exposed through getData, getOffset and getLength.
     */
    public boolean feed(byte[] data, int offset, int count) {
        boolean ret = false;
        if (expectingStart) {
            // Takes at most enough bytes to complete the begin marker, counting bytes already held
            // from earlier calls.
            int end = (BEGIN_MARKER.length - buffer.size());
            if(count < end) {
                end = count;
            }
            buffer.write(data, offset, offset+end);
            if(ByteQueue.hasPrefix(BEGIN_MARKER, buffer.toByteArray())) {
                // Once the full marker is matched, the rest of this chunk becomes output. Control
                // then falls through to the inBlock section with the advanced offset and count, so
                // the same chunk is also checked for the end marker.
                if(buffer.size() == BEGIN_MARKER.length) {
                    //definitely the begin marker
                    expectingStart = false;
                    inBlock = true;
                    buffer.clear();
                    offset+=end;
                    count-=end;
                    this.outData = data;
                    this.outOffset = offset;
                    this.outLength = count;
                    ret = true;

                } else {
                    //only part of the marker matched so far
                    this.outData = SettingsBase.EMPTY_BYTES;
                    this.outOffset = 0;
                    this.outLength = 0;
                    return true;
                }
            } else {
                //doesn't match
                expectingStart = false;
                // When this chunk supplied every held byte, nothing is passed on and false is
                // returned. Otherwise the held bytes plus the rest of the chunk become the output.
                if(end == buffer.size()) {
                    ret = false;
                } else {
                    //there was more data read, and we know the full expected marker
                    //doesn't exist so pass through the rest.
                    buffer.write(data, offset+end, offset+count);
                    this.outData = buffer.toByteArray();
                    this.outOffset = 0;
                    this.outLength = outData.length;
                    ret = true;
                }
            }
            buffer.clear();
        }
        if(this.inBlock) {
            // Bytes are already held from a possible end marker, so the whole chunk is appended.
            // Anything past the marker length must be whitespace and is trimmed away, and no
            // payload is produced.
            if (buffer.size() > 0) {
                buffer.write(data, offset, offset + count);
                if (buffer.size() > END_MARKER.length) {
                    byte[] tmp = buffer.bytesFrom(END_MARKER.length);
                    for(int i = 0; i < tmp.length; i++) {
                        if(tmp[i] != ' ' && tmp[i] != '\t' && tmp[i] != '\r' && tmp[i] != '\n') {
                            throw new ProtocolException(10000, "Invalid PEM data.");
                        }
                    }
                    buffer.setLength(END_MARKER.length);
                }
                this.outData = SettingsBase.EMPTY_BYTES;
                this.outOffset = 0;
                this.outLength = 0;
                return true;
            }
            //hunt for the end marker
            for (int i = Math.max(offset, offset + count - END_MARKER.length - 8); i < offset + count; i++) {
                if (data[i] == '-') {
                    buffer.write(data, i, offset + count);
                    if (buffer.size() > END_MARKER.length) {
                        byte[] tmp = buffer.bytesFrom(END_MARKER.length);
                        for(int j = 0; j < tmp.length; j++) {
                            if(tmp[j] != ' ' && tmp[j] != '\t' && tmp[j] != '\r' && tmp[j] != '\n') {
                                throw new ProtocolException(10000, "Invalid PEM data.");
                            }
                        }
                        buffer.setLength(END_MARKER.length);
                    }
                    outData = data;
                    outOffset = offset;
                    outLength = i-offset;
                    return true;
                }
            }
        }
        return ret;
    }
}
