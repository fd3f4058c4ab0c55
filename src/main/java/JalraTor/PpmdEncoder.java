/*
 * PPMd compression stage driven by the state field. State 0 writes a two-byte parameter header,
 * allocates the model and then encodes the same way as state 3. State 3 encodes through a coder
 * bound to this stream until the model returns symbol 1. State 1 finishes, writing the header only
 * if no data pass has run. Each call copies encoded output into the caller's buffer and returns
 * its count, while state 2 and unknown states return 0.
 */
package JalraTor;

class PpmdEncoder extends EncoderStream
{
  private boolean headerWritten = false;

  private PpmdModel model;

  private int order = 16;
  private int memorySize = 64;

  public PpmdEncoder(int order, int memorySize)
  {
    this.order = order;
    this.memorySize = memorySize;

    this.bitBuffer = new BitBuffer2();
    this.state = 0;
    this.bytesIn = 0L;
    this.buffer = new byte[65535];
    this.bufferPos = 0;
    this.bufferLimit = 0;

    init();
  }

  public int encode(byte[] bytes, int offset, int length)
    throws ProtocolException
  {
    try
    {
      switch (this.state)
      {
      case 0:
      {
        // The low 4 bits hold order minus 1 and the higher bits hold memory size minus 1, sent low
        // byte first. Order 16 with size 64 gives 15 | 63 << 4 = 0x3FF, so the bytes are 0xFF then
        // 0x03.
        int w = 0xFFFF & (this.order - 1 | this.memorySize - 1 << 4);
        this.bitBuffer.writeBits(w & 0xFF, 8);
        this.bitBuffer.writeBits(w >>> 8 & 0xFF, 8);

        this.model = new PpmdModel(this.order, this.memorySize);

        if (!(this.model.allocate(0L))) {
          throw new ProtocolException(153, "Memory allocation for PPMd failed!");
        }

        this.state = 3;
        break;
      }
      case 1:
      {
        if (!(this.headerWritten)) {
          int w = 0xFFFF & (this.order - 1 | this.memorySize - 1 << 4);
          this.bitBuffer.writeBits(w & 0xFF, 8);
          this.bitBuffer.writeBits(w >>> 8 & 0xFF, 8);
        }

        if (this.model == null) {
          this.model = new PpmdModel(this.order, this.memorySize);

          if (!(this.model.allocate(0L))) {
            throw new ProtocolException(153, "Memory allocation for PPMd failed!");
          }
        }

        PpmdModel.PpmdModelCoder coder = (new PpmdModel()).new PpmdModelCoder();
        this.model.encode(coder, this.bitBuffer);

        int result = copyOut(bytes, offset, length);

        this.state = 2;
        this.headerWritten = false;
        return result;
      }
      case 3:
        break;
      default:
        return 0;
      }
      this.headerWritten = true;
      PpmdModel.PpmdModelCoder coder = (new PpmdModel()).new PpmdModelCoder(this);

      int symbol = this.model.encode(coder, this.bitBuffer);

      int result = copyOut(bytes, offset, length);

      if (symbol == 1) {
        this.state = 2;
      }
      return result;
    } catch (Exception e) {
    }
    // Every exception raised while encoding, including the allocation failure with code 153, ends
    // up reported as code 101.
    throw new ProtocolException(101, "Error encoding data.");
  }
}
