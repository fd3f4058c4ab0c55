package JalraTor;

/**
 * A ring of decoded bytes: a decoder writes into it while there is free space, and the reader
 * takes the bytes out in the order they were written.
 */
class SlidingWindow
{
    private final byte[] window;
    private int start = 0;
    private int count = 0;

    public SlidingWindow(int size)
    {
        window = new byte[size];
    }

    public int freeSpace()
    {
        return window.length - count;
    }

    public int available()
    {
        return count;
    }

    public void write(int value)
    {
        if (count == window.length)
            throw new ProtocolException(199, "Window overflow.");
        window[(start + count++) % window.length] = (byte) value;
    }

    /**
     * Takes up to length bytes out of the window and returns how many were taken.
     */
    public int read(byte[] out, int offset, int length)
    {
        int n = Math.min(length, count);
        for (int i = 0; i < n; i++)
        {
            out[offset + i] = window[start];
            start = (start + 1) % window.length;
        }
        count -= n;
        return n;
    }
}
