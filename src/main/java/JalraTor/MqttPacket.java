package JalraTor;

public class MqttPacket extends ElementBase
{
  private static final String[] typeNames = { "", "CONNECT", "CONNACK",
      "PUBLISH", "PUBACK", "PUBREC", "PUBREL", "PUBCOMP", "SUBSCRIBE",
      "SUBACK", "UNSUBSCRIBE", "UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT" };

  private Buffer buffer = null;
  private int packetType = 0;
  private int flags = 0;
  private int remainingLength = -1;
  private int headerLength = 0;
  private int packetId = -1;

  /**
   * Construct an MQTT packet from the encoded byte stream.
   * 
   * @param bytes
   *          the MQTT packet as a byte array
   */
  public MqttPacket(byte[] bytes)
  {
    this.buffer = new Buffer(bytes);

    // High nibble is the packet type and low nibble the flags; for example, 0x32 gives PUBLISH
    // with QoS 1.
    this.packetType = (bytes[0] & 0xF0) >> 4;
    this.flags = bytes[0] & 0x0F;

    int[] len = new int[1];
    this.remainingLength = MqttPacket.decodeLengthFromBytes(bytes, len);
    this.headerLength = len[0];

    // Skip the remaining length bytes and set position to
    // start of the readable data in the packet payload.
    skipHeader();

    // PUBACK, PUBREC, PUBREL, PUBCOMP, SUBACK and UNSUBACK start with a 2-byte packet id.
    if (this.packetType == 4 || this.packetType == 5 || this.packetType == 6
        || this.packetType == 7 || this.packetType == 9 || this.packetType == 11)
    {
      this.packetId = readUnsignedShort();
      // Repositions to the start of the payload, so the id is read again by later reads.
      skipHeader();
    }
  }

  /**
   * Construct an instance object used to format the MQTT packet.
   * 
   * @param packetType
   *          type of the MQTT packet
   */
  public MqttPacket(int packetType)
  {
    this.packetType = packetType;
    this.flags = 0;

    this.remainingLength = -1;
    this.headerLength = 0;

    this.buffer = new Buffer();
    // Starts with the fixed header byte alone; the length is inserted when toBytes is called.
    this.buffer.writeByte((this.packetType << 4 | this.flags) & 0xFF);
  }

  /**
   * Returns the type of this MQTT packet.
   * 
   * @return type of the MQTT packet
   */
  public int getType()
  {
    return this.packetType;
  }

  /**
   * Test the DUP flag of this MQTT packet.
   * 
   * @return <CODE>true</CODE> if the packet is the duplicated one,
   *         <CODE>false</CODE> otherwise
   */
  public boolean isDup()
  {
    return (this.flags & 0x08) != 0;
  }

  /**
   * Test the RETAIN flag of this MQTT packet.
   * 
   * @return <CODE>true</CODE> if the packet is the retained one,
   *         <CODE>false</CODE> otherwise
   */
  public boolean isRetain()
  {
    return (this.flags & 0x01) != 0;
  }

  /**
   * Returns QoS flags of this MQTT packet.
   * 
   * @return packet QoS flags
   */
  public int getQos()
  {
    return (this.flags & 0x06) >> 1;
  }

  /**
   * Returns the remaining length of this MQTT packet.
   * 
   * @return packet remaining length
   */
  public int getRemainingLength()
  {
    return this.remainingLength;
  }

  /**
   * Returns packet id of this MQTT packet.
   * 
   * @return packet id
   */
  public int getPacketId()
  {
    return this.packetId;
  }

  /**
   * Set the DUP flag in the MTQQ packet header.
   * 
   * @param state
   *          <CODE>true</CODE> to set DUP flag, <CODE>false</CODE> to reset
   *          it
   */
  public void setDup(boolean state)
  {
    if (state)
      this.flags |= 0x08;
    else
      this.flags &= ~0x08;

    // Byte 0 is rewritten so the encoded header stays in step with the flags.
    this.buffer.setByte(0, (byte) ((this.packetType << 4 | this.flags) & 0xFF));
  }

  /**
   * Set the RETAIN flag in the MTQQ packet header.
   * 
   * @param state
   *          <CODE>true</CODE> to set RETAIN flag, <CODE>false</CODE> to reset
   *          it
   */
  public void setRetain(boolean state)
  {
    if (state)
      this.flags |= 0x01;
    else
      this.flags &= ~0x01;

    this.buffer.setByte(0, (byte) ((this.packetType << 4 | this.flags) & 0xFF));
  }

  /**
   * Set the QoS flags in the MQTT packet header.
   * 
   * @param value
   *          the QoS flags value to be set.
   */
  public void setQos(int value)
  {
    // Both QoS bits are cleared first so a lower value fully replaces the old one.
    this.flags &= ~0x06;
    if (value > 0)
      this.flags |= value << 1;

    this.buffer.setByte(0, (byte) ((this.packetType << 4 | this.flags) & 0xFF));
  }

  /**
   * Set the packet id in the MTQQ packet header.
   * 
   * @param packetId
   *          the packet id to be set
   */
  public void setPacketId(int packetId)
  {
    this.packetId = packetId;
  }

  /**
   * Write an array of bytes to the packet payload.
   * 
   * @param bytes
   *          the byte array to write
   */
  public void writeBytes(byte[] bytes)
  {
    this.buffer.writeBytes(bytes);
  }

  /**
   * Write a string to the packet payload.
   * 
   * @param value
   *          the string value to write
   */
  public void writeString(String value)
  {
    byte[] bytes = ByteUtil.stringToBytes(value);

    this.buffer.writeShortValue(bytes.length);
    this.buffer.writeBytes(bytes);
  }

  /**
   * Write a byte value to the packet payload.
   * 
   * @param value
   *          the byte value to write
   */
  public void writeByte(int value)
  {
    this.buffer.writeByte(value);
  }

  /**
   * Write a short value to the packet payload.
   * 
   * @param value
   *          the short value to write
   */
  public void writeShort(int value)
  {
    this.buffer.writeShortValue(value);
  }

  /**
   * Returns the packet as an array of encoded bytes.
   * 
   * @return the encoded packet
   */
  public byte[] toBytes()
  {
    // The length is computed once; after that, toBytes returns the buffer as it is.
    if (this.remainingLength < 0)
      insertRemainingLength();

    return this.buffer.toByteArray();
  }

  /**
   * Skip headers (skip packet type and remaining length bytes) and set data
   * pointer to the first readable byte of the packet payload.
   */
  public void skipHeader()
  {
    // Puts the read position after the type byte and the length bytes.
    this.buffer.seek(this.headerLength + 1);
  }

  /**
   * Returns a single byte read from the MTQQ packet payload.
   * 
   * @return byte read from the packet payload.
   */
  public byte readByte()
  {
    return this.buffer.readByte();
  }

  /**
   * Read a string from the packet payload.
   * 
   * @return string read from the packet payload
   */
  public String readString()
  {
    int length = this.buffer.readShort();
    byte[] bytes = this.buffer.readBytes(length);

    return ByteUtil.bytesToString(bytes);
  }

  /**
   * Read an unsigned short value from the packet payload.
   * 
   * @return short value read from the packet data
   */
  public int readUnsignedShort()
  {
    return this.buffer.readShort() & 0xFFFF;
  }

  /**
   * Read an array of bytes from packet data.
   * 
   * @param length
   *          number of bytes to read
   * 
   * @return byte array read from the packet data
   */
  public byte[] readBytes(int length)
  {
    return this.buffer.readBytes(length);
  }

  /**
   * Returns the data pointer of the packet data.
   * 
   * @return the current buffer position
   */
  public int getOffset()
  {
    return this.buffer.position;
  }

  /**
   * Read a remaining length field from the packet data.
   * 
   * @return the packet remaining length
   */
  public int readRemainingLength()
  {
    return decodeLength(this.buffer, null);
  }

  /**
   * Decode the remaining length field at current position of the specified
   * buffer.
   * 
   * @param buffer
   *          the buffer to decode
   * @param num
   *          where to store the number of bytes reads (may be <CODE>null</CODE>
   *          )
   * 
   * @return the decoded remaining length
   */
  public static int decodeLength(Buffer buffer, int[] num)
  {
    int len = 0;
    int bc = 0;
    int multiplier = 1;

    while (true)
    {
      byte digit = buffer.readByte();

      ++bc;
      // Base-128 little-endian groups; for example, bytes 0xC1 0x02 give 65 + 2 * 128 = 321.
      len += (digit & 0x7F) * multiplier;
      multiplier *= 128;

      if ((digit & 0x80) == 0)
        break;
    }

    if (num != null)
      num[0] = bc;

    return len;
  }

  /**
   * Returns the name of the type for the specified type identifier.
   * 
   * @param type
   *          the MQTT packet type
   * 
   * @return the corresponding MQTT packet type name
   */
  public static String typeName(int type)
  {
    if (type < 1 || type > 14)
      return "UNKNOWN";

    return MqttPacket.typeNames[type];
  }

  /**
   * Parses an MQTT packet from a byte queue.
   */
  public static MqttPacket parse(ByteQueue queue)
  {
    if (queue.size() < 2)
      return null;

    // Five bytes are enough for the type byte plus at most four length bytes.
    byte[] bytes = queue.size() > 5 ? queue.copyBytes(0, 5) : queue.toArray();
    MqttPacket packet = null;

    int[] len = new int[1];
    int remainingLength = MqttPacket.decodeLengthFromBytes(bytes, len);
    // -1 means the length field is still incomplete, so the queue is left untouched.
    if (remainingLength == -1)
      return null;

    int packetLength = 1 + len[0] + remainingLength;
    if (packetLength > queue.size())
      return null;

    // Only PUBLISH (type 3) gets its own subclass.
    int packetType = bytes[0] >> 4;

    packet = (packetType == 3) ? new PublishPacket(queue.copyBytes(0, packetLength))
        : new MqttPacket(queue.copyBytes(0, packetLength));

    // Bytes are removed only after a full packet is built, so a partial packet stays queued.
    queue.removeBytes(0, packetLength);

    return packet;
  }

  /*
   * Decode the remaining length field at current position of the specified
   * buffer.
   */
  private static int decodeLengthFromBytes(byte[] bytes, int[] num)
  {
    int len = 0;
    int bc = 0;
    int multiplier = 1;

    // Reading starts at index 1 because byte 0 is the fixed header.
    for (int i = 1;; ++i)
    {
      if (i >= bytes.length)
        return -1;

      byte digit = bytes[i];

      ++bc;
      len += (digit & 0x7F) * multiplier;
      multiplier *= 128;

      if ((digit & 0x80) == 0)
        break;
    }

    if (num != null)
      num[0] = bc;

    return len;
  }

  /*
   * Encode a packet remaining length into the specified stream.
   */
  protected void insertRemainingLength()
  {
    this.remainingLength = this.buffer.getLength() - 1;
    byte header = this.buffer.getByte(0);
    byte[] payload = this.buffer.getBytes(1, this.remainingLength);

    this.headerLength = 0;
    long number = this.remainingLength;
    byte[] bytes = new byte[4];

    do
    {
      byte digit = (byte) (number % 128L);
      number /= 128L;

      // The top bit is set on every byte except the last one.
      if (number > 0L)
        digit |= 0x80;

      bytes[this.headerLength++] = digit;
    } while (number > 0L && this.headerLength < 4);

    // Rebuild the packet header.
    this.buffer.reset();
    this.buffer.writeByte(header);
    this.buffer.writeBytesRange(bytes, 0, this.headerLength);
    this.buffer.writeBytes(payload);
  }
}
