package JalraTor;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes raw deflate data (no zlib or gzip wrapper) through java.util.zip.Inflater. Compressed
 * bytes are fed in as they arrive and decoded bytes are read out; bytes that follow the end of
 * the deflate data, such as a checksum trailer, stay available through takeRemaining.
 * Subclasses decode other formats in steps instead: fed bytes go to input, fillBuffer decodes
 * what it can into output, and state 7 marks the end of the decoded data.
 */
class DecoderBase
{
    private final Inflater inflater = new Inflater(true);
    private final boolean staged = getClass() != DecoderBase.class;
    protected int state = 0;
    protected BitBuffer input = new BitBuffer();
    protected SlidingWindow output = staged ? new SlidingWindow(65536) : null;
    private byte[] inputData = new byte[0];
    private int inputOffset = 0;
    private int inputLength = 0;
    private boolean inputEnded = false;
    private int lastDecoded = 0;

    public void feed(byte[] data, int offset, int length)
    {
        if (staged)
        {
            input.setBuffer(data, offset, length);
            return;
        }
        inputData = data;
        inputOffset = offset;
        inputLength = length;
        inflater.setInput(data, offset, length);
    }

    public void setInput(byte[] data, int offset, int length)
    {
        feed(data, offset, length);
    }

    /**
     * Tells the decoder that no more input will come; a stream cut short then ends where its data
     * ran out.
     */
    public void finishInput()
    {
        markFinished();
    }

    public void markFinished()
    {
        inputEnded = true;
    }

    /**
     * Builds the code tables that a staged decoder decodes by, from its constructor; the Inflater
     * builds its own.
     */
    protected void initCodeTables()
    {
    }

    /**
     * One decoding step of a subclass; it returns true when it reaches the end of the data.
     */
    protected boolean fillBuffer()
    {
        throw new ProtocolException(199, "Internal error.");
    }

    /**
     * Decodes into out and returns the count, 0 when more input is needed or the data has ended.
     */
    public int read(byte[] out, int offset, int length)
    {
        if (staged)
        {
            if (output.available() == 0 && state != 7)
                fillBuffer();
            return output.read(out, offset, length);
        }
        if (length <= 0 || inflater.finished())
        {
            lastDecoded = 0;
            return 0;
        }
        try
        {
            lastDecoded = inflater.inflate(out, offset, length);
        }
        catch (DataFormatException e)
        {
            throw new ProtocolException(104, "Error decoding compressed data.");
        }
        return lastDecoded;
    }

    public int decode(byte[] out, int offset, int length)
    {
        return read(out, offset, length);
    }

    /**
     * Decodes one whole piece of input, such as a message that ends in a sync flush, and returns
     * all the bytes it gives.
     */
    public byte[] inflate(byte[] data, int offset, int length)
    {
        feed(data, offset, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = read(chunk, 0, chunk.length)) > 0)
        {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    public boolean isFinished()
    {
        if (staged)
            return state == 7 && output.available() == 0;
        return inflater.finished() || (inputEnded && inflater.needsInput());
    }

    public boolean needsInput()
    {
        if (staged)
            return !isFinished();
        return !inflater.finished() && inflater.needsInput();
    }

    /**
     * Input bytes not yet decoded; 0 once the data has ended or the last call decoded nothing.
     */
    public int getRemaining()
    {
        if (inflater.finished() || lastDecoded == 0)
            return 0;
        return inflater.getRemaining();
    }

    /**
     * Takes up to count of the input bytes that follow the end of the deflate data.
     */
    public byte[] takeRemaining(int count)
    {
        int left = inflater.finished() ? inflater.getRemaining() : 0;
        int n = Math.min(count, left);
        byte[] taken = new byte[n];
        int start = inputOffset + inputLength - left;
        System.arraycopy(inputData, start, taken, 0, n);
        inflater.setInput(inputData, start + n, left - n);
        return taken;
    }
}
