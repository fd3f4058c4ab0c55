package JalraTor;

/**
 * A received PUBLISH packet: its variable header holds the topic name, then a packet id when the
 * QoS is above 0; reads go on from the application payload.
 */
public class PublishPacket extends MqttPacket
{
  public PublishPacket(byte[] bytes)
  {
    super(bytes);
    readString();
    if (getQos() > 0)
      setPacketId(readUnsignedShort());
  }
}
