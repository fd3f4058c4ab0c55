/*
 * Decodes PPMd-compressed data as a state machine driven by repeated fillBuffer calls. The first
 * call reads a 16-bit header, then builds and allocates the model; later calls decode into the
 * output until the model signals the end of the stream. reset moves to a state that restarts the
 * model and decodes once before marking the stream finished.
 */
package JalraTor;

class PpmdDecoder
extends DecoderBase {
    private long memorySize = 0;
    private PpmdModel model;

    public PpmdDecoder(long memorySize) {
        this.memorySize = memorySize;
    }

    @Override
    protected boolean fillBuffer() {
        try {
            switch (this.state) {
                case 0: {

                    int maxOrderMemSize = this.input.readBits(16);
                    if(maxOrderMemSize == -1)
                        throw new ProtocolException(130, "Out of input.");

                    // The low four bits hold the order minus one, and the next eight bits hold the
                    // allocation size minus one. For example, header 0x0A5 gives order 6 and size
                    // 11, while a low nibble of 0 gives order 1, which is rejected.
                    int maxOrder = (maxOrderMemSize & 0xf) + 1;
                    int memsize = ((maxOrderMemSize>>4)& 0xff) + 1;
                    if (maxOrder < 2 || maxOrder > 16) {
                        throw new ProtocolException(101, "Bad model order.");
                    }
                    if (memsize < 1 || memsize > 256) {
                        throw new ProtocolException(101, "Bad allocation size.");
                    }
                    this.model = new PpmdModel(maxOrder, memsize);
                    if (!this.model.allocate(this.memorySize - 2)) {
                        throw new ProtocolException(153, "Memory allocation for PPMd failed!");
                    }
                    this.state = 1;
                    break;
                }
                case 1:
                    break;
                case 7:
                    return false;
                case 14:
                    this.model.restart(0);
                    this.model.decode(this.input, this.output);
                    this.state = 7;
                    return true;
                default:
                    throw new ProtocolException(199, "End of case statement!");
            }
            // a result of 1 marks the end of the stream
            switch (this.model.decode(this.input, this.output)) {
                case 0:
                    return false;
                case 1:
                    this.state = 7;
                    return true;
                case 2:
                    return false;
                default:
                    return false;
            }
        }
        catch (ProtocolException e) {
            // Running out of input ends the fill quietly with false instead of failing. Other
            // protocol errors propagate, and any other exception is wrapped as a generic decoding
            // error.
            if(e.getCode() == 130)
                return false;
            throw e;
        }
        catch (Exception e) {
            throw new ProtocolException(101, "Error decoding compressed data.");
        }
    }

    @Override
    public void reset() {
        this.state = 14;
    }


}
