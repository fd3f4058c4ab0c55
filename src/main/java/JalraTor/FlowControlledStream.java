/*
 * Per-stream flow control layered on the connection's shared window. Bytes read or sent are
 * counted on the stream and then on the connection, and the usable send window is the smaller of
 * the two. While blocked is true, no receive-window update is requested or granted.
 */
package JalraTor;

class FlowControlledStream extends FlowControl
{
	private WindowFlowControl connectionWindow = null;
	
	private long streamId = 0L;
	
	private boolean blocked = false;
	
	public FlowControlledStream(QuicConnection session, long streamId, long receiveWindowSize, long maxWindowSize, long sendWindow)
	{
		super(session);
		this.connectionWindow = session.getConnectionFlow();
		this.streamId = streamId;
		this.blocked = false;
		this.receiveWindow = receiveWindowSize;
		this.receiveWindowSize = this.receiveWindow;
		this.maxReceiveWindow = maxWindowSize;
		this.sendWindow = sendWindow;
	}
	
	@Override
	public void addBytesRead(long bytes)
	{
		super.addBytesRead(bytes);
		if (needsWindowUpdate())
		{
			logFlow("On should update receive window");
			// Credit is sent for this stream's id when the stream's own threshold is reached; the
			// connection window still records the same bytes afterwards.
			this.connection.sendFlowCredit(true, this.streamId);
		}
		this.connectionWindow.addBytesRead(bytes);
	}
	
	@Override
	public void addBytesSent(long bytes)
	{
		super.addBytesSent(bytes);
		this.connectionWindow.addBytesSent(bytes);
	}
	
	@Override
	public long getAvailableSendWindow()
	{
		// For example, 1000 bytes open on the stream but 400 on the connection allows 400.
		return Math.min(super.getAvailableSendWindow(), this.connectionWindow.getAvailableSendWindow());
	}
	
	@Override
	public boolean needsWindowUpdate()
	{
		return (!this.blocked) && (super.needsWindowUpdate());
	}
	
	@Override
	public long getReceiveWindowUpdate()
	{
		if (this.blocked) return 0L;
		long previousWindow = this.receiveWindowSize;
		long update = super.getReceiveWindowUpdate();
		// The connection window is enlarged only when the superclass grew the stream window, and
		// then to 1.5 times the new size: 131072 becomes 196608, and the cast drops any fraction.
		if (this.receiveWindowSize > previousWindow) {
			this.connectionWindow.updateWindow((long)(1.5D * this.receiveWindowSize));
		}
		return update;
	}
	
	@Override
	public String toString()
	{
		return "StreamID(" + this.streamId + "), " + super.toString();
	}
}
