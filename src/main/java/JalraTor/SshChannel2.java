package JalraTor;

public class SshChannel2 extends ElementBase {

	protected void onMessage(final PacketBuffer3 packet) {
	}

	public long getTimeout() {
		return timeout;
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	public int getSentCount() {
		return sentCount;
	}
	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}
	public int getMaxBufferLength() {
		return maxBufferLength;
	}
	public void setMaxBufferLength(int maxBufferLength) {
		this.maxBufferLength = maxBufferLength;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public boolean isDelimiterFound() {
		return delimiterFound;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}


	public void dispatchFixedPackets( byte[] data ) {
		// Set while dispatching so that setPacketLength, called from a packet handler, does not
		// start a nested dispatch; the finally block clears it even when a handler throws.
		dispatching = true;
		try {
			if( data != null && data.length > 0 )
				pendingBuffer.append( data );

			// One packet object is reused for every message, so a handler must not keep it after
			// onChannelPacket returns.
			final PacketBuffer3 p = new PacketBuffer3();
			// With packetLength 0 or less, the size check always passes for a non-empty buffer, so
			// all pending bytes go out as one packet; the size() > 0 test stops the loop once the
			// buffer is empty.
			while( pendingBuffer.size() >= packetLength && pendingBuffer.size() > 0 ) {
				byte[] msgData = null;
				if( packetLength > 0 ) {
					msgData = pendingBuffer.copyRange(0, packetLength);
					// With packetLength 4 and 10 pending bytes, two packets of 4 go out and 2
					// bytes stay buffered for the next call.
					pendingBuffer = pendingBuffer.removeRange(0, packetLength);
				} else {
					msgData = pendingBuffer.toByteArray();
					pendingBuffer.clear();
				}
				p.reset();
				p.writeBytes( msgData );
				p.flip();

			if( session != null )
					session.onChannelPacket( this, p );
			}
		} finally {
			dispatching = false;
		}
	}

	public void dispatchDelimitedPackets( byte[] data ) {
		if( data != null && data.length > 0 )
			pendingBuffer.append( data );

		int delimIndex = -1;
		final PacketBuffer3 p = new PacketBuffer3();
		// A full buffer at maxBufferLength is flushed whole even with no delimiter; an empty
		// delimiter turns off delimiter matching.
		while( ( maxBufferLength > 0 && pendingBuffer.size() >= maxBufferLength && pendingBuffer.size() > 0 ) || ( delimiter.length() > 0 && ( delimIndex = pendingBuffer.indexOf( ByteUtil.toBytes(delimiter) ) ) >= 0 ) ) {
			byte[] msgData = null;
			if( delimIndex >= 0 ) {
				msgData = pendingBuffer.copyRange(0, delimIndex);
				// The delimiter bytes are dropped from the buffer but not included in the message,
				// so "ab\n" with delimiter "\n" yields "ab".
				pendingBuffer = pendingBuffer.removeRange(0, delimIndex+delimiter.length());
			} else {
				msgData = pendingBuffer.toByteArray();
				pendingBuffer.clear();
			}

			// Reports whether the latest message ended at a delimiter or was flushed because the
			// buffer was full.
			this.delimiterFound = delimIndex >= 0;
			p.reset();
			p.writeBytes( msgData );
			p.flip();

			if( session != null )
				session.onChannelPacket( this, p );
		}
	}


	public int getPacketLength() {
		return packetLength;
	}
	public void setPacketLength(int packetLength) {
		this.packetLength = packetLength;
		// Changing the length flushes whatever already fits the new size, unless a dispatch is
		// already running.
		if( !dispatching )
			dispatchFixedPackets( null ); // time to flush any buffered data
	}

  	/**
   	* Creates a channel of the given name and type bound to the session.
   	*/
  	SshChannel2( final SshSession session, final String name, final String type )
  	{
  		super();

  		this.session = session;
  		this.channelName = name;
  		this.channelType = type;
  	}

	public void setOffsets( int send, int remaining, int receive )
	{
		this.sendOffset = send;
	  	this.receiveWindow = receive;
	  	this.remainingWindow = remaining;
	}

  	public void setChannelInfo( int id, long size, int pktSize )
  	{
  		this.channelId = id;
  		this.maxPacketSize = pktSize;
  		this.remoteWindowSize = size;
  	}
  	
  	public boolean hasBufferedData() {
  		synchronized( inputBuffer ) {
  			return inputBuffer.size() > 0;
  		}
  	}
  	public int getBufferedCount() {
  		synchronized( inputBuffer ) {
  			return inputBuffer.size();
  		}
  	}
  	public byte[] drainBuffer() {
  		synchronized( inputBuffer ) {
  			return inputBuffer.drain();
  		}
  	}
  	public void appendBuffer( byte[] d, int start, int len ) {
  		synchronized( inputBuffer ) {
  			inputBuffer.appendRange( d, start, start+len);
  		}
  	}
  	public void consumeBuffer( int n ) {
  		synchronized( inputBuffer ) {
  			// Removing exactly the whole size clears the queue; any other count removes only the
  			// leading n bytes.
  			if( n == inputBuffer.size() )
  				inputBuffer.clear();
  			else
  				inputBuffer.removeRange(0, n);
  		}
  	}

	public String getChannelName() { return channelName; }
  	public String getChannelType() { return channelType; }
  	public int getSendOffset() { return sendOffset;	}
    public int getRemainingWindow() { return remainingWindow; }
    public int getReceiveWindow() { return receiveWindow; }
    public int getOutgoingWindow() { return outgoingWindow; }
    public int getChannelId() { return channelId; }
    public long getRemoteWindowSize() { return remoteWindowSize; }
    public int getMaxPacketSize() { return maxPacketSize; }

    public void reduceRemainingWindow( int amount ) {
    	remainingWindow -= amount;
    }
    public void reduceRemoteWindowSize( int amount ) {
    	remoteWindowSize -= amount;
    }

    public void increaseRemainingWindow( int amount ) {
    	remainingWindow += amount;
    }
    public void increaseRemoteWindowSize( int amount ) {
    	remoteWindowSize += amount;
    }

    public void detach() {
    	session.detachChannel( this );
    }
    /*
	 * Enables/disable flow control on this channel
	 * 
	 * */
  	public void setFlowEnabled( boolean v ) {
  		// Nothing changes without a session or when the session lacks flow control, so the flag
  		// can stay true while control is off.
  		if( flowEnabled == v )
  			return;
  		if( session == null )
  			return;
  		if( session.isFlowControlSupported() ) {
	  		// the setting only changes while the session supports flow control.
	  		// if set to true, and remaining window size is <= 0, then
	  		//    the channel is detached.
	  		flowEnabled = v;
	  		if( flowEnabled ) {
	  			if( getRemainingWindow() <= 0 ) {
	  				detach();
	  			}
	  		}
  		}
  	}

  	public boolean isFlowEnabled() {
  		return flowEnabled;
  	}

  	public void write( byte[] v ) {
  		sendData( v, 0, v.length );
  	}

  	public void sendData(final byte[] data, final int index, final int length) {
      		if( session != null ) {
      			if( session.getSendMode() > 0 ) {
      				session.sendWindowed( this, data, index, length );
      			}
      			else {
      				session.sendImmediate( this, data, index, length );
      			}
      		}
  	}

    /**
     * Forwards some data using this channel through the session's
     * windowed send path.
     *
     * @param data the buffer containing the data to be forwarded
     * @param off the offset within buffer to the data
     * @param len the length of the data
     */
    public void forwardData(final byte[] data, final int off, final int len)
    {
      if( session != null )
    	  session.sendWindowed( this, data, off, len );
    }

    public boolean isIdle() {
    	return retryCount == 0;
    }
  	public void setOutgoingWindow( int v ) {
  		outgoingWindow = v;
  	}
  	public int getRetryCount() {
  		return retryCount;
  	}
  	public void setRetryCount( int v ) {
  		retryCount = v;
  	}

  	public boolean isDisconnected()
    { return disconnected; }

  	public void setDisconnected( boolean v ) {
  		disconnected = v;
  	}

  	/**
  	 * The session is cleared before the close packet goes out, so a second call, or any later
  	 * send, does nothing.
  	 */
  	public void disconnect() {
  		if (!disconnected) {
  			if( session != null ) {
  				final SshSession s = session;
  				session = null;
  				disconnected = true;
  				// The close message carries only the channel id, and is sent only while the
  				// session is still connected.
  				PacketBuffer3 pkt = SshPacketFactory.createPacket((byte) 97);
  				pkt.writeInt(channelId);
  				if( s.isConnected() )
  					s.sendPacket( pkt );
  			}
  		}
  	}

    /**
     * Sets the eof indicator. When it is set, {@link #sendEof()}
     * sends no further EOF message.
     *
     * @param v true if EOF is to be treated as already sent.
     */
    public void setCloseSent( boolean v )
    {   closeSent = v;  }

    /**
     * Sends the EOF message over the channel.
     *  */
    public void sendEof()
    {
    	// The flag is set even when no session exists or nothing was sent, so EOF is attempted at
    	// most once.
    	if (!closeSent) {
    		if( session != null ) {
	    		PacketBuffer3 pkt = SshPacketFactory.createPacket((byte) 96);
	  			pkt.writeInt(channelId);
	  			if( session.isConnected() )
	  				session.sendPacket( pkt );
    		}
    	}
      closeSent = true;
    }

    /**
     * Unlike sendData, this does not check for a null session and fails after disconnect.
     */
    public void sendMessage( PacketBuffer3 packet ) {
      session.sendPacket(packet);
    }

    @Override
    public Object clone()
    throws CloneNotSupportedException {
    	throw new ProtocolException( 702, "Clone is not supported by SSHChannel." );
    }

	public String getLabel()
	{
		return channelName;
	}

	/**
	 * Returns the most that may be sent at once: n capped by the packet size less 48 bytes of
	 * overhead and by the remote window. For n 5000, max packet 4096 and window 3000, the result
	 * is 3000.
	 */
	public int computeReadLength( int n, int blockSize ) {
		// start with [n]
		long len = n;

		// limited by the maximum packet size less 48 bytes,
		// or by the block size less 48 bytes when that is negative
		int p = getMaxPacketSize() - 48;
		if( p < 0 )
			p = blockSize - 48;

		len = (len < p ? len : p);

		// and by the remote window size of the channel
		len = (len < getRemoteWindowSize() ? len : getRemoteWindowSize());

		// Can be zero or negative when the remote window is used up.
		return (int) len;
	}

	public void setSession( SshSession session ) {
		this.session = session;
	}

	public SshSession getSession() {
		return session;
	}

	public void setInputBufferEnabled( boolean v ) {
		inputBuffer.setEnabled( v );
	}

	// channel name
	private String channelName = null;
	// channel type
	private String channelType = "";
	private int sendOffset = 0;
	private int remainingWindow = 0;
	private int receiveWindow = 0;
	private int channelId = 0;
	/** The remote window size. */
	private long remoteWindowSize = 0;
	private int maxPacketSize = 0;
	/** Whether an EOF message has been sent. */
    private boolean closeSent = false;
	// is it disconnected?
	private boolean disconnected = false;
	private SshSession session = null;
	// for buffering non-dispatched data
	private ByteQueue inputBuffer = new ByteQueue();
	// whether flow control is enabled.
	// flow control is enabled by default.
	private boolean flowEnabled = true;

	// fixed length of dispatched packets
	private int packetLength = 0;
	// for storing received data awaiting dispatch.
	private ByteQueue pendingBuffer = new ByteQueue();
	// for tracking whether we are in the process of dispatching packets
	private boolean dispatching = false;

	// for tracking idle channels
	private int retryCount = 0; // 0 = idle
	private int outgoingWindow = 0;
	private boolean delimiterFound = false;
	private int maxBufferLength = 0;
	private String delimiter = "";
	private int sentCount = 0;
	private long timeout = 0;
	/**
	 * Public, and not read anywhere in this class.
	 */
	public boolean initialized = false;

}
