/*
 * Reads an underlying stream in chunks of up to 8192 bytes, runs each chunk through the AES
 * cipher's processBlocks, and hands the output to callers. fillInputBuffer and processInputBuffer
 * always run as a pair. After each pair, outputBuffer holds the output of the latest chunk, and
 * outputPosition marks how much of it has already been handed out. Leftover output carries over
 * into the next read call.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class BlockCipherInputStream extends InputStream 
{
    protected AesCipher cipher;

    private InputStream source;
    private byte[] inputBuffer;
    private byte[] outputBuffer;
    private int inputLength;
    private int outputPosition;
    private static final int BUFFER_SIZE = 8192;
    /**
     * Set once source.read reports no more data. From then on no further chunks are read, and the
     * final chunk has already been processed with this flag set as processBlocks' last-block
     * argument.
     */
    private boolean endOfSource;

    public BlockCipherInputStream(InputStream source, byte[] key) throws DataFormatException
    {
        this.source = source;
        this.cipher = createCipher(key);
        this.inputBuffer = new byte[BUFFER_SIZE];
    }

    /**
     * AES in CBC mode (1) with PKCS7 padding (2), the IV carried ahead of the data.
     */
    static AesCipher createCipher(byte[] key) throws DataFormatException
    {
        try
        {
            AesCipher cipher = new AesCipher();
            cipher.setMode(1);
            cipher.setPadding(2);
            cipher.setKey(key);
            cipher.applyOption("IncludeIV=true");
            return cipher;
        }
        catch (CryptoException e)
        {
            throw new DataFormatException(e);
        }
    }

    private void fillInputBuffer() throws IOException
    {
        inputLength = 0;

        while (inputLength < inputBuffer.length)
        {
            // Keeps reading until the buffer is full, because a single read may return fewer bytes
            // than asked for; a return of 0 or -1 is treated as end of input.
            int len = source.read(inputBuffer, inputLength, inputBuffer.length - inputLength);

            if (len <= 0)
            {
                endOfSource = true;
                break;
            }

            inputLength += len;
        }
    }

    private void processInputBuffer()
    {
        // A short final chunk is copied into an array of exactly inputLength bytes, so
        // processBlocks sees only bytes actually read.
        if (inputLength < inputBuffer.length)
        {
            byte[] newBuf = new byte[inputLength];
            System.arraycopy(inputBuffer, 0, newBuf, 0, inputLength);
            outputBuffer = this.cipher.processBlocks(newBuf, endOfSource);
        }
        else
        {
            outputBuffer = this.cipher.processBlocks(inputBuffer, endOfSource);
        }

        outputPosition = 0;
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException 
    {
        if (length == 0) return 0;

        // endOfSource is only set inside fillInputBuffer, which is always followed by
        // processInputBuffer, so outputBuffer is non-null here.
        if (endOfSource)
        {
            if (outputPosition == outputBuffer.length)
            {
                return -1;
            }
        }

        int position = 0;

        if (outputBuffer != null && outputPosition < outputBuffer.length)
        {
            int len = Math.min(outputBuffer.length - outputPosition, length - position);

            System.arraycopy(outputBuffer, outputPosition, buf, offset, len);
            outputPosition += len;
            position += len;
        }

        // Example: a request for 10000 bytes with nothing buffered processes one 8192-byte chunk,
        // copies its output and loops for the rest. Any output beyond the request stays behind
        // outputPosition for the next call.
        while ((position < length) && !endOfSource)
        {
            this.fillInputBuffer();
            this.processInputBuffer();

            int len = Math.min(outputBuffer.length, length - position);
            System.arraycopy(outputBuffer, 0, buf, offset + position, len);
            outputPosition = len;
            position += len;
        }

        return position;
    }

    @Override
    public int read() throws IOException
    {
        byte[] buf = new byte[1];
        if (read(buf) == -1)
        {
            return -1;
        }

        // Masking yields 0 to 255, so a byte such as 0xFF is not confused with the -1 end marker.
        return buf[0] & 0xFF;
    }
}
