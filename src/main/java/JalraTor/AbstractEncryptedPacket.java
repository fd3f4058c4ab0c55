/*
 * Holds one typed value in a packet body and exposes typed getters and setters that share the
 * inherited body storage. The type number is fixed by init or initWithFlag, and every accessor
 * checks it first, so each instance reads and writes only one kind of value: 1 string, 2 time, 3
 * key id, 4 bytes, 5 boolean, 6 seconds. Setters encode into a fresh buffer, store the result with
 * setValue and call markModified. toString renders the value through a switch on the same type
 * numbers.
 */
package JalraTor;

public class AbstractEncryptedPacket extends AbstractPacket {
    private int type;

    private TextBuffer buffer = new TextBuffer();

    /**
     * Number of tab characters that toString writes before the value line; the constructor sets it
     * to 1.
     */
    protected int depth;

    public AbstractEncryptedPacket() {
        type = 0;
        this.depth = 1;
    }

    /**
     * Must run before any accessor is used, because the type of 0 left by the constructor matches
     * no accessor and makes each one throw.
     */
    public void init(int tag, int type) {
        setTag(tag);
        this.type = type;
    }

    /**
     * Same as init, except that increaseSendLength is passed on to setTag.
     */
    public void initWithFlag(int tag, int type, boolean increaseSendLength) {
        setTag(tag, increaseSendLength);
        this.type = type;
    }


    public String getString() {
        // Reuses the instance buffer, which is cleared first so text from an earlier call does not
        // remain.
        checkType(1);
        buffer.clear();

        PgpUtil.appendString(buffer, getBodyBytes(), 0, getValueLength());
        return buffer.getText();
    }

    public void setString(String str) {
        TextBuffer buff = new TextBuffer();
        checkType(1);
        PgpUtil.encodeString(buff, str);
        setValue(buff.getBuffer(), buff.getLength());
        markModified();
    }

    public long getTime() {
        checkType(2);
        // Rewinds the read position so repeated calls decode from the start; an empty body yields
        // PgpUtil.defaultTime() instead of failing.
        resetRead();
        if (hasMoreData()) {
            return readTime();
        } else {
            return PgpUtil.defaultTime();
        }
    }

    public void setTime(long ticks) {
        TextBuffer buff = new TextBuffer();
        checkType(2);
        writeTime(buff, ticks);
        setValue(buff.getBuffer(), buff.getLength());
        markModified();
    }

    public int getSeconds() {
        checkType(6);
        resetRead();
        return readInt(4);
    }

    public void setSeconds(int seconds) {
        TextBuffer buff = new TextBuffer();
        checkType(6);
        writeInt(buff, seconds, 4);
        setValue(buff.getBuffer(), buff.getLength());
        markModified();
    }

    public byte[] getKeyId() {
        checkType(3);
        return getBodyBytes();
    }

    public void setKeyId(byte[] keyId, int keyIdLength) {
        checkType(3);
        setValue(keyId, keyIdLength);
        markModified();
    }

    public byte[] getBytes() {
        checkType(4);
        return getBodyBytes();
    }

    public int getBytesLength() {
        checkType(4);
        return getValueLength();
    }

    public void setBytes(byte[] value, int valueLength) {
        checkType(4);
        setValue(value, valueLength);
        markModified();
    }

    public boolean getBool() {
        checkType(5);
        // An empty body reads as false, and because Java bytes are signed, only a first byte from
        // 1 to 127 reads as true.
        return getValueLength() >= 1 && getBodyBytes()[0] > 0;
    }

    public void setBool(boolean flag) {
        TextBuffer buff = new TextBuffer();
        // Exactly one byte, 1 or 0, is stored, matching the one-byte length passed to setValue
        // below.
        buff.append((byte) (flag ? 1 : 0));
        checkType(5);
        setValue(buff.getBuffer(), 1);
        markModified();
    }

    /**
     * Throws ProtocolException with code 111 whenever the requested type differs from the one set
     * by init, so a wrong-type accessor never decodes the body.
     */
    private void checkType(int type) throws ProtocolException {
        if (type != this.type) {
            throw new ProtocolException(111, "The value type is not match.");
        }
    }

    @Override
    public String toString() {
        super.toString();
        output.append("\r\n");
        // Writes depth tabs, counting down from depth to 1.
        for (int i = this.depth; i-- > 0; ) {
            output.append('\t');
        }

        switch (type) {
            case 1: {
                output.append("String: ");
                output.append(getString());
                break;
            }
            case 2: {
                output.append("Time: ");
                PgpUtil.formatTime(getTime(), "dd-MMM-yyyy HH:mm:ss", output);
                break;
            }
            case 3: {
                output.append("KeyId: ");
                PgpUtil.appendHex(getKeyId(), 8, output);
                break;
            }
            case 4: {
                output.append("Bytes: ");
                PgpUtil.appendHex(getBytes(), getBytesLength(), output);
                break;
            }
            case 5: {
                output.append("Bool: ");
                output.append(getBool() ? "True" : "False");
                break;
            }
            case 6: {
                output.append("Time(seconds): ");
                // Masks to an unsigned long, so a stored -1 prints as 4294967295.
                output.append(getSeconds() & 0xFFFFFFFFL);
                break;
            }
            default: {
                output.append("Unknown value type");
                break;
            }
        }
        return output.getText();
    }
}
