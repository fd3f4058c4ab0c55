/*
 * Parses a fixed-layout header as a state machine driven by the base reader: each onSegment call
 * receives the bytes of the size last requested with setRemaining, then picks the next state and
 * size. A three-byte lead and a six-byte tail around the one-byte flags are skipped; flag bits 4,
 * 8, 16 and 2 then select, in that order, a length-prefixed block, two zero-terminated fields and
 * a final two-byte field.
 */
package JalraTor;

class PacketStateParser extends BoundedChunkReader {
    /**
     * Flag byte stored in state 110 and consulted by every later state to decide which optional
     * part comes next.
     */
    int flags = 0;
    int state = 100;
    TextBuffer buffer = new TextBuffer();

    public PacketStateParser() {
        setRemaining(3);
        state = 100;
    }

    // Each state consumes the requested number of bytes and asks for the next segment size.
    @Override
    public void onSegment(byte[] b, int offset, int count) {
        switch (state) {
        case 100:
            state = 110;
            setRemaining(1);
            break;
        case 110: // flags
            flags = b[offset];
            state = 120;
            setRemaining(6);
            break;
        case 120:
            // Optional parts are checked in the fixed order 4, 8, 16, 2; with none of those bits
            // set, setRemaining(0) is requested right after the six bytes.
            if ((flags & 4) != 0) {
                state = 130;
                setRemaining(2);
                break;
            }
            if ((flags & 8) != 0) {
                state = 140;
                setRemaining(1);
                break;
            }
            if ((flags & 16) != 0) {
                state = 150;
                setRemaining(1);
                break;
            }
            if ((flags & 2) != 0) {
                state = 160;
                setRemaining(2);
                break;
            }
            setRemaining(0);
            break;
        case 130: // little-endian length of the following block
            // Low byte first: bytes 0x05, 0x01 give 5 + 256 = 261, the size requested for state
            // 131; a zero length moves straight on to the next flagged part.
            int len = (b[offset] & 255) + ((b[offset + 1] & 255) << 8);
            if (len > 0) {
                state = 131;
                setRemaining(len);
                break;
            }
            if ((flags & 8) != 0) {
                state = 140;
                setRemaining(1);
                break;
            }
            if ((flags & 16) != 0) {
                state = 150;
                setRemaining(1);
                break;
            }
            if ((flags & 2) != 0) {
                state = 160;
                setRemaining(2);
                break;
            }
            setRemaining(0);
            break;
        case 131:
            setRemaining(0);
            if ((flags & 8) != 0) {
                state = 140;
                setRemaining(1);
                break;
            }
            if ((flags & 16) != 0) {
                state = 150;
                setRemaining(1);
                break;
            }
            if ((flags & 2) != 0) {
                state = 160;
                setRemaining(2);
                break;
            }
            setRemaining(0);
            break;
        case 140: // skip bytes until a terminating zero
            // A non-zero byte changes neither the state nor the requested size.
            if (((byte) (b[offset] & 255)) == 0) {
                if ((flags & 16) != 0) {
                    state = 150;
                    setRemaining(1);
                    break;
                }
                if ((flags & 2) != 0) {
                    state = 160;
                    setRemaining(2);
                    break;
                }
                setRemaining(0);
                break;
            }
            break;
        case 150: // skip bytes until a terminating zero
            if (((byte) (b[offset] & 255)) == 0) {
                if ((flags & 2) != 0) {
                    state = 160;
                    setRemaining(2);
                    break;
                }
                setRemaining(0);
                break;
            }
            break;
        case 160:
            setRemaining(0);
            break;
        default:
            break;
        }
    }
}
