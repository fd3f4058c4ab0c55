package JalraTor;

/**
 * Plain holder for one sequenced payload and its checksum bytes.
 */
class Frame {
  public int sequence;

  public byte[] payload;

  public byte[] checksum;
}
