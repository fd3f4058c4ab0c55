/*
 * Gives string, byte and stream access to an ArchiveStreamComponent and relays Http3Frame
 * callbacks. Each public operation calls one delegate method and rethrows a ProtocolException
 * wrapped in ChannelException. The callback methods pass their arguments unchanged to the
 * TransferListener when one is set.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

public class OdbcConnection implements Http3Frame
{
    /**
     * Holds the text, value, bytes and streams; the accessors and stream methods below read or
     * change it rather than fields here.
     */
    private ArchiveStreamComponent delegate = null;
    
    /**
     * May be null, in which case the callbacks are dropped.
     */
    private TransferListener listener = null;
    
    public OdbcConnection()
    {
        this(null);
    }

    public OdbcConnection(TransferListener listener)
    {
        this(listener, null);
    }
    
    /**
     * The delegate is built with this object and with context, or this again when context is null.
     */
    public OdbcConnection(TransferListener listener, Object context)
    {
        this.listener = listener;
        
        try
        {
            delegate = new ArchiveStreamComponent(this, context != null ? context : this);
            // closed is held true while the state check and the empty archive and target file
            // names are applied.
            delegate.closed = true;
            delegate.validateState(false);
            ((StreamingSink)delegate).setArchiveName("");
            delegate.setTargetFileName("");
        }
        catch (ProtocolException e)
        { }
        
        // Runs after the try block even if a step above threw, so a setup failure still leaves
        // closed false.
        delegate.closed = false;
    }

	public void setListener(TransferListener listener)
	{
		this.listener = listener;
	}

    public String getText()
    {
        return delegate.getArchiveName();
    }
    
    public void setText(String value)
    {
        try
        {
            ((StreamingSink)delegate).setArchiveName(value);
        }
        catch (ProtocolException e)
        {
            // These methods declare no throws clause, so ChannelException is unchecked and callers
            // are not forced to handle it.
            throw new ChannelException(e);
        }
    }
    
    public String getValue()
    {
        return delegate.getTargetFileName();
    }
    
    public void setValue(String value)
    {
        try
        {
            delegate.setTargetFileName(value);
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public byte [] getBytes()
    {
        return delegate.getArchiveBytes();
    }
    
    public void setBytes(byte [] value)
    {
        try
        {
            // Cloning the array means later changes by the caller do not reach the delegate; null
            // passes through as null.
            delegate.setArchiveBytes(value != null ? value.clone() : null);
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public void setBytesRange(byte [] buf, int offset, int length)
    {
        try
        {
            delegate.setArchiveBytes(ByteUtil.copyRange(buf, offset, length));
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public void setEncodedText(String encodedText)
    {
        try
        {
            // The delegate's encoding is read at call time.
            delegate.setArchiveBytes(ByteUtil.encode(encodedText, delegate.getEncoding()));
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    /**
     * setBytes and its variants replace content through setArchiveBytes, while the append methods
     * pass their bytes to writeArchive.
     */
    public void appendBytes(byte [] suffixBytes)
    {
        try
        {
            delegate.writeArchive(suffixBytes != null ? suffixBytes.clone() : null);
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public void appendBytesRange(byte [] buf, int offset, int length)
    {
        try
        {
            delegate.writeArchive(ByteUtil.copyRange(buf, offset, length));
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public void appendEncodedText(String encodedText)
    {
        try
        {
            delegate.writeArchive(ByteUtil.encode(encodedText, delegate.getEncoding()));
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    /**
     * The method names differ from what they call: flush calls abort, close calls compress, reset
     * calls decompress and finish calls reset.
     */
    public void flush()
    {
        try
        {
            delegate.abort();
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public void close()
    {
        try
        {
            delegate.compress();
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }

    public String findValue(String originalTypeName)
    {
        try
        {
            return delegate.applyConfigProperty(originalTypeName);
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }

    public void reset()
    {
        try
        {
            delegate.decompress();
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public void finish()
    {
        try
        {
            delegate.reset();
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    /**
     * readFrom and writeTo set the input and output stream through the delegate's StreamingSink
     * view; appendFrom uses setSourceStream instead.
     */
    public void readFrom(InputStream istream)
    {
        try
        {
            ((StreamingSink)delegate).setInputStream(istream);
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public void writeTo(OutputStream ostream)
    {
        try
        {
            ((StreamingSink)delegate).setOutputStream(ostream);
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public void appendFrom(InputStream istream)
    {
        try
        {
            delegate.setSourceStream(istream);
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    public void release()
    {
        try
        {
            // Only release checks for a null delegate.
            if (delegate != null)
                delegate.toggleClosed();
        }
        catch (ProtocolException e)
        {
            throw new ChannelException(e);
        }
    }
    
    @Override
    public void onFlags(int errs, boolean [] hashes)
    {
        if(listener != null) listener.onFlags(errs, hashes);
    }
    
    @Override
    public void onCode(int code)
    {
        if(listener != null) listener.onCode(code);
    }
    
    @Override
    public void onStatus(String message, int totalCount, int appliedCount, String errorMessage, boolean [] healthFlags)
    {
        if(listener != null) listener.onStatus(message, totalCount, appliedCount, errorMessage, healthFlags);
    }
    
    @Override
    public void onHeaders(String [] headers, boolean [] d)
    {
        if(listener != null) listener.onHeaders(headers, d);
    }
    
    @Override
    public void onChunk(byte[] chunk, String result, long pos, int rowCount)
    {
        if(listener != null) listener.onChunk(chunk, result, pos, rowCount);
    }
}
