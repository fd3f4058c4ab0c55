package JalraTor;

/**
 * Binary data includes file content and relevant information
 */
public class BinaryData extends ElementBase {
  private String name = "";
  /**
   * Defaults to an empty name and empty data, so the getters never return null for a
   * default-constructed instance.
   */
  private byte[] data = new byte[] { };
  private boolean compressed = false;

  public BinaryData() {
  }

  public BinaryData(String name, byte[] data, boolean compressed) {
    this.name = name;
    // The constructor keeps the given array as is, while setData stores the result of
    // ByteUtil.copy.
    this.data = data;
    this.compressed = compressed;
  }

  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  /**
   * Get binary data
   *
   * @return the data
   */
  public byte[] getData() {
    return this.data;
  }

  /**
   * @return the compressed
   */
  public boolean isCompressed() {
    return compressed;
  }

  public void setData(byte[] data) {
    this.data = ByteUtil.copy(data);
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Delegates to ElementBase.clone.
    return super.clone();
  }
}
