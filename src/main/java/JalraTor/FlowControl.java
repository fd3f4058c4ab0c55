/*
 * Tracks flow control in both directions. On the send side, sent bytes are counted against a limit
 * that updateSendWindow only raises, and checkBlocked reports exhaustion once per limit. On the
 * receive side, getReceiveWindowUpdate hands out a new limit once three quarters of the window is
 * used. Before doing so, adjustReceiveWindow may double the window size, up to maxReceiveWindow,
 * when data arrives fast relative to the RttEstimator's round-trip time.
 */
package JalraTor;

class FlowControl {
	protected long bytesSent = 0;
	protected long sendWindow = 0;
	protected long blockedOffset = 0;
	
	protected long bytesRead = 0;
	protected long sendStartTime = 0;
	protected long receiveWindow = 0;
	protected long receiveWindowSize = 0;
	protected long maxReceiveWindow = 0;
	protected long lastUpdateTime = 0;
	protected long bytesReadAtLastUpdate = 0;

	
	protected QuicConnection connection = null;
	protected RttEstimator buffer = null;
	
	public FlowControl(QuicConnection connection) {
		this.connection = connection;
		this.buffer = this.connection.getRttEstimator();
	}
	
	public long getBlockedOffset() {
		return this.blockedOffset;
	}
	
	/**
	 * Returns true only on the first call after the window fills for a given sendWindow value.
	 * blockedOffset remembers that value, so later calls stay false until the window is raised.
	 */
	public boolean checkBlocked() {
		boolean blocked = false;
		
		if (getAvailableSendWindow() == 0 && this.sendWindow != this.blockedOffset) {
			this.blockedOffset = this.sendWindow;
			blocked = true;
		}
		
		return blocked;
	}
	
	public long getAvailableSendWindow() {
		// Clamped so that overshooting the window gives 0, never a negative value.
		if (this.bytesSent > this.sendWindow)
			return 0;
		
		
		return this.sendWindow - this.bytesSent;
	}
	
	public void updateSendWindow(long offset) {
		if (offset > this.sendWindow) {
			this.sendWindow = offset;
			
			this.logFlow("On update send window");
		}
	}
	
	public void addBytesSent(long bytesSent) {
		this.bytesSent += bytesSent;
	}
	
	public void addBytesRead(long bytesRead) {
		// The first read sets the baseline time and byte count that adjustReceiveWindow measures
		// from.
		if (this.bytesRead == 0) {
			markUpdateTime(System.currentTimeMillis());
		}
		
		this.bytesRead += bytesRead;
	}
	
	/**
	 * Returns 0 when no update is due. Example with the size unchanged: size 1000, window 1000,
	 * bytesRead 800 leaves 200, which is at most 250, so the new window is 800 + 1000 = 1800.
	 */
	public long getReceiveWindowUpdate() {
		if (!needsWindowUpdate())
			return 0;
		
		adjustReceiveWindow();          
		receiveWindow = bytesRead + receiveWindowSize;
		return receiveWindow;
	}
	
	protected boolean needsWindowUpdate() {
		return receiveWindow - bytesRead <= (receiveWindowSize * 0.25);
	}
	
	protected void adjustReceiveWindow() {
            long bytesReceived = bytesRead - bytesReadAtLastUpdate;
            // If not half of the window size, do not increase it.
            if (bytesReceived <= (receiveWindowSize / 2)) {
                return;
            }
            
            // Get the round trip time
            int rtt  = buffer.getRoundTripTime();
            if (rtt == 0)
                return;
            
            // How fast data is being copied into the receiver and based on how fast data comes in, determine new receive window size.
            float time = (float)bytesReceived / (float)this.receiveWindowSize;
            long now = System.currentTimeMillis();
            // Example: 600 bytes against size 1000 gives time 0.6. With rtt 50 the limit is 4 ×
            // 0.6 × 50 = 120, so if fewer than 120 ms have passed the size becomes min(2000,
            // maxReceiveWindow).
            if ((now - this.lastUpdateTime) < (4 * time * rtt)) {
                this.receiveWindowSize = Math.min(2 * receiveWindowSize, this.maxReceiveWindow);
            }
            
            // The baseline moves after every check that passes both early returns, whether or not
            // the size grew.
            markUpdateTime(now);
    }
	
	protected void markUpdateTime(long now) {
		this.lastUpdateTime = now;
		this.bytesReadAtLastUpdate = this.bytesRead;
	}
	
	public void logFlow(String message) {
		if (this.connection.isFlowControlLogging()) {
			this.connection.logDebug("[FLOW CONTROL] " + message + ", " + toString());
		}
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BytesSent(");
		builder.append(this.bytesSent);
		builder.append("), SendWindow(");
		builder.append(this.sendWindow);
		builder.append("), BlockedOffset(");
		builder.append(this.blockedOffset);
		builder.append("), ");
		
		builder.append("BytesRead(");
		builder.append(this.bytesRead);
		builder.append("), ReceiveWindow(");
		builder.append(this.receiveWindow);
		builder.append("), ReceiveWindowSize(");
		builder.append(this.receiveWindowSize);
		builder.append(")");
		
		return builder.toString();
	}
}
