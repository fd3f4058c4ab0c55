/*
 * Streams decompressed bytes from the base class's input into its output buffer, driven by a state
 * value. State 0 sets up the decompressor, state 1 copies bytes, state 7 means done, and state 14
 * is the finish request set by markFinished.
 */
package JalraTor;

class InflatingReader extends DecoderBase {
    private Bzip2InputStream inflater = null;
    private RegisteredStreamReader source = null;
    private BitReaderInputStream input = null;

    public InflatingReader() {
    }

    @Override
    protected boolean fillBuffer() {
        try {
            switch(super.state) {
                case 0:
                    // With no input available yet, setup is deferred to a later call.
                    if (super.input.bytesRemaining() < 1) {
                        return false;
                    }

                    this.input = new BitReaderInputStream(super.input, this.source);
                    this.inflater = new Bzip2InputStream(this.input);
                    this.inflater.readHeader();
                    super.state = 1;
                // State 0 falls through so that the first call already starts copying.
                case 1:
                    // A full output returns false and resumes in state 1 on the next call.
                    // Reaching the end of the compressed stream moves to state 7 and returns true.
                    while(super.output.freeSpace() > 0) {
                        int inflated = this.inflater.read();
                        if (inflated == -1) {
                            super.state = 7;
                            return true;
                        }

                        super.output.write(inflated);
                    }

                    return false;
                case 7:
                    return false;
                case 14:
                    super.state = 7;
                    return true;
                default:
                    throw new ProtocolException(199, "End of case statement!");
            }
        } catch (ProtocolException e) {
            // Code 130 is treated as a soft stop that returns false, and any exception that is not
            // a ProtocolException is reported as code 104.
            if (e.getCode() == 130) {
                return false;
            } else {
                throw e;
            }
        } catch (Exception e) {
            throw new ProtocolException(104, "Error decoding compressed data.");
        }
    }

    @Override
    public void markFinished() {
        super.state = 14;
    }

    public void setSource(RegisteredStreamReader source) {
        this.source = source;
    }
}
