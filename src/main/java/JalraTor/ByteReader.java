/*
 * Sequential cursor that decodes single bytes, byte runs and unsigned 16-, 24-, 32-bit and 64-bit
 * integers, in either byte order, from one array. Each read advances the position by its width.
 * setPosition and skip move the cursor without any check, and getBuffer exposes the array itself,
 * so callers can mix direct array access with cursor reads.
 */
package JalraTor;

/**
 * Cursor over a byte array slice; only read(byte[], int, int) checks the limit, the other reads
 * fail only at the array bounds.
 */
class ByteReader {
  private final byte[] buffer;

  private int position;

  private final int limit;

  protected ByteReader(byte[] array, int offset, int length) {
    this.buffer = array;
    this.position = offset;
    // Limit is an exclusive end: offset 4 and length 6 give limit 10.
    this.limit = this.position + length;
  }

  protected void setPosition(int value) {
    this.position = value;
  }

  protected int getPosition() {
    return this.position;
  }

  protected byte[] getBuffer() {
    return this.buffer;
  }

  /**
   * Copies up to length bytes, as many as remain before the limit; -1 once none remain.
   */
  protected int read(byte[] target, int offset, int length) {
    // Example: limit 10, position 8, length 5 gives a count of 2, so only 2 bytes are copied.
    int count = Math.min(length, this.limit - this.position);
    if (count <= 0) {
      // A zero-length request returns 0 even at the end, so only a non-empty request signals end
      // with -1.
      return length == 0 ? 0 : -1;
    }
    System.arraycopy(this.buffer, this.position, target, offset, count);
    this.position += count;
    return count;
  }

  protected int readByte() {
    // Returns the byte sign-extended, -128 to 127, not masked to 0 to 255.
    return this.buffer[this.position++];
  }

  protected int readUnsignedShortBE() {
    // Bytes 12 34 give 0x1234; masking each byte keeps its sign out of the result.
    int res = (((int) this.buffer[this.position] & 0xFF) << 8) | ((int) this.buffer[this.position + 1] & 0xFF);
    this.position += 2;
    return res;
  }

  protected int readUnsignedShortLE() {
    // Little-endian: bytes 34 12 give 0x1234.
    int res = ((int) this.buffer[this.position] & 0xFF) | (((int) this.buffer[this.position + 1] & 0xFF) << 8);
    this.position += 2;
    return res;
  }

  protected int readUnsignedMediumBE() {
    int res = (((int) this.buffer[this.position] & 0xFF) << 16) | (((int) this.buffer[this.position + 1] & 0xFF) << 8)
        | ((int) this.buffer[this.position + 2] & 0xFF);
    this.position += 3;
    return res;
  }

  protected int readUnsignedMediumLE() {
    int res = (((int) this.buffer[this.position + 2] & 0xFF) << 16) | (((int) this.buffer[this.position + 1] & 0xFF) << 8)
        | ((int) this.buffer[this.position] & 0xFF);
    this.position += 3;
    return res;
  }

  protected int readIntBE() {
    int res = (((int) this.buffer[this.position] & 0xFF) << 24) | (((int) this.buffer[this.position + 1] & 0xFF) << 16)
        | (((int) this.buffer[this.position + 2] & 0xFF) << 8) | ((int) this.buffer[this.position + 3] & 0xFF);
    this.position += 4;
    return res;
  }

  protected int readIntLE() {
    int res = ((int) this.buffer[this.position] & 0xFF) | (((int) this.buffer[this.position + 1] & 0xFF) << 8)
        | (((int) this.buffer[this.position + 2] & 0xFF) << 16) | (((int) this.buffer[this.position + 3] & 0xFF) << 24);
    this.position += 4;
    return res;
  }

  protected long readLongBE() {
    long res = 0;
    for (int i = 0; i < 8; i++) {
      // Each byte is masked and then cast to long before shifting, so shifts past 31 bits keep
      // their bits and no sign extension leaks in.
      res |= ((long) ((int) this.buffer[this.position + i] & 0xFF)) << ((7 - i) * 8);
    }
    this.position += 8;
    return res;
  }

  protected long readLongLE() {
    long res = 0;
    for (int i = 0; i < 8; i++) {
      res |= ((long) ((int) this.buffer[this.position + i] & 0xFF)) << (i * 8);
    }
    this.position += 8;
    return res;
  }

  protected byte readSignedByte() {
    return this.buffer[this.position++];
  }

  protected byte[] readBytes(int len) {
    byte[] val = new byte[len];
    // Copies into a new array, so later writes to the shared buffer leave the result unchanged.
    System.arraycopy(this.buffer, this.position, val, 0, len);
    this.position += len;
    return val;
  }

  protected void skip(int value) {
    // A negative value moves the cursor back; nothing checks the result against the limit.
    this.position += value;
  }
}
