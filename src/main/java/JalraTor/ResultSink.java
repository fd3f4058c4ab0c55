package JalraTor;

/**
 * Receives byte data from a source.
 */
public interface ResultSink {
    /**
     * Signals that no more bytes will arrive.
     */
    void finish();

    void writeBytes(byte[] b, int off, int len);

    void writeRaw(byte[] b, int off, int len);

    void setSource(ByteSink3 source);
}
