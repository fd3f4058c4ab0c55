/*
 * Encodes the bytes of a wrapped stream as Base64 text that read() hands out one byte at a time.
 * Each refill reads up to 196,608 raw bytes and encodes them into a reused output buffer. One or
 * two bytes that do not fill a group of three are carried into the next refill, so no group is
 * split across refills. They are padded with '=' only once the source reports end of stream. A
 * line break from the first bytes of SettingsBase.CR and SettingsBase.LF follows every 76 encoded
 * characters, counted across refills.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class Base64InputStream extends InputStream
{

    /**
     * Maps each 6-bit value from 0 to 63 to its output character, filled in standard Base64 order
     * by the static block below.
     */
    private static final char[] alphabet = new char[64];

    static
    {
        int idx = 0;
        alphabet[idx++] = 'A';
        alphabet[idx++] = 'B';
        alphabet[idx++] = 'C';
        alphabet[idx++] = 'D';
        alphabet[idx++] = 'E';
        alphabet[idx++] = 'F';
        alphabet[idx++] = 'G';
        alphabet[idx++] = 'H';
        alphabet[idx++] = 'I';
        alphabet[idx++] = 'J';
        alphabet[idx++] = 'K';
        alphabet[idx++] = 'L';
        alphabet[idx++] = 'M';
        alphabet[idx++] = 'N';
        alphabet[idx++] = 'O';
        alphabet[idx++] = 'P';
        alphabet[idx++] = 'Q';
        alphabet[idx++] = 'R';
        alphabet[idx++] = 'S';
        alphabet[idx++] = 'T';
        alphabet[idx++] = 'U';
        alphabet[idx++] = 'V';
        alphabet[idx++] = 'W';
        alphabet[idx++] = 'X';
        alphabet[idx++] = 'Y';
        alphabet[idx++] = 'Z';
        alphabet[idx++] = 'a';
        alphabet[idx++] = 'b';
        alphabet[idx++] = 'c';
        alphabet[idx++] = 'd';
        alphabet[idx++] = 'e';
        alphabet[idx++] = 'f';
        alphabet[idx++] = 'g';
        alphabet[idx++] = 'h';
        alphabet[idx++] = 'i';
        alphabet[idx++] = 'j';
        alphabet[idx++] = 'k';
        alphabet[idx++] = 'l';
        alphabet[idx++] = 'm';
        alphabet[idx++] = 'n';
        alphabet[idx++] = 'o';
        alphabet[idx++] = 'p';
        alphabet[idx++] = 'q';
        alphabet[idx++] = 'r';
        alphabet[idx++] = 's';
        alphabet[idx++] = 't';
        alphabet[idx++] = 'u';
        alphabet[idx++] = 'v';
        alphabet[idx++] = 'w';
        alphabet[idx++] = 'x';
        alphabet[idx++] = 'y';
        alphabet[idx++] = 'z';
        alphabet[idx++] = '0';
        alphabet[idx++] = '1';
        alphabet[idx++] = '2';
        alphabet[idx++] = '3';
        alphabet[idx++] = '4';
        alphabet[idx++] = '5';
        alphabet[idx++] = '6';
        alphabet[idx++] = '7';
        alphabet[idx++] = '8';
        alphabet[idx++] = '9';
        alphabet[idx++] = '+';
        alphabet[idx++] = '/';
    }

    /**
     * Holds one encoded chunk: 196,608 raw bytes become 262,144 characters plus 3,449 two-byte
     * line breaks, 269,042 bytes in all, which fits in 327,680 with room for the final padding.
     */
    private byte[] buffer = new byte[0x50000];
    /**
     * readPos is the next byte to hand out and bufferEnd the number of valid encoded bytes; when
     * they meet, read() refills.
     */
    private int readPos = 0;
    private int bufferEnd = 0;
    /**
     * Kept across refills so that breaks fall every 76 characters of the whole output, not of each
     * chunk.
     */
    private int lineLength = 0;
    private InputStream source = null;
    private byte[] leftover = new byte[0];
    private boolean sourceEnded = false;

    public Base64InputStream(InputStream src)
    {
        source = src;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {

        // Returns -1 only when not even one byte is available; once a byte is stored, end of
        // stream or an IOException just ends the loop and the count read so far is returned.
        int data = read();
        if (data == -1)
        {
            return -1;
        }

        b[off] = (byte) data;
        int i = 1;

        try
        {
            for (; i < len; i++)
            {
                data = read();
                if (data == -1)
                {
                    return i;
                }
                b[off + i] = (byte) data;
            }
        }
        catch (IOException ignored)
        {
        }

        return i;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read() throws IOException
    {
        if (readPos >= bufferEnd)
        {
            // A refill can produce nothing while the source is still open, for example when it
            // delivers only one or two bytes that go into leftover, so it repeats until output
            // appears or the source ends.
            do
            {
                fillBuffer();
            }
            while (bufferEnd == 0 && !sourceEnded);
            if (bufferEnd == 0)
                return -1;
        }

        return (int) buffer[readPos++];
    }

    @Override
    public void close() throws IOException
    {
        source.close();
    }

    private void fillBuffer() throws IOException
    {
        // Raw chunk size; its encoded form fits in the output buffer
        byte[] raw = new byte[0x30000];

        // Copy leftover bytes from the last chunk
        System.arraycopy(leftover, 0, raw, 0, leftover.length);

        // Fill the rest of the chunk from the source
        int bytesRead = source.read(raw, leftover.length, raw.length - leftover.length);
        // A negative read result marks end of stream and is counted as zero, so the leftover bytes
        // alone are encoded.
        sourceEnded = bytesRead < 0;
        bytesRead = (bytesRead < 0) ? 0 : bytesRead;
        bytesRead = bytesRead + leftover.length;

        // Reset buffer positions
        readPos = 0;
        bufferEnd = 0;

        // Encode every complete group of three bytes; keep the rest for the next chunk
        int blocks = bytesRead / 3;
        // Example: 10 bytes give 3 blocks and a 1-byte leftover copied from raw[9]; at end of
        // stream that byte becomes two characters and '=='.
        leftover = new byte[bytesRead % 3];
        System.arraycopy(raw, bytesRead - leftover.length, leftover, 0, leftover.length);

        for (int i = 0; i < blocks; i++)
        {
            int rawIdx = i * 3;
            // Each group of three bytes splits into four 6-bit indices; the masks drop the sign
            // bits that shifting signed Java bytes brings in.
            buffer[bufferEnd++] = (byte) alphabet[(raw[rawIdx] >> 2) & 0x3F];
            buffer[bufferEnd++] = (byte) alphabet[((raw[rawIdx] << 4) & 0x30) + ((raw[rawIdx + 1] >> 4) & 0xF)];
            buffer[bufferEnd++] = (byte) alphabet[((raw[rawIdx + 1] << 2) & 0x3C) + ((raw[rawIdx + 2] >> 6) & 0x3)];
            buffer[bufferEnd++] = (byte) alphabet[(raw[rawIdx + 2] & 0x3F)];

            lineLength += 4;
            // Each group adds four characters, so the count reaches exactly 76 after 19 groups.
            if (lineLength == 76)
            {
                buffer[bufferEnd++] = SettingsBase.CR[0];
                buffer[bufferEnd++] = SettingsBase.LF[0];
                lineLength = 0;
            }
        }

        // At the end of the input, encode the remaining bytes with padding
        if (sourceEnded)
        {
            // One leftover byte gives two characters and two '=', two bytes give three characters
            // and one '='; bits past the input are zero.
            if (leftover.length > 0)
            {
                if (leftover.length == 1)
                {
                    buffer[bufferEnd++] = (byte) alphabet[(leftover[0] >>> 2) & 0x3F];
                    buffer[bufferEnd++] = (byte) alphabet[(leftover[0] << 4) & 0x30];
                    buffer[bufferEnd++] = (byte) '=';
                    buffer[bufferEnd++] = (byte) '=';
                }
                else if (leftover.length == 2)
                {
                    buffer[bufferEnd++] = (byte) alphabet[(leftover[0] >>> 2) & 0x3F];
                    buffer[bufferEnd++] = (byte) alphabet[((leftover[0] << 4) & 0x30) + ((leftover[1] >>> 4) & 0xF)];
                    buffer[bufferEnd++] = (byte) alphabet[(leftover[1] << 2) & 0x3C];
                    buffer[bufferEnd++] = (byte) '=';
                }
                // Emptying leftover keeps it from being encoded again, so the next refill yields
                // nothing and read() returns -1.
                leftover = new byte[0];

                lineLength += 4;
                if (lineLength == 76)
                {
                    buffer[bufferEnd++] = SettingsBase.CR[0];
                    buffer[bufferEnd++] = SettingsBase.LF[0];
                    lineLength = 0;
                }
            }
        }
    }

}
