/*
 * Builds, encodes and parses WebSocket frames, both RFC 6455 framing (version 13, the default) and
 * version 0 framing, which wraps data in start and end bytes. For sending, the full constructor
 * splits a payload into this frame plus continuation frames of at most maxLength bytes and sets
 * fin only on the last one; encode writes one frame's header and payload. For receiving, parse is
 * a resumable state machine: it consumes whatever bytes are complete and returns the new index,
 * and the caller feeds more bytes until isComplete. A non-final frame gathers its continuation
 * frames in frames, and getPayload joins their payloads.
 */
package JalraTor;

import java.util.Vector;

/*
* WebSocket Frame
*/

class WebSocketFrame extends ElementBase
{
    private int opcode;
    private boolean rsv1, rsv2, rsv3;
    private boolean fin, masked;
    /**
     * Holds the length read from the header, or the bytes gathered so far for a sentinel-ended
     * version 0 frame.
     */
    private long payloadLength;
    private byte[] maskKey, payload;
    /**
     * Holds the continuation frames that follow this first frame, in arrival or split order.
     */
    private Vector frames;
    /**
     * Records how far parsing has got, so a later parse call resumes at the same field.
     */
    private int state;
    private int version;

    // parse states
    private final static int STATE_NONE = 0;
    /**
     * Parsing moves NONE, FLAGS, LENGTH, MASKKEY (only when masked), PAYLOAD, and then to
     * COMPLETE, or to MULTIFRAME when the frame is not final.
     */
    private final static int STATE_FLAGS = 1;
    private final static int STATE_LENGTH = 2;
    private final static int STATE_MASKKEY = 3;
    private final static int STATE_PAYLOAD = 4;
    private final static int STATE_MULTIFRAME = 5;
    private final static int STATE_COMPLETE = 6;

    /**
     * A shared zero-length array, so payload and maskKey are never null.
     */
    private final static byte[] emptyBytes = new byte[0];

    public WebSocketFrame()
    {
        opcode = 0;
        state = STATE_NONE;
        fin = rsv1 = rsv2 = rsv3 = false;
        payloadLength = 0;
        masked = false;
        maskKey = emptyBytes;
        payload = emptyBytes;
        frames = new Vector();
        version = 13;
    }

    /**
     * For example, length 10 with maxLength 4 gives this frame 4 bytes and continuations of 4 and
     * 2, with fin set only on the last. A maxLength of 0 or less keeps everything in one frame
     * with fin true.
     */
    public WebSocketFrame(int version, int opcode, boolean masked, byte[] payload, int offset, int length, int maxLength)
    {
        frames = new Vector();
        maskKey = emptyBytes;
        this.opcode = opcode;
        this.version = version;
        // Version 0 copies the whole payload and sets no length, mask or split.
        if (this.version == 0) // pre-rfc framing
        {
            this.payload = ByteUtil.copyRange(payload, offset, length);
            return;
        }

        int payloadLength = length;
        if (maxLength > 0)
        	payloadLength = Math.min(payloadLength, maxLength);

        this.payload = ByteUtil.copyRange(payload, offset, payloadLength);
        this.payloadLength = payloadLength;

        int index = offset + payloadLength;
        int leftLength = length - payloadLength;

        this.masked = masked;
        if (this.masked)
            this.maskKey = CryptoUtils.randomBytes(4);

        if (this.opcode != 0)
        {
            // fin is set only when the whole payload fits in this frame.
            this.fin = leftLength <= 0;

            WebSocketFrame currentFrame = null;
            while (leftLength > 0)
            {
                payloadLength = leftLength;
                if (maxLength > 0)
                	payloadLength = Math.min(payloadLength, maxLength);
                // Continuations are built with opcode 0; since each gets at most maxLength bytes,
                // none of them splits further.
                currentFrame = new WebSocketFrame(this.version, 0, this.masked, payload, index, payloadLength, maxLength);
                frames.add(currentFrame);
                index += payloadLength;
                leftLength -= payloadLength;
            }

            if (currentFrame != null)
                currentFrame.fin = true;
        }
    }

    /**
     * Returns the frame to its starting parse state so it can be reused; version is kept.
     */
    public void reset()
    {
        state = STATE_NONE;
        fin = rsv1 = rsv2 = rsv3 = false;
        opcode = 0;
        masked = false;
        payloadLength = 0;
        maskKey = emptyBytes;
        payload = emptyBytes;
        frames.clear();
    }
    
    /**
     * Clears this payload and, recursively, only the last continuation's payload; earlier
     * continuations keep theirs.
     */
    public void clearPayloads()
    {
    	this.payload = emptyBytes;
    	if (this.getFrameCount() > 0)
        	this.getFrame(this.getFrameCount() - 1).clearPayloads();
    }
    

    /**
     * Sets fin on the last continuation when there is one, otherwise on this frame.
     */
    public void setFinal(boolean fin)
    {
        if (frames.size() > 0)
            ((WebSocketFrame)frames.elementAt(frames.size() - 1)).fin = fin;
        else
            this.fin = fin;
    }

    /**
     * In MULTIFRAME, this returns true as soon as this frame holds payload bytes, so it can report
     * true before the final continuation arrives.
     */
    public boolean isComplete()
    {
        if (isFrameComplete())
            return true;
        if (state == STATE_MULTIFRAME)
        {
            if (payload != null && payload.length > 0)
                return true;
            if (getFrameCount() > 0)
                return getFrame(getFrameCount() - 1).isComplete();
        }
        return false;
    }

    /**
     * Whether the message ends with what has been read: the fin bit of the last continuation
     * frame, or of this frame when there is none.
     */
    public boolean isFinal()
    {
        if (frames.size() > 0)
            return ((WebSocketFrame)frames.elementAt(frames.size() - 1)).fin;
        return fin;
    }

    /**
     * The payload of the whole message: this frame's, then each continuation frame's in order.
     */
    public byte[] getPayload()
    {
        if (frames.size() == 0)
            return payload;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(payload, 0, payload.length);
        for (int i = 0; i < frames.size(); i++)
        {
            byte[] part = ((WebSocketFrame)frames.elementAt(i)).getPayload();
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * The payload of the frame read last: the last continuation frame's, or this frame's.
     */
    public byte[] getFramePayload()
    {
        if (frames.size() > 0)
            return ((WebSocketFrame)frames.elementAt(frames.size() - 1)).payload;
        return payload;
    }

    public boolean isFrameComplete()
    {
        return state == STATE_COMPLETE;
    }

    public boolean isRsv1()
    {
        return rsv1;
    }

    public void setRsv1(boolean rsv1)
    {
        this.rsv1 = rsv1;
    }

    public int getOpcode()
    {
        return opcode;
    }

    public int getFrameCount()
    {
        return frames.size();
    }

    public WebSocketFrame getFrame(int index)
    {
        return (WebSocketFrame)frames.get(index);
    }

    /**
     * Concatenates the raw payloads of this frame and each continuation, recursively, without any
     * frame headers.
     */
    public byte[] encodeAll()
    {
        ByteQueue buffer = new ByteQueue();
        buffer.appendBytes(payload);
        for(int i = 0 ; i < frames.size(); i++)
        	buffer.appendBytes(((WebSocketFrame)frames.get(i)).encodeAll());
        return buffer.toByteArray();
    }

    /**
     * Joins this payload with the last continuation's payloads only; earlier continuations are
     * skipped.
     */
    public byte[] encodeWithLastFrame()
    {
        ByteQueue buffer = new ByteQueue();
        buffer.appendBytes(payload);
        if (getFrameCount() > 0)
            buffer.appendBytes(getFrame(getFrameCount() - 1).encodeAll());
        return buffer.toByteArray();
    }

    /**
     * Opcode 8 yields the fixed two-byte close; any other opcode wraps the payload between a start
     * byte and an end byte.
     */
    private byte[] encodeClose()
    {
        if (opcode == 8) // pre-rfc close (fin=1, do not provide close status.)
            return new byte[] { (byte)255, 0 }; // empty close: [ff] [00] pre-rfc close frame.
        // pre-rfc has no status code parameter.
        ByteQueue buffer = new ByteQueue();
        buffer.appendByte((byte)0); // pre-rfc start byte
        buffer.appendBytes(payload);
        buffer.appendByte((byte)255); // pre-rfc end byte
        return buffer.toByteArray();
    }

    public byte[] encode()
    {
        if (version == 0)
            return encodeClose();

        int bits = 0;

        ByteQueue buffer = new ByteQueue();
        // encode len
        byte b1 = 0;
        // Only the low four bits of the opcode fit in the first byte.
        byte type = (byte)(opcode&15);

        // The first byte carries fin in bit 7, rsv1 to rsv3 in bits 6 to 4, and the opcode in bits
        // 3 to 0.
        if (fin) bits |= 128;
        if (rsv1) bits |= 64;
        if (rsv2) bits |= 32;
        if (rsv3) bits |= 16;
        b1 |= bits;
        b1 |= type;

        buffer.appendByte(b1);

        b1 = 0;
        byte[] len = null;
        if (masked) b1 |= 0x80;
        // Lengths below 126 fit in the second byte. Lengths from 126 to 65535 use the marker 126
        // plus 2 bytes, and larger ones use 127 plus 8 bytes. For example, 300 gives 0x7E then
        // 0x01 0x2C, with 0x80 added to the first when masked.
        if (payloadLength > 0xFFFF)
        {
            b1 |= 0x0007f;
            len = new byte[8];
            writeBigEndian(payloadLength, len, 0, 8);
        }
        else if (payloadLength >= 0x7e)
        {
            b1 |= 0x07e;
            len = new byte[2];
            writeBigEndian(payloadLength, len, 0, 2);
        }
        else
            b1 |= (byte)(payloadLength&0x07f);

        buffer.appendByte(b1);
        if (len != null)
            buffer.appendBytes(len);

        if (masked)
        {
            // mask key
            buffer.appendBytes(maskKey);
            
            // Masking XORs the stored payload in place, so after encode the frame's own array
            // holds the masked bytes.
            for (int i = 0; i < payload.length; i++)
                payload[i] ^= maskKey[i % 4];
        }

        // payload
        buffer.appendBytes(payload);
        return buffer.toByteArray();
    }

    /**
     * A start byte of 0x00 begins a frame that ends at a 0xFF byte. A start byte of 0xFF begins a
     * length-prefixed frame. Any other start byte throws code 4003.
     */
    private int parseLegacy(byte[] buffer, int index)
    {
        if (state == STATE_NONE)
        {
            // rfc opcode identifies the data type, while in pre-rfc the start byte identifies
            // both the data type and the payload length.
        	
        	if ((buffer.length - index) < 1)
        		return index;
        	
            byte b1 = buffer[index++];
            fin = !getBit(b1, 7); // 0x80;
            // non-final packet type: [ff], final packet type: [00].
            if ((fin && b1 != 0) || (!fin && (b1&0xff) != 255))
                throw new ProtocolException(4003, "Invalid data packet.");
            opcode = 1; // text frame
            masked = false;
            state = fin ? STATE_PAYLOAD : STATE_LENGTH;
        }
        if (state == STATE_LENGTH)
        {
        	if ((buffer.length - index) < 1)
        		return index;
        	
            // if final packet, no length
            byte b1 = buffer[index++];
            payloadLength = 0;
            if (b1 != 0)
            {
                int idx = index;
                do
                {
                    // The length is read in base-128 digits, and a set high bit means another
                    // digit follows. For example, 0x81 0x00 gives 1*128+0 = 128.
                    payloadLength = payloadLength*128 + (b1&0x7f);
                    if (payloadLength > Integer.MAX_VALUE)
                        throw new ProtocolException(1009, "Frame payload too large.");
                    if (!getBit(b1, 7)) // (b1&0x80) == 0
                        break;
                    if (idx >= buffer.length)
                        return index;
                    b1 = buffer[idx++];
                }
                while (true);

                index = idx;
            }
            state = STATE_PAYLOAD;
        }
        if (state == STATE_PAYLOAD)
        {
            // read payload
            if (payloadLength > 0)
            {
            	// Waits until the whole counted payload has arrived, leaving the state at PAYLOAD.
            	if ((buffer.length - index) < payloadLength)
            		return index;
            	
                payload = ByteUtil.copyRange(buffer, index, (int)payloadLength);
                index += (int)payloadLength;
                state = STATE_COMPLETE;
            }
            else
            {
                ByteQueue payloadBuff = new ByteQueue();
                // Bytes from earlier calls are kept, so a sentinel-ended payload can arrive in
                // pieces. The 0xFF terminator is consumed and not added to the payload.
                payloadBuff.appendBytes(payload);
                for (; index < buffer.length && state == STATE_PAYLOAD; index++)
                {
                    if ((((int)buffer[index])&0x0ff) != 0x0ff) // not 255
                        payloadBuff.appendByte(buffer[index]);
                    else // 255, end of payload
                        state = STATE_COMPLETE;
                }
                payload = payloadBuff.toByteArray();
                payloadLength = payloadBuff.size();
            }
        }
        return index;
    }

    /**
     * Returns the index after the bytes consumed, or 0 for a null or empty buffer. Each stage
     * checks that its bytes are present before reading them, so a short buffer leaves the state
     * ready for the next call.
     */
    public int parse(byte[] buffer, int index)
    {
        if (buffer != null && buffer.length > 0)
        {
            if (version == 0)
                return parseLegacy(buffer, index);
            if (state == STATE_NONE)
            {
            	if ((buffer.length - index) < 1)
            		return index;
            	
                byte b1 = buffer[index++];
                
                fin = getBit(b1, 7);
                rsv1 = getBit(b1, 6);
                rsv2 = getBit(b1, 5);
                rsv3 = getBit(b1, 4);
                opcode = (b1&15);

                state = STATE_FLAGS;
            }
            if (state == STATE_FLAGS)
            {
            	if ((buffer.length - index) < 1)
            		return index;
            	
                byte b1 = buffer[index++];
                masked = getBit(b1, 7);
                // Holds the 7-bit length here; 126 and 127 are markers for the extended lengths
                // read next.
                payloadLength = b1&0x7f;

                state = STATE_LENGTH;
            }

            if (state == STATE_LENGTH)
            {
                if (payloadLength >= 0x7e)
                {
                    // The marker 127 takes an 8-byte length and 126 a 2-byte one. Values that are
                    // negative or above Integer.MAX_VALUE throw code 1009.
                    int lenByteCount = payloadLength >= 0x7f ? 8 : 2;

                    if ((buffer.length - index) < lenByteCount)
                    	return index;
                	
                    payloadLength = readBigEndian(buffer, index, lenByteCount);
                    if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE)
                        throw new ProtocolException(1009, "Frame payload too large.");
                    index += lenByteCount;
                }
                if (masked)
                    state = STATE_MASKKEY;
                else
                    state = STATE_PAYLOAD;
            }

            if (state == STATE_MASKKEY)
            {
            	if ((buffer.length - index) < 4)
            		return index;
            	
                maskKey = ByteUtil.copyRange(buffer, index, 4);
                index += 4;

                state = STATE_PAYLOAD;
            }
            if (state == STATE_PAYLOAD)
            {
            	// The payload is copied only once all of it is present, and it is unmasked with
            	// the key repeating every 4 bytes.
            	if ((buffer.length - index) < payloadLength)
            		return index;
            	
                payload = ByteUtil.copyRange(buffer, index, (int)payloadLength);
                index += (int)payloadLength;

                if (masked)
                {
                    // un-mask payload...
                    for (int i = 0; i < payload.length; i++)
                        payload[i] ^= maskKey[i % 4];
                }
                // opcode == 0 or not final packet, multi-frames.
                if (fin || opcode == 0)
                    state = STATE_COMPLETE;
                else
                    state = STATE_MULTIFRAME;
            }
            if (state == STATE_MULTIFRAME)
            {
                WebSocketFrame currentFrame = null;
                // A new child frame is started when none exists or the last one is finished.
                if (frames.size() <= 0)
                {
                    currentFrame = new WebSocketFrame();
                    frames.add(currentFrame);
                }
                else
                {
                    currentFrame = (WebSocketFrame)frames.get(frames.size() - 1);
                    if (currentFrame.isFrameComplete())
                    {
                        currentFrame = new WebSocketFrame();
                        frames.add(currentFrame);
                    }
                }
                // At most one child frame is advanced per call, so after a non-final child
                // completes the caller must call parse again with the returned index.
                index = currentFrame.parse(buffer, index);
                // The whole message is complete only when a child finishes with fin set.
                if (currentFrame.isFrameComplete() && currentFrame.fin)
                    state = STATE_COMPLETE;
            }
            return index;
        }
        return 0;
    }

    // Standard reason text for a close status code.
    public static String getCloseReason(int code)
    {
        switch (code)
        {
            case 1000:
                return "Normal Closure";
            case 1001:
                return "Going Away";
            case 1002:
                return "Protocol Error";
            case 1003:
                return "Unsupported Data";
            case 1005:
                return "No Status Received";
            case 1006:
                return "Abnormal Closure";
            case 1007:
                return "Invalid Frame Payload Data";
            case 1008:
                return "Policy Violation";
            case 1009:
                return "Message Too Big";
            case 1010:
                return "Mandatory Extension Missing";
            case 1011:
                return "Internal Server Error";
            case 1015:
                return "TLS Handshake Error";
            default:
                return "";
        }
    }

    /**
     * The payload is a 2-byte status followed by the reason bytes; for example, 1000 gives 0x03
     * 0xE8. Passing -1 as maxLength keeps it in one frame.
     */
    public static WebSocketFrame createClose(int version, int code, String reason, boolean masked)
    {
        ByteQueue buffer = new ByteQueue();
        byte[] bs = new byte[2];
        writeBigEndian(code, bs, 0, bs.length);
        buffer.appendBytes(bs);
        buffer.appendBytes(ByteUtil.stringToBytes(reason));
        return new WebSocketFrame(version, 8, masked, buffer.toByteArray(), 0, buffer.size(), -1);
    }

    public static void writeBigEndian(long data, byte[] bytes, int offset, int length)
    {
        ByteUtil.writeNumber(data, bytes, offset, length);
    }

    public static long readBigEndian(byte[] data, int offset, int length)
    {
        return ByteUtil.readNumber(data, offset, length);
    }

    /**
     * Bit 7 is the high bit; for example, 0x81 has bits 7 and 0 set.
     */
    private static boolean getBit(byte data, int ix)
    {
        return (data&(0x01 << ix)) != 0;
    }

    /**
     * Converts the region to a string and back to bytes, then returns true only when the result
     * matches the original region byte for byte over matchLength.
     */
    public static boolean matchesAcceptKey(byte[] buffer, int matchOffset, int matchLength)
    {
        String clientKey = ByteUtil.bytesToString(buffer, matchOffset, matchLength);
        byte[] clientKeyBytes = ByteUtil.stringToBytes(clientKey);
        return ByteQueue.regionEquals(buffer, matchOffset, clientKeyBytes, 0, matchLength);
    }
}
