package JalraTor;

import java.io.InputStream;

/**
 * Channel that keeps terminal settings, pending input and exit state, and hands channel data to
 * its owner.
 */
class SessionChannel extends Session {
    private boolean usePty = true;
    private String termType = "vt100";
    private int columns = 80;
    private int rows = 24;
    private boolean forwardAgent = false;
    /**
     * An empty terminal modes list: TTY_OP_END alone.
     */
    static final byte[] DEFAULT_TERMINAL_MODES = { 0 };
    private byte[] terminalModes = DEFAULT_TERMINAL_MODES;

    private boolean running = false;
    private int exitStatus = 0;

    protected long offset = 0L;
    private String pendingInput = "";
    private String lineEnding = "\n";
    private String exitSignal = "";

    protected String command = "";
    protected InputStream stdin = null;

    public SessionChannel(String type) {
        super(type);
    }
    /**
     * Resets per-run state but keeps the terminal settings, which onChild copies separately.
     */
    @Override
    public void onCreate() {
        running = false;
        exitStatus = 0;
        offset = 0L;
        id = 0;
        pendingInput = "";
        lineEnding = "\n";
        command = "";
        stdin = null;
    }
    @Override
    public void onChild(Session sc) {
        // Copies input and terminal settings from the given channel, which must be a
        // SessionChannel or the cast fails.
        pendingInput = ((SessionChannel) sc).pendingInput;
        lineEnding = ((SessionChannel) sc).lineEnding;

        command = ((SessionChannel) sc).command;
        stdin = ((SessionChannel) sc).stdin;

        usePty = ((SessionChannel) sc).usePty;
        termType = ((SessionChannel) sc).termType;
        columns = ((SessionChannel) sc).columns;
        rows = ((SessionChannel) sc).rows;
        forwardAgent = ((SessionChannel) sc).forwardAgent;
        terminalModes = ((SessionChannel) sc).terminalModes;
    }
    public void setRunning(boolean _running) {
        running = _running;
    }
    public void setLineEnding(String _lineEnding) {
        lineEnding = _lineEnding;
    }
    public void setCommand(String command) {
        this.command = command;
    }

    public void setUsePty(boolean usePty) {
        this.usePty = usePty;
    }
    public void setTermType(String termType) {
        this.termType = termType;
    }
    public void setColumns(int columns) {
        this.columns = columns;
    }
    public void setRows(int rows) {
        this.rows = rows;
    }
    public void setForwardAgent(boolean forwardAgent) {
        this.forwardAgent = forwardAgent;
    }
    public void setTerminalModes(byte[] terminalModes) {
        this.terminalModes = terminalModes;
    }

    public boolean isRunning() {
        return running;
    }
    public int getExitStatus() {
        return exitStatus;
    }
    public String getPendingInput() {
        return pendingInput;
    }
    public String getLineEnding() {
        return lineEnding;
    }
    public String getCommand() {
        return command;
    }

    public boolean getUsePty() {
        return usePty;
    }
    public String getTermType() {
        return termType;
    }
    public int getColumns() {
        return columns;
    }
    public int getRows() {
        return rows;
    }
    public boolean isForwardAgent() {
        return forwardAgent;
    }
    public byte[] getTerminalModes() {
        return terminalModes;
    }
    public void sendLine(String cmd) {
        // Adds the line ending unless the text already ends with it; null or empty text is stored
        // as is.
        if (!ByteUtil.isNullOrEmpty(cmd) && !cmd.endsWith(lineEnding))
            cmd += lineEnding;

        // Only the latest line is kept; a second call before it is sent replaces the first.
        pendingInput = cmd;
    }

    public void onData(byte[] data) {
        if (owner != null)
            owner.onChannelData(label, this, data);
    }
    public void onExtendedData(byte[] data) {
        if (owner != null)
            owner.onChannelExtendedData(label, this, data);
    }
    @Override
    public void onReset() {
        // Releases the lock token before detaching.
        running = true;
        MapUtil.wakeAll(lockToken);
        detach();
    }
    @Override
    public void onRead(PacketBuffer3 packet) {
        onExtendedData(packet.readData());
    }
    @Override
    public void onWrite(PacketBuffer3 packet) {
        // Only type 1 carries data for onData; any other type is reported as error 304 and its
        // payload is not read.
        int type = packet.readInt();
        if (type == 1)
            onData(packet.readData());
        else
            owner.reportError(label, 304, "Unexpected channel extended data type: "
                    + type + ".");
    }
    @Override
    public void onNamedEvent(String name, PacketBuffer3 packet,
            boolean[] wantReply) {
        if (name.equals("exit-status"))
            exitStatus = packet.readInt();
        else if (name.equals("exit-signal")) {
            // exitSignal keeps the signal name; the flag, the message and the last string are
            // read only to move past them.
            exitSignal = packet.readString("UTF8");
            packet.readBoolean();
            packet.readRawString();
            packet.readRawString();
        }
        else if (owner.suppressesKeepaliveReply()
                && name.equals("keepalive@openssh.com")) {
            // Returns early so the reply flag set below does not override the false.
            wantReply[0] = false; // Don't send a reply for this message
            return;
        }
        wantReply[0] = true;
    }
}
