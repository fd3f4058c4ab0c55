/*
 * Base type for QUIC packets. It holds the first header byte (flags), the full packet number
 * (numericValue) and the list of frames. readKind and read look at the first byte: a long header
 * whose version is zero is version negotiation, otherwise the high nibble picks the packet
 * subclass, and a byte without 0x80 is a short header. readFrom and writeTo are empty hooks here,
 * while the protected helpers remove or apply header protection and decrypt or encrypt the frames
 * with a nonce of the IV XOR the packet number. Those helpers also keep cipher.sequenceNumber at
 * the largest packet number seen, because truncated numbers are encoded and expanded relative to
 * it.
 */
package JalraTor;

import java.util.Vector;

/**
 * Base class for all encrypted QUIC records.
 * <p>
 * Handles common functionality like header protection and packet number encryption.
 */
class QuicPacket
{
    /**
     * Starts with the long-header bit set, so isExtended is true until it changes. After
     * unprotection, the low two bits hold the packet-number length minus one.
     */
    protected int flags = 0x80;
    /**
     * The full packet number; when decoding it is expanded from the truncated wire value by
     * computeNearest.
     */
    protected long numericValue = 0;
    /**
     * Frames in wire order; the list is null until a frame is added or a payload is decrypted, and
     * getItemCount reports 0 for null.
     */
    protected Vector items = null;
    protected int offset = -1;

    public int getFlags()
    {
        return (this.flags);
    }

    public String getTypeName()
    {
        return getClass().getSimpleName();
    }

    public long getNumericValue()
    {
        return (this.numericValue);
    }

    public void setNumericValue(long value)
    {
        this.numericValue = value;
    }

    public int getItemCount()
    {
        return this.items == null ? 0 : this.items.size();
    }

    public int getOffset()
    {
        return this.offset;
    }

    public Vector getItems()
    {
        return this.items;
    }

    /**
     * Also decides how many low bits of the first byte header protection masks: 4 for a long
     * header, 5 for a short one.
     */
    public boolean isExtended()
    {
        return (this.flags & 0x80) == 0x80;
    }

    public void addItem(QuicFrame item)
    {
        if (this.items == null)
        {
            this.items = new Vector();
        }
        this.items.add(item);
    }

    public int getSize()
    {
        return -1;
    }

    /**
     * True when any frame is ack-eliciting; an empty or null list gives false.
     */
    public boolean hasFlaggedItems()
    {
        for (int i = 0; this.items != null && i < this.items.size(); i++)
        {
            if (((QuicFrame) this.items.get(i)).isAckEliciting())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any frame is something other than ACK or CONNECTION_CLOSE.
     */
    public boolean hasPlainItems()
    {
        for (int i = 0; this.items != null && i < this.items.size(); i++)
        {
            QuicFrame item = (QuicFrame) this.items.get(i);
            if (!(item instanceof AckFrame) && !(item instanceof ConnectionCloseFrame))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the kind code without building a packet. It uses the same tests as read: 0x80 for
     * version negotiation, 0xC0/0xD0/0xE0/0xF0 by high nibble, 0x40 for a short header, and -1 for
     * a long header with nibble 8 to B. For example, 0xC3 gives 0xC0 and 0x45 gives 0x40.
     */
    public static int readKind(VarIntBuffer buf)
    {
        int index = buf.getPosition();
        int flags = buf.getByte(index) & 0xFF;
        if ((flags & 0x80) == 0x80)
        {
            // A zero version right after the first byte means version negotiation, whatever the
            // other flag bits say.
            int version = buf.getIntAt(index + 1);
            if (version == 0)
            {
                return 0x80;
            }
            if ((flags & 0xF0) == 0xC0)
            {
                return 0xC0;
            }
            if ((flags & 0xF0) == 0xD0)
            {
                return 0xD0;
            }
            else if ((flags & 0xF0) == 0xE0)
            {
                return 0xE0;
            }
            else if ((flags & 0xF0) == 0xF0)
            {
                return 0xF0;
            }
            return -1;
        }
        else
        {
            return 0x40;
        }
    }

    /**
     * Builds the subclass chosen by the same tests as readKind and lets it read itself; an
     * unrecognised long header returns null.
     */
    public static QuicPacket read(VarIntBuffer buf, PacketContext ctx)
    {
        int index = buf.getPosition();
        int flags = buf.getByte(index) & 0xFF;
        if ((flags & 0x80) == 0x80)
        {
            int version = buf.getIntAt(index + 1);
            if (version == 0)
            {
                VersionNegotiationPacket pkt = new VersionNegotiationPacket();
                pkt.readFrom(buf, ctx);
                return pkt;
            }
            if ((flags & 0xF0) == 0xC0)
            {
                InitialPacket pkt = new InitialPacket();
                pkt.readFrom(buf, ctx);
                return pkt;
            }
            if ((flags & 0xF0) == 0xD0)
            {
                ZeroRttPacket pkt = new ZeroRttPacket();
                pkt.readFrom(buf, ctx);
                return pkt;
            }
            else if ((flags & 0xF0) == 0xE0)
            {
                HandshakePacket pkt = new HandshakePacket();
                pkt.readFrom(buf, ctx);
                return pkt;
            }
            else if ((flags & 0xF0) == 0xF0)
            {
                RetryPacket pkt = new RetryPacket();
                pkt.readFrom(buf, ctx);
                return pkt;
            }
            return null;
        }
        else
        {
            ShortPacket pkt = new ShortPacket();
            pkt.readFrom(buf, ctx);
            return pkt;
        }
    }

    public void readFrom(VarIntBuffer in, PacketContext ctx)
    {
    }

    public void writeTo(VarIntBuffer out, PacketContext ctx)
    {
    }

    /**
     * The varint length covers the packet number, the ciphertext and the 16-byte tag; any
     * decryption failure becomes a ProtocolException.
     */
    protected void parsePayload(VarIntBuffer in, int byteOffset, TlsRecordCipher cipher)
    {
        int contentLength = (int) in.readVarInt();
        try
        {
            decryptBody(in, byteOffset, contentLength, cipher);
        }
        catch (Exception e)
        {
            throw new ProtocolException("Failed to parse payload: " + ProtocolException.describe(e));
        }
    }

    /**
     * Removes header protection and sets the packet number only; the payload is left encrypted for
     * decryptPayload.
     */
    protected void decryptHeader(VarIntBuffer in, int byteOffset, TlsRecordCipher cipher) throws Exception
    {
        this.numericValue = decryptKeyHeader(in, byteOffset, cipher);
    }

    /**
     * Expects decryptHeader to have run, so the position sits just past the packet number. The
     * associated data is the header from byteOffset to there. Ciphertext length is contentLength
     * minus the packet-number length minus 16, so 100 with a 2-byte number leaves 82 bytes plus a
     * 16-byte tag.
     */
    protected void decryptPayload(VarIntBuffer in, int byteOffset, int contentLength, TlsRecordCipher cipher) throws Exception
    {
        int keyLen = (this.flags & 3) + 1;
        byte[] data = in.getBytes(byteOffset, in.getPosition() - byteOffset);
        byte[] iv = xorMask(cipher.iv, this.numericValue);
        byte[] plain = cipher.encryptRecordWithTag(in.readBytes(contentLength - keyLen - 16), data, iv, in.readBytes(16));
        cipher.sequenceNumber = Math.max(cipher.sequenceNumber, this.numericValue);
        this.items = QuicFrame.parseAll(plain);
    }

    /**
     * Writes the length field as frames + packet-number bytes + 16; for example, 40 bytes of
     * frames and number 300 (2 bytes) give 58.
     */
    protected void encryptPayload(VarIntBuffer out, int byteOffset, TlsRecordCipher cipher)
    {
        byte[] content = serializeItems();
        out.writeVarInt(content.length + sizeOfOffset() + 16);
        try
        {
            encryptBody(out, byteOffset, content, cipher);
        }
        catch (Exception e)
        {
            throw new ProtocolException(e);
        }
    }

    /**
     * Same as encryptPayload, except no length field is written before the packet number.
     */
    protected void encryptPayloadAlt(VarIntBuffer out, int byteOffset, TlsRecordCipher cipher)
    {
        byte[] content = serializeItems();
        int recordLen = content.length + sizeOfOffset() + 16;
        try
        {
            encryptBody(out, byteOffset, content, cipher);
        }
        catch (Exception e)
        {
            throw new ProtocolException(e);
        }
    }

    protected void appendItems(StringBuilder buffer)
    {
        if (this.items != null && this.items.size() > 0)
        {
            for (int i = 0; i < this.items.size(); i++)
            {
                QuicFrame item = (QuicFrame) this.items.get(i);
                buffer.append(" " + item.toString());
            }
        }
    }

    /**
     * Removes header protection and decrypts the payload in one step, in that order.
     */
    private void decryptBody(VarIntBuffer in, int byteOffset, int contentLength, TlsRecordCipher cipher) throws Exception
    {
        this.numericValue = decryptKeyHeader(in, byteOffset, cipher);
        int keyLen = (this.flags & 3) + 1;
        byte[] data = in.getBytes(byteOffset, in.getPosition() - byteOffset);
        byte[] iv = xorMask(cipher.iv, this.numericValue);
        byte[] plain = cipher.encryptRecordWithTag(in.readBytes(contentLength - keyLen - 16), data, iv, in.readBytes(16));
        cipher.sequenceNumber = Math.max(cipher.sequenceNumber, this.numericValue);
        this.items = QuicFrame.parseAll(plain);
    }

    private void encryptBody(VarIntBuffer out, int byteOffset, byte[] content, TlsRecordCipher cipher) throws Exception
    {
        // Marks where the packet number starts; header protection later samples 4 bytes past this
        // point.
        int savedOffset = out.getPosition();
        int valueSize = computeWidth(this.numericValue, cipher);
        if (valueSize == 1)
        {
            out.writeByte((int) (this.numericValue & 0xFF));
        }
        else if (valueSize == 2)
        {
            out.writeShortValue((int) (this.numericValue & 0xFFFF));
        }
        else if (valueSize == 3)
        {
            out.writeUInt24((int) (this.numericValue & 0xFFFFFF));
        }
        else if (valueSize == 4)
        {
            out.writeInt((int) this.numericValue);
        }
        // The first byte gets its length bits before encryption, so the associated data holds the
        // final unprotected header.
        out.setByte(byteOffset, (byte) ((this.flags | (byte) (valueSize - 1)) & 0xFF));
        out.writeBytes(cipher.encryptRecord(content, out.getBytes(byteOffset, out.getPosition() - byteOffset), xorMask(cipher.iv, this.numericValue)));
        // Must follow encryption, because the protection sample is taken from the ciphertext just
        // written.
        encryptKeyHeader(out, byteOffset, savedOffset, cipher);
    }

    private long decryptKeyHeader(VarIntBuffer in, int byteOffset, TlsRecordCipher cipher) throws Exception
    {
        // The sample starts 4 bytes after the packet-number start, since the number's length is
        // unknown until the first byte is unmasked.
        byte[] sample = in.getBytes(in.getPosition() + 4, 16);
        sample = cipher.decryptRecord(sample);
        if (isExtended())
        {
            this.flags ^= sample[0] & 0x0F;
        }
        else
        {
            this.flags ^= sample[0] & 0x1F;
        }
        // The unmasked byte is written back so the header later read as associated data is the
        // unprotected one.
        in.setByte(byteOffset, (byte) (this.flags & 0xFF));
        int keyLen = this.flags & 3;
        int keyStart = in.getPosition();
        // Unmasks keyLen + 1 packet-number bytes, using mask bytes 1 to 4.
        for (int i = 0; i <= keyLen; i++)
        {
            in.setByte(keyStart + i, (byte) ((in.getByte(keyStart + i) ^ sample[1 + i]) & 0xFF));
        }
        long value = 0;
        if (keyLen == 0)
        {
            value = in.readByte() & 255;
        }
        else if (keyLen == 1)
        {
            value = in.readShort() & 65535;
        }
        else if (keyLen == 2)
        {
            value = in.readMedium();
        }
        else if (keyLen == 3)
        {
            value = in.readNumber(4);
        }
        return computeNearest(value, keyLen + 1, cipher);
    }

    private void encryptKeyHeader(VarIntBuffer out, int byteOffset, int entropySource, TlsRecordCipher cipher) throws Exception
    {
        // The packet-number length is read from the still unprotected first byte before that byte
        // is masked.
        byte headByte = out.getByte(byteOffset);
        int keyLen = headByte & 3;
        byte[] sample = out.getBytes(entropySource + 4, 16);
        sample = cipher.decryptRecord(sample);
        if (isExtended())
        {
            headByte = (byte) (headByte ^ sample[0] & 0x0F);
        }
        else
        {
            headByte = (byte) (headByte ^ sample[0] & 0x1F);
        }
        out.setByte(byteOffset, (byte) (headByte & 0xFF));
        for (int i = 0; i <= keyLen; i++)
        {
            out.setByte(entropySource + i, (byte) ((out.getByte(entropySource + i) ^ sample[1 + i]) & 0xFF));
        }
    }

    /**
     * Counts the bytes needed to encode the distance from cipher.sequenceNumber, or value + 1 when
     * that number is negative. For example, sequence 1000 and value 1300 give delta 300, which
     * halves to 1 after eight steps, so bits = 9 and the width is 2 bytes.
     */
    private int computeWidth(long value, TlsRecordCipher cipher)
    {
        // Calculate the value width in bytes
        long delta = cipher.sequenceNumber;
        if (delta < 0)
        {
            delta = value + 1;
        }
        else
        {
            delta = value - delta;
        }
        int bits = 1;
        while (delta > 1)
        {
            delta = delta >> 1;
            bits++;
        }
        return (bits + 7) / 8;
    }

    /**
     * Expands a truncated number to the candidate nearest the expected next number. For example,
     * with a 1-byte window (256, half 128) and sequenceNumber 510, the next number is 511. Value 2
     * gives candidate 258, which is at most 383, so the result is 514. The upper bound keeps the
     * result inside 62 bits.
     */
    private long computeNearest(long value, int byteLen, TlsRecordCipher cipher)
    {
        // Calculate which value is numerically nearest to the given value
        int bits = byteLen * 8;
        long next = cipher.sequenceNumber + 1;
        long mask = 1L << bits;
        long halfMask = mask / 2;
        long nextMasked = (next & ~(mask - 1)) | (value);
        long val = 0;
        if (nextMasked <= (next - halfMask) && nextMasked < ((0x3FFFFFFFFFFFFFFFL - mask) + 1))
        {
            val = nextMasked + mask;
        }
        else if (nextMasked > (next + halfMask))
        {
            val = nextMasked - mask;
        }
        else
        {
            val = nextMasked;
        }
        return val;
    }

    /**
     * The packet number is placed in the last 8 bytes of a zeroed array as long as the IV and then
     * XORed with the IV, so the IV must be at least 8 bytes long.
     */
    private byte[] xorMask(byte[] iv, long packetNumber)
    {
        byte[] out = new byte[iv.length];
        ByteUtil.putLong(packetNumber, out, out.length - 8, 8);
        for (int i = 0; i < out.length; i++)
        {
            out[i] ^= iv[i];
        }
        return out;
    }

    /**
     * Bytes needed for the absolute packet number, or -1 above 32 bits.
     */
    private int sizeOfOffset()
    {
        if (this.numericValue <= 255)
        {
            return 1;
        }
        else if (this.numericValue <= 65535)
        {
            return 2;
        }
        else if (this.numericValue <= 16777215)
        {
            return 3;
        }
        else if (this.numericValue <= 4294967295L)
        {
            return 4;
        }
        return -1;
    }

    /**
     * Concatenates the frames' encodings in list order; the list must be non-null here.
     */
    private byte[] serializeItems()
    {
        VarIntBuffer out = new VarIntBuffer();
        for (int i = 0; i < this.items.size(); i++)
        {
            ((QuicFrame) this.items.get(i)).writeTo(out);
        }
        return out.toByteArray();
    }
}
