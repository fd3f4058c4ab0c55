package JalraTor;

class WindowFlowControl extends FlowControl {
    public WindowFlowControl(QuicConnection connection, long initialWindow, long maxReceiveWindow) {
        super(connection);
        this.receiveWindow = initialWindow;
        this.receiveWindowSize = initialWindow;
        this.maxReceiveWindow = maxReceiveWindow;
    }

    @Override // JalraTor.FlowControl
    public void addBytesRead(long bytes) {
        super.addBytesRead(bytes);
        if (needsWindowUpdate()) {
            logFlow("On should update receive window");
            this.connection.sendFlowCredit(false, -1L);
        }
    }

    @Override // JalraTor.FlowControl
    public long getReceiveWindowUpdate() {
        long windowSize = this.receiveWindowSize;
        long w = super.getReceiveWindowUpdate();
        if (windowSize < this.receiveWindowSize) {
        }
        return w;
    }

    public void updateWindow(long newReceiveWindow) {
        if (newReceiveWindow > this.receiveWindowSize) {
            this.receiveWindowSize = Math.min(newReceiveWindow, this.maxReceiveWindow);
            markUpdateTime(System.currentTimeMillis());
        }
    }

    @Override // JalraTor.FlowControl
    public String toString() {
        return "Connection " + super.toString();
    }
}
