package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the task that transfers data from
 * one stream to the other.
 */

class StreamTransferTask extends CompressionCoder
{
    /**
     * The input stream to transfer from.
     */
    private InputStream itsInputStream;

    /**
     * The output stream to transfer to.
     */
    private OutputStream itsOutputStream;

    /**
     * Properties.
     */
    private byte[] itsProperties;

    /**
     * Constructor.
     *
     */
    public StreamTransferTask()
    {
        // The value is passed unchanged to CompressionCoder; its meaning is set there.
        super(196865L);
    }

    /**
     * Creates transferer and transfers.
     * @throws ProtocolException
     */
    @Override
    public void code() throws ProtocolException
    {
        // The input size is read but not used; only the output size limits the transfer.
        getInProperty(0).getLength();
        long outSize = getOutProperty(0).size();

        try
        {
            // A new StreamCoder is made per call, so properties apply only to this run.
            StreamCoder coder = new StreamCoder();
            // A null or empty property array leaves the coder with its own defaults.
            if (itsProperties != null && itsProperties.length > 0)
            {
                coder.setProperties(itsProperties);
            }
            // Both streams must already be set through setInProperty and setOutProperty, or null
            // streams reach the coder.
            coder.code(itsInputStream, itsOutputStream, outSize);
        }
        catch (IOException e)
        {
            // IOException is wrapped so callers handle a single exception type.
            throw new ProtocolException(e);
        }
    }

    /**
     * Sets coder's properties.
     */
    @Override
    public void setProperties(byte[] properties)
    {
        itsProperties = properties;
    }

    /**
     * Sets an input property.
     *
     * @param relationIndex the property index
     * @param property input property
     *
     * @throws ProtocolException
     */
    @Override
    public void setInProperty(int relationIndex, InputStreamSource property) throws ProtocolException
    {
        super.setInProperty(relationIndex, property);
        // The stream is cached once; replacing the property later without calling this again keeps
        // the old stream.
        itsInputStream = property.getInputStream();
    }

    /**
     * Sets an output property.
     *
     * @param relationIndex the property index
     * @param property output property
     *
     * @throws ProtocolException
     */
    @Override
    public void setOutProperty(int relationIndex, ByteSink6 property) throws ProtocolException
    {
        super.setOutProperty(relationIndex, property);
        // The stream is cached once, like the input stream above.
        itsOutputStream = property.getStream();
    }
}
