/*
 * Moves data over one TCP connection for a ConnectionContext2, either by connecting out (start) or
 * by accepting a single socket (setListening). The mode sets the direction: mode 2 sends an input
 * stream, mode 3 writes received bytes to an output stream, mode 1 passes raw bytes to the
 * context, and modes 4 to 6 decode received text for the context. An optional DeflateCodec
 * compresses data that is sent and decompresses data that is received. onDisconnected clears the
 * mode and the codec before the next transfer.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Handles file upload/download operations over TCP connections.
 * Manages file streaming between local file system and remote endpoints.
 */
class LocalFileTransfer extends AbstractTcpListener
{

    // Core components for file transfer operations
    private ConnectionContext2 connection = null;
    /**
     * Counts uncompressed bytes: taken before compression when sending and after decompression
     * when receiving; setBytesTransferred can preset or reset it.
     */
    private long bytesTransferred = 0;
    private int mode = 0;
    private InputStream input = null;
    private OutputStream output = null;
    private boolean pending = false;
    /**
     * Non-null while transcoding; it switches both directions to compressed data and makes
     * deliverData split lines itself.
     */
    private DeflateCodec transcoder = null;
    /**
     * Text after the last CRLF of a decoded chunk, held until a later chunk completes the line.
     */
    private String partialLine = null;
    /**
     * When true, progress is reported as -1, and a sending transfer keeps polling an exhausted
     * input for more data.
     */
    private boolean sizeUnknown = false;
    /**
     * Seconds that a sending transfer of unknown size waits for new input after its last chunk
     * before it ends.
     */
    private int bufferSize = 1;

    public LocalFileTransfer(ConnectionContext2 ctx, Object cfg)
    {
        super(cfg);
        connection = ctx;
        // Starts in line mode with a 64 KiB read buffer; setMode and setTranscoding change the
        // framing later.
        setLineMode(true);
        setInBufferSize(0x10000);
    }

    @Override
    public void release(boolean flag)
    {
        // The context is dropped before the base release runs; onError checks for null, so errors
        // raised while releasing are not forwarded.
        connection = null;
        try
        {
            super.release(flag);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Initiates the file transfer operation with configured settings
     */
    public void start()
    {
        // Copies the buffer size, proxy settings and local host from the context, then connects
        // out with pending set.
        setInBufferSize(connection.getInBufferSize());

        setProxyEnabled(connection.isProxyEnabled());
        if (connection.isProxyEnabled())
        {
            setProxyUser(connection.getProxyUser());
            setProxyPassword(connection.getProxyPassword());
        }

        if (connection.isProxyEnabled())
        {
            setProxyPort(connection.getProxyPort());
        }

        if (!ByteUtil.isEmpty(connection.localHost))
        {
            setLocalHost(connection.getLocalHost());
        }

        setReceiving(false);
        pending = true;
        // pending stays true until clearPending, which makes onConnected wait before starting the
        // transfer.
        setConnected(true, false);
    }

    /**
     * Sets the listening state for the transfer service
     */
    @Override
    public void setListening(boolean listening) throws ProtocolException
    {
        setInBufferSize(connection.getInBufferSize());

        if (connection.isProxyEnabled())
        {
            setProxyUser(connection.getProxyUser());
            setProxyPassword(connection.getProxyPassword());
        }

        if (connection.isProxyEnabled())
        {
            setProxyPort(connection.getProxyPort());
        }

        setLocalHost(connection.getLocalHost());
        setReceiving(false);

        if (listening)
        {
            // onConnected spins on this flag, so a listening transfer will not begin until
            // clearPending is called.
            pending = true;
        }

        super.setListening(listening);
    }

    /**
     * Clears the pending transfer flag
     */
    public void clearPending()
    {
        pending = false;
    }

    @Override
    public void setTimeout(int timeout)
    {
        super.setTimeout(timeout);
    }

    public void setInput(InputStream is)
    {
        input = is;
    }

    public void setOutput(OutputStream os)
    {
        output = os;
    }

    public void setBytesTransferred(long bytes)
    {
        bytesTransferred = bytes;
    }

    @Override
    public void onError(Exception e)
    {
        if (null != e && connection != null)
            connection.onError(e);
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Sets the transfer mode for the file operation
     */
    public void setMode(int m)
    {
        mode = m;

        // Modes 1 to 3 read raw bytes with no terminator, and modes 4 to 6 split input on
        // LINE_TERMINATOR; any other value is stored without changing the framing.
        switch (m)
        {
            case 1:
                setLineMode(false);
                setEol(EMPTY_BYTES);
                break;
            case 2:
                setLineMode(false);
                setEol(EMPTY_BYTES);
                break;
            case 3:
                setLineMode(false);
                setEol(EMPTY_BYTES);
                break;
            case 4:
                setEol(LINE_TERMINATOR);
                setLineMode(true);
                break;
            case 5:
                setEol(LINE_TERMINATOR);
                setLineMode(true);
                break;
            case 6:
                setEol(LINE_TERMINATOR);
                setLineMode(true);
                break;
        }
    }

    /**
     * Configures data transcoding/compression settings
     */
    public void setTranscoding(boolean enable, int type)
    {
        if (enable)
        {
            transcoder = new DeflateCodec();
            // Scales type by 6/9 and truncates: type 9 gives level 6, and type 5 gives 3 (5 / 9 *
            // 6 = 3.33).
            transcoder.setLevel((int) (type / 9.0 * 6.0));
            // Compressed data has no line structure, so line mode is turned off and deliverData
            // splits the text itself; any held partial line is discarded.
            setLineMode(false);
            setEol(EMPTY_BYTES);
            partialLine = null;
        }
        else if (transcoder != null)
        {
            transcoder.closeStreams();
            transcoder = null;
        }
    }

    public boolean isAppendMode()
    {
        return sizeUnknown;
    }

    public void setAppendMode(boolean v)
    {
        sizeUnknown = v;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public void setBufferSize(int size)
    {
        bufferSize = size;
    }

    /**
     * Processes and delivers received data to the connection context
     */
    private void deliverData(byte[] data, int mode)
    {
        connection.lastData = data;
        // lastData keeps the raw bytes, and the text is decoded with the context's encoding.
        String content = connection.getEncoding().decode(data);

        if (transcoder != null)
        {
            String[] parts = ByteUtil.split(content, "\r\n");
            for (int i = 0; i < parts.length; i++)
            {
                // A line cut off at the end of the previous chunk is joined to this chunk's first
                // piece; if the content does not end in CRLF, its last piece is held back, so only
                // complete lines reach onText.
                if (i == 0 && partialLine != null)
                {
                    parts[i] = partialLine + parts[i];
                    partialLine = null;
                }
                if (i == parts.length - 1 && !content.endsWith("\r\n"))
                {
                    partialLine = parts[i];
                    continue;
                }
                connection.onText(parts[i], mode);
            }
        }
        else
        {
            connection.onText(content, mode);
        }
    }

    @Override
    protected boolean hasFreeSlot()
    {
        // Accepts a socket only while not connected, so one transfer runs at a time.
        return !isConnected();
    }

    /**
     * Handles incoming socket connections for file transfer
     */
    @Override
    protected boolean handleSocket(Socket sock)
    {
        String addr = MapUtil.getRemoteAddress(sock);

        // When the peer is the proxy and proxying is enabled, the configured remote host is
        // recorded instead of the proxy's address.
        if (addr.equals(connection.getProxyHost()) && !addr.equals(connection.getRemoteHost()) && connection.isProxyEnabled())
        {
            setRemoteHost(connection.getRemoteHost());
        }
        else
        {
            setRemoteHost(addr);
        }

        setRemotePort(MapUtil.getRemotePort(sock));
        setListenMode(false);
        attachSocket(sock);
        setConnected(true, false);

        return true;
    }

    /**
     * Manages the current state of file transfer operation
     */
    @Override
    public void onConnected(int state, String addr)
    {
        // Pumps events until clearPending runs or the connection drops.
        while (pending && isConnected())
        {
            processEvents();
        }

        if (!isConnected())
        {
            // With a nonzero state, the mode is cleared before returning.
            if (state != 0)
            {
                mode = 0;
            }
            return;
        }

        // In TLS mode 2, the first connect event only starts the handshake; setting startStage to
        // 2 keeps a later call from starting it again and lets that call go on to the transfer.
        if (getTlsMode() == 2 && startStage == 0)
        {
            startStage = 2;
            startHandshake(0);
            return;
        }

        if (connection != null)
        {
            switch (mode)
            {
                case 2:
                    try
                    {
                        connection.onTransferStart(0);

                        // Reads in chunks of the configured input buffer size, or 64 KiB when that
                        // size is zero.
                        byte[] buf = new byte[getInBufferSize() == 0 ? 0x10000 : getInBufferSize()];
                        int size = 0;
                        // Deadline for new input, bufferSize seconds from now; it moves forward
                        // after each chunk that is sent.
                        DateFormatter dt = new DateFormatter().addSeconds(bufferSize);
                        boolean retry = false;
                        do
                        {
                            retry = false;
                            while ((size = input.read(buf, 0, buf.length)) > 0 && isConnected())
                            {
                                if (transcoder != null)
                                {
                                    byte[] encoded = transcoder.compress(buf, 0, size);
                                    sendBytes(encoded, 0, encoded.length, 3);
                                }
                                else
                                {
                                    sendBytes(buf, 0, size, 3);
                                }

                                bytesTransferred += size;
                                // Progress is reported as -1 when the size is unknown, otherwise
                                // as the running byte count.
                                connection.onTransfer(0, sizeUnknown ? -1 : bytesTransferred, EMPTY_BYTES);

                                dt = new DateFormatter().addSeconds(bufferSize);
                            }

                            // with an unknown size, keep polling the input until the wait time has passed
                            if (sizeUnknown && size <= 0)
                            {
                                // Polls again while the deadline is still later than now,
                                // processing the context's events in between; with a known size,
                                // the loop ends at the first empty read.
                                if (dt.compareTo(new DateFormatter()) > 0)
                                {
                                    retry = true;
                                    connection.processEvents();
                                }
                            }

                        } while (retry);
                    }
                    catch (IOException e)
                    {
                        String msg = "Could not read LocalFile: " + ProtocolException.describe(e);
                        // A read failure is reported as error 303, and any other failure only as a
                        // message with the same code.
                        connection.onError((Exception) new ProtocolException(303, msg));
                    }
                    catch (Exception e)
                    {
                        connection.onMessage(303, e.getMessage());
                    }
                    finally
                    {
                        // Runs on every outcome, so mode 2 always reports its own end and closes
                        // the connection.
                        connection.onTransferEnd(0);
                        setConnected(false, false);
                    }
                    break;

                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                default:
                    // Receiving modes only announce the start and enable receiving; the data then
                    // arrives through onDataReceived.
                    connection.onTransferStart(1);
                    setReceiving(true);
                    break;
            }
        }
    }

    @Override
    public void onDisconnected(int state, String addr)
    {
        switch (mode)
        {
            case 2:
                break;
            default:
                // Mode 2 already reported its end in onConnected, so it is skipped here to avoid
                // reporting twice.
                if (connection != null)
                    connection.onTransferEnd(1);
                break;
        }

        // Clearing the codec and the mode makes the next transfer start uncompressed with no mode
        // set.
        if (transcoder != null)
        {
            transcoder.closeStreams();
            transcoder = null;
        }

        mode = 0;
    }

    /**
     * Processes incoming data packets
     */
    @Override
    public void onDataReceived(byte[] data, boolean incoming)
    {
        if (transcoder != null)
        {
            // Decompression comes first, so the byte count and every mode see the original data.
            data = transcoder.decompress(data, 0, data.length);
        }

        bytesTransferred += data.length;

        switch (mode)
        {
            case 1:
                connection.onTransfer(1, bytesTransferred, data);
                break;

            case 2:
                // A sending transfer counts incoming bytes but otherwise ignores them.
                break;

            case 3:
                try
                {
                    output.write(data, 0, data.length);
                    connection.onTransfer(1, bytesTransferred, EMPTY_BYTES);
                }
                catch (IOException e)
                {
                    String msg1 = "Can't write to LocalFile: " + ProtocolException.describe(e);
                    // A write failure is thrown out of the callback as error 304, not passed to
                    // onError.
                    throw new ProtocolException(304, msg1);
                }
                break;

            case 4:
            case 5:
            case 6:
                deliverData(data, mode);
                break;
        }
    }

    /**
     * Handles protocol messages during transfer
     */
    @Override
    public void onError(int protocol, String msg)
    {
        // Messages are forwarded with a "[DI] " prefix, as fireStatus does for log lines.
        connection.onMessage(protocol, "[DI] " + msg);
    }

    @Override
    public void reportProgress(int progress)
    {
        // The context receives the progress before the base class does.
        connection.onProgress(progress);
        super.reportProgress(progress);
    }

    /**
     * Logs transfer-related messages
     */
    @Override
    public void fireStatus(String msg)
    {
        connection.logMessage("[DI] " + msg);
    }
}
