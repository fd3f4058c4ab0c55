/*
 * Builds and parses HTTP/2 HEADERS frames (type 0x01), covering the optional pad-length and
 * priority fields and the HPACK-compressed header block. toBytes lays out padding, priority and
 * the encoded headers, then hands the payload to the Packet base; parse reverses these steps and
 * decodes the block. Both directions share state with the session reached through the
 * MessageEncoder: separate encoder and decoder dynamic tables, a comma-separated list of
 * connection-specific names, and the header table size. Entries are added to those tables as
 * headers are processed, so frames have to be encoded and decoded in the order they travel on the
 * connection.
 */
package JalraTor;

import java.util.Vector;

class Http2HeadersFrame extends Packet
{
    /**
     * Names checked case-insensitively by isConnectionSpecificHeader; encodeHeaders uses the
     * session's list instead.
     */
    private static final String[] CONNECTION_SPECIFIC_HEADERS = {"connection", 
        "keep-alive",
        "proxy-connection",
        "transfer-encoding",
        "upgrade"
    };
        
    /**
     * When true, literal names and values are Huffman-coded; indexed fields are unaffected.
     */
    private boolean huffman = true;
    
    /**
     * Number of zero bytes appended after the header block; 0 means toBytes does not set the
     * PADDED flag.
     */
    private int padLength = 0;
    
    private int weight = 0;
    
    private int streamDependency = 0;
    
    private Vector headers = new Vector();
    
    private MessageEncoder context = null;
    
    public void setHuffman(boolean huffman)
    {
        this.huffman = huffman;
    }
    
    public Vector getHeaders()
    {
        return headers;
    }

    /**
     * Flag bits follow HTTP/2: 0x01 END_STREAM, 0x04 END_HEADERS, 0x20 PRIORITY; 0x08 PADDED is
     * handled in toBytes and parse.
     */
    public boolean isEndStream()
    {
        return ((this.getStatus() & 0x01) == 0x01);
    }

    public boolean isEndHeaders()
    {
        return ((this.getStatus() & 0x04) == 0x04);
    }

    public boolean isPriority()
    {
        return ((this.getStatus() & 0x20) == 0x20);
    }
    
    public void setEndStream()
    {
        this.setStatus(this.getStatus() | 0x01);
    }

    public void setEndHeaders()
    {
        this.setStatus(this.getStatus() | 0x04);
    }
    
    public Http2HeadersFrame(MessageEncoder context)
    {
        this.context = context;
    }
    
    /**
     * True for any name in the fixed list, and for "te" unless its value is "trailers"; value is
     * read only when the name is "te".
     */
    public static boolean isConnectionSpecificHeader(String header, String value)
    {
        for (int i = 0; i < CONNECTION_SPECIFIC_HEADERS.length; i++)
        {
            if (header.equalsIgnoreCase(CONNECTION_SPECIFIC_HEADERS[i]))
                return true;
            if (header.equalsIgnoreCase("te") && !value.equalsIgnoreCase("trailers"))
                return true;
        }
        return false;
    }

    @Override
    public byte[] toBytes()
    {
        PacketBuffer3 pbs = new PacketBuffer3();
        // The pad-length byte comes first and sets the PADDED flag, so the flag always matches the
        // payload layout.
        if (padLength > 0)
        {
            pbs.writeByteValue(padLength);
            super.setStatus(super.getStatus() | 8);
        }
        // Priority fields are written only if the PRIORITY flag is already set: a 4-byte stream
        // dependency, then a 1-byte weight.
        if (this.isPriority())
        {
            pbs.writeInt(streamDependency);
            pbs.writeByteValue(weight);
        }
        // Encodes the context's header list, not this frame's headers vector, against the
        // session's encoder table.
        pbs.writeBytes(encodeHeaders(this.huffman, this.context.headers, this.context.getSession().getEncoderTable(), this.context.getSession().getConnectionHeaders()));
        if (padLength > 0)
            pbs.writeBytes(new byte[padLength]);
        
        super.setType(0x01);
        super.setPayload(pbs.toArray());
        
        return super.toBytes();
    }
    
    @Override
    public void parse(byte[] data)
    {
        super.parse(data);
        PacketBuffer3 pbs = new PacketBuffer3(super.getPayload());
        if ((super.getStatus() & 8) == 8)
        {
            padLength = pbs.readByte() & 0xFF;
            // The pad length must be smaller than the whole payload; a 10-byte payload allows at
            // most 9.
            if (padLength >= super.getPayloadLength())
                throw new ProtocolException(1, "PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
        }
        if (this.isPriority())
        {
            streamDependency = pbs.readInt();
            weight = pbs.readByte() & 0xFF;
        }
        byte[] tmp = pbs.readRemaining();
        // Passing size = length - padLength keeps the trailing padding out of the header block.
        headers = decodeHeaders(tmp, 0, tmp.length - padLength, this.context);
    }
    
    /**
     * HPACK prefix integer: values below 2^n-1 fit in one byte; larger ones put 2^n-1 in the first
     * byte and the rest in 7-bit groups, low group first, with the high bit marking continuation.
     * Example n=5, 1337: 31, then 1306 gives 154 (26+128) and 10. Callers OR the representation
     * bits into the first byte.
     */
    public static byte[] encodeInteger(int value, int n)
    {
        BinaryBuffer buffer = new BinaryBuffer();
        
        int max = (1 << n) - 1;
        
        if (value < max)
            buffer.appendByte((byte)(value & 0xFF));
        else
        {
            buffer.appendByte((byte)(max & 0xFF));
            value -= max;
            while (value >= 128)
            {
                buffer.appendByte((byte)(((value % 128) + 128) & 0xFF));
                value = value / 128;
            }
            buffer.appendByte((byte)(value & 0xFF));
        }
        
        return buffer.getBytes();
    }
    
    public static int decodeInteger(PacketBuffer3 pbs, int n)
    {
        int mask = (1 << n) - 1;
        // Only the low n bits of the first byte count; the higher bits belong to the
        // representation type. Example n=5 with bytes 31, 154, 10: 31 + 26 + (10 << 7) = 1337.
        int value = (pbs.readByte() & 0xFF) & mask;
        if (value < mask)
            return value;
        
        int m = 0;
        int b = 0;
        do
        {
            // At most five continuation bytes are read (shifts 0 to 28), and the add check keeps
            // the sum from passing Integer.MAX_VALUE.
            if (m > 28)
                throw new ProtocolException(1, "COMPRESSION_ERROR: Header integer exceeds the supported range");
            b = (pbs.readByte() & 0xFF);
            int add = b & 127;
            if (add > ((Integer.MAX_VALUE - value) >> m))
                throw new ProtocolException(1, "COMPRESSION_ERROR: Header integer exceeds the supported range");
            value = value + add * (1 << m);
            m = m + 7;
        } while ((b & 128) == 128);
        
        return value;
    }
    
    public static byte[] encodeHeaders(boolean huffman, Vector headers, HpackDynamicTable table, String connectionHeaders)
    {   
        // An empty session string means no connection-specific names.
        String[] connectionSpecificHeaderList = connectionHeaders.length() > 0 ? ByteUtil.split(connectionHeaders, ",", true) : new String[0];
            
        PacketBuffer3 pbs = new PacketBuffer3();
        
        for (int i = 0; i < headers.size(); i++)
        {
            boolean connectionSpecificHeader = false;
            // Names are lowercased before lookup and storage; values keep their case.
            String name = ((HeaderField)headers.get(i)).getName().toLowerCase();
            String value = ((HeaderField)headers.get(i)).getValue();
            for (int x = 0; x < connectionSpecificHeaderList.length; x++)
            {
                if (name.equalsIgnoreCase(connectionSpecificHeaderList[x]))
                {
                    connectionSpecificHeader = true;
                    break;
                }
            }
            
            // A full name-and-value match is sent as an indexed field: 7-bit index with the top
            // bit set.
            int index = table.indexOf(new HeaderField(name, value));
            if (index != -1)
            {
                byte[] tmp = encodeInteger(index, 7);
                tmp[0] = (byte)(tmp[0] | 0x80);
                pbs.writeBytes(tmp);
            }
            else
            {
                byte[] tmp = null;
                int nameIndex = table.nameIndexOf(name);
                if (nameIndex != -1)
                {
                    // Name found: connection-specific headers use the without-indexing literal
                    // form, a 4-bit index with the high bits cleared; others use incremental
                    // indexing, a 6-bit index with 0x40.
                    if (connectionSpecificHeader)
                    {
                        tmp = encodeInteger(nameIndex, 4);
                        tmp[0] = (byte)(tmp[0] & 0x0F);
                    }
                    else
                    {
                        tmp = encodeInteger(nameIndex, 6);
                        tmp[0] = (byte)(tmp[0] | 0x40);
                    }
                    pbs.writeBytes(tmp);
                }
                else
                {
                    // No name match: a lone 0x00 or 0x40 byte signals that the name follows as a
                    // string literal.
                    if (connectionSpecificHeader)
                        pbs.writeByte((byte)0x00);
                    else
                        pbs.writeByte((byte)0x40);
                    if (huffman)
                    {
                        byte[] tmpBytes = HuffmanCoder.encode(name);
                        int tmpListLength = tmpBytes.length;
                        // The 0x80 bit on the length marks Huffman coding; the length counts
                        // encoded bytes, not characters.
                        tmp = encodeInteger(tmpListLength, 7);
                        tmp[0] = (byte)(tmp[0] | 0x80);
                        pbs.writeBytes(tmp);
                        pbs.writeBytesRange(tmpBytes, 0, tmpListLength);
                    }
                    else
                    {
                        pbs.writeBytes(encodeInteger(name.length(), 7));
                        pbs.writeBytes(ByteUtil.toBytes(name));
                    }
                }
                   
                if (huffman)
                {
                    byte[] tmpBytes = HuffmanCoder.encode(value);
                    int tmpListLength = tmpBytes.length;
                    tmp = encodeInteger(tmpListLength, 7);
                    tmp[0] = (byte)(tmp[0] | 0x80);
                    pbs.writeBytes(tmp);
                    pbs.writeBytesRange(tmpBytes, 0, tmpListLength);
                }
                else
                {
                    pbs.writeBytes(encodeInteger(value.length(), 7));
                    pbs.writeBytes(ByteUtil.toBytes(value));
                }
                
                // Only headers sent in the 0x40 incremental-indexing form are added, since that
                // form tells the receiver to add the same entry; eviction then trims the table to
                // 4096.
                if (!connectionSpecificHeader)
                {
                    table.add(name, value);
                    table.evict(4096);
                }
            }
        }
            
        return pbs.toArray();
    }
    
    private static String decodeString(PacketBuffer3 pbs)
    {
        return decodeString(pbs, Integer.MAX_VALUE);
    }
    
    private static String decodeString(PacketBuffer3 pbs, int end)
    {
        // The Huffman flag is read from the first byte before decodeInteger consumes it.
        boolean isHuffman = (pbs.getByteAt(pbs.getPosition()) & 0x80) == 0x80;
        int len = decodeInteger(pbs, 7);
        // A declared length running past end is rejected before any bytes are read.
        if (len > end - pbs.getPosition())
            throw new ProtocolException(1, "COMPRESSION_ERROR: Header string length exceeds the header block");
        
        if (isHuffman)
            return HuffmanCoder.decode(pbs.readBytes(len));
        else
            return ByteUtil.fromBytes(pbs.readBytes(len));
    }
    
    /**
     * Dispatches on the first byte's high bits: 1xxxxxxx indexed, 01xxxxxx literal with indexing,
     * 0001xxxx literal never indexed, 0000xxxx literal without indexing, 001xxxxx table size
     * update. The last pattern is tested after the others, none of which it matches.
     */
    public static Vector decodeHeaders(byte[] headerFrame, int offset, int size, MessageEncoder context)
    {
        HpackDynamicTable dynamicTable = context.getSession().getDecoderTable();
        
        Vector headers = new Vector();
        
        PacketBuffer3 pbs = new PacketBuffer3(headerFrame);
        
        int end = size - offset;
        
        while (pbs.getPosition() + offset < size)
        {
            int index = 0;
            String name = "";
            String value = "";
            byte b = pbs.getByteAt(pbs.getPosition());
            if ((b & 128) == 128)
            {                                       
                index = decodeInteger(pbs, 7);
                name = dynamicTable.getEntry(index).getName();
                value = dynamicTable.getEntry(index).getValue();
            }
            else if ((b & 64) == 64)
            {
                // A first byte of exactly 0x40 means index 0, so the name follows as a literal;
                // that byte is skipped by hand because decodeString does not consume it.
                if (b != 64)
                {
                    index = decodeInteger(pbs, 6);
                    name = dynamicTable.getEntry(index).getName();
                }
                else
                {
                    pbs.readByte();
                    name = decodeString(pbs, end);
                }
                value = decodeString(pbs, end);
                // Only this form adds to the decoder table, which is then trimmed to the session's
                // header table size.
                dynamicTable.add(name, value);
                dynamicTable.evict(context.getSession().getHeaderTableSize());
            }                   
            else if ((b & 0xF0) == 16)
            {
                if (b != 16)
                {
                    index = decodeInteger(pbs, 4);
                    name = dynamicTable.getEntry(index).getName();
                }
                else
                {
                    pbs.readByte();
                    name = decodeString(pbs, end);
                }
                value = decodeString(pbs, end);
            }
            else if ((b & 15) == b)
            {
                if (b != 0)
                {
                    index = decodeInteger(pbs, 4);
                    name = dynamicTable.getEntry(index).getName();
                }
                else
                {
                    pbs.readByte();
                    name = decodeString(pbs, end);
                }
                value = decodeString(pbs, end);
            }
            else if ((b & 32) == 32)
            {
                // A size update changes the session's table size and evicts at once; it yields no
                // header, hence the continue.
                int newSize = decodeInteger(pbs, 5);
                context.getSession().setHeaderTableSize(newSize);
                dynamicTable.evict(newSize);
                context.getSession().log("HTTP/2 Headers frame received. SETTINGS_HEADER_TABLE_SIZE : " + newSize + ".", "Info");
                continue;
            }
            headers.add(new HeaderField(name, value));
        }
        return headers;
    }
}
