package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * A window of length bytes starting at start over a shared source; position is absolute in the
 * source, while getPosition gives the offset within the window.
 */
class SeekableCacheStream extends InputStream implements InputStreamSource
{
    DataSource2 source;
    long position;
    long end;
    long start;
    boolean deferSeek = false;

    /// <summary>
    /// Constructs an instance of a seekable cache stream.
    /// </summary>
    /// <param name="source">Provides the underlying data source for reading data.</param>
    /// <param name="position">Provides the seek offset of the substream.</param>
    /// <param name="length">Provides the length of the substream.</param>
    public SeekableCacheStream(DataSource2 source, long position, long length) throws DriverException2
        {
        this.source = source;

        start = position;
        this.position = position;
        end = position + length;

        deferSeek = false;

        try
            {
            // The source is seeked at once, so reads with deferred seeking start at the window's
            // start.
            source.seek(this.position);
            }
        catch (IOException e)
            {
            throw new DriverException2(e);
            }
        }

    /// <summary>
    /// Sets a value indicating whether the seek before each read operation is skipped.
    /// </summary>
    public void setDeferSeek(boolean value)
        {
        deferSeek = value;
        }

    /// <summary>
    /// Gets a value indicating the number of bytes available for reading in the stream.
    /// </summary>
    @Override
    public int available()
        {
        // This narrows to int, so windows of more than 2^31-1 remaining bytes do not report
        // correctly.
        return (int)(end - position);
        }

    /// <summary>
    /// Reads a single byte from the stream.
    /// </summary>
    /// <returns>Returns the next byte from the stream, or -1 if the end has been reached.</returns>
    @Override
    public int read() throws IOException
        {
        if (position == end)
            return -1;

        // Without deferred seeking, each read seeks first, so other users of the shared source may
        // move it between reads. With deferred seeking, the source is not seeked here.
        if (!deferSeek)
            source.seek(position);
        position++;

        return source.readByte() & 0xff;
        }

    /// <summary>
    /// Reads more than one byte from the stream.
    /// </summary>
    /// <param name="buffer">Provides the buffer to read into.</param>
    /// <param name="index">Provides the start index to read into.</param>
    /// <param name="count">Provides the number of bytes to read.</param>
    /// <returns>Returns the number of bytes actually read.</returns>
    @Override
    public int read(byte buffer[], int index, int count) throws IOException
        {
        // Reads are clamped to the window, and -1 is returned only once it is empty.
        if (count > end - position)
            {
            count = (int)(end - position);
            if (count == 0)
                return -1;
            }

        if (!deferSeek)
            source.seek(position);

        int bytesRead = source.read(buffer, index, count);
        if (bytesRead > 0)
            position += (long)bytesRead;

        return bytesRead;
        }

    /// <summary>
    /// Skips ahead in the stream.
    /// </summary>
    /// <param name="offset">Provides the length to skip.</param>
    /// <returns>Returns the number of bytes skipped.</returns>
    @Override
    public long skip(long offset) throws IOException
        {
        if (offset < 0)
            return (long)0;

        if (offset > end - position)
            offset = end - position;

        position += offset;

        // Only in deferred mode does skip move the source; otherwise the next read seeks anyway.
        if (deferSeek)
            source.seek(position);

        return offset;
        }

	/// <summary>
	/// Gets the current position in the stream.
	/// </summary>
	@Override
	public long getPosition()
        {
        return position - start;
        }

	/// <summary>
	/// Closes the stream - does nothing for seekable cache stream.
	/// </summary>
	@Override
	public void close()
        {
        }

    /// <summary>
    /// Gets the total number of bytes available in the stream.
    /// </summary>
    @Override
    public long getLength()
        {
        return end - start;
        }

    /// <summary>
    /// Gets the stream to provide bytes from.
    /// </summary>
    @Override
    public InputStream getInputStream()
        {
        return this;
        }
}
