/*
 * Turns chunks that a ChunkSink writes into a pending TextBuffer into a byte stream. refill asks
 * the source for more only when pending is empty. It then moves at most 131072 bytes into the
 * fixed chunk array and discards them from pending, so a larger chunk is handed out over several
 * refills. Both read methods consume chunk between pos and limit, and a refill that leaves limit
 * at 0 means end of stream.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream2 extends InputStream
{
	// holds bytes for the current chunk
	private byte[] chunk;
	/**
	 * Index of the next byte to return from chunk; pos >= limit means the current chunk is used
	 * up.
	 */
	private int pos = 0;
	// position of the end of the data in the current chunk
	private int limit = 0;
	
	// holds chunks that have not been extracted yet
	private TextBuffer pending = new TextBuffer();
	
	private ChunkSink source;
	
	ChunkedInputStream2(ChunkSink source)
	{
	    super();
	    
		chunk = new byte[131072];
		
		this.source = source;
	}

    @Override
	public int read() throws IOException
	{
		if (pos >= limit)
		{
			refill();
			if (limit == 0)
				return -1;
		}
		// Masking with 0xFF returns the byte as 0 to 255, so only end of stream yields -1.
		return chunk[pos++] & 0xFF;
	}

    @Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int count;
		int n;
		// The first byte comes through read(), so -1 is returned only when nothing at all is
		// available; a later empty refill ends the loop and returns the count copied so far.
		int r = read();
		if (r == -1)
			return r;
		b[off] = (byte) r;
		count = 1;
		--len;
		while (len > 0)
		{
			if (pos >= limit)
			{
				refill();
				if (limit == 0)
					return count;
			}
			n = (len < limit - pos ? len : limit - pos);
			System.arraycopy(chunk, pos, b, count + off, n);
			len -= n;
			pos += n;
			count += n;
		}
		return count;
	}

    @Override
    public int available() throws IOException 
    {
        return 0;
    }
    
    void refill()
    {
        pos = 0;
        limit = 0;

        if(pending.size() <= 0)
            source.fill(pending);

        if(pending.size() > 0)
        {
            limit = pending.size();
            if(limit >= 131072) limit = 131072;
            
            System.arraycopy(pending.array(), 0, chunk, 0, limit);
            pending.discard(limit);
        }
    }
}
