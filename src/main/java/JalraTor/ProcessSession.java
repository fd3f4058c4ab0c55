/*
 * Runs one remote command per writeCommand call over an "exec" session channel, holding syncLock.
 * writeCommand connects if needed, sends the command, stdin and an optional stdin file, and then
 * EOF. When operationTimeout is positive, it waits in resetState until the process exits and
 * closes the channel. Output and status callbacks are forwarded to an ArchiveLogListener taken
 * from a constructor argument or setTarget. disconnectOnChannelClose is kept false, including
 * after reset.
 */
package JalraTor;

public class ProcessSession extends AbstractShellChannel {
    private ArchiveLogListener listener = null;

    public ProcessSession(Object timeout, Object target) {
        super(timeout, target);
        // Both arguments are checked, and timeout is checked second, so if both are listeners the
        // timeout argument wins.
        if (target instanceof ArchiveLogListener){
            listener = (ArchiveLogListener)target;
        }
        if (timeout instanceof ArchiveLogListener){
            listener = (ArchiveLogListener)timeout;
        }

        setCaptureStdout(true);
        setCaptureStderr(true);
        // reset sets this again after calling super.reset, so the setting persists across resets.
        super.disconnectOnChannelClose = false;
        useTerminal = false;
    }

    @Override
    public void reset(){
        super.reset();
        super.disconnectOnChannelClose = false;
    }

    @Override
    public void setTarget(Object target){
        if (target instanceof ArchiveLogListener){
            listener = (ArchiveLogListener)target;
        }
        super.setTarget(target);
    }
    
    @Override
    protected String handleProperty(PropertyReader aTarget) {
        if (aTarget.matches("CommandHasExited")) {
            // Reports exit state as "true" or "false", from whether EOF has been received.
            return "" + eofReceived;
        }
        if (aTarget.matches("CloseStdIn")) {
            // CloseStdIn waits for the process and closes the channel, and releases the operation
            // even if that wait throws.
            try {
                resetState();
            } finally {
                releaseOperation();
            }
            return "";
        }
        return super.handleProperty(aTarget);
    }

	@Override
	public void writeCommand(String aTarget) throws ProtocolException {
        synchronized(syncLock){
            // wasConnected becomes false only when not connected and operationTimeout is positive;
            // the finally block then disconnects again. With a timeout of 0, a connection opened
            // here stays open.
            boolean wasConnected = true;
            if (!isConnected()) {
                if (operationTimeout > 0) {
                    wasConnected = false;
                }
            }

            // A null or empty command does nothing, not even completeOperation.
            if (aTarget != null && aTarget.length() > 0)
            {
                try {
                    resetForExec();

                    // Appends the command terminator if missing, so "ls" is sent as "ls" followed
                    // by getCommandEol().
                    if (!aTarget.endsWith(getCommandEol())) {
                        aTarget += getCommandEol();
                    }
                    
                    outputText = aTarget;

                    if (!isConnected()) {
                        setConnected(true);
                    }
         
                    // Pumps events until the connection is established.
                    while (!isConnected()) {
                    doEvents();
                    }
                    
                    // With a zero timeout, the operation is released before the channel opens, and
                    // the call returns without waiting for the process to exit.
                    if (operationTimeout == 0) {
                        releaseOperation();
                    }
               
                    stdInChannel = openChannel("session");

                    if (useTerminal) {
                        requestPty(stdInChannel, terminalType, terminalWidth, terminalHeight, terminalUsePixel, terminalModes);
                    }

                    sendChannelRequest(stdInChannel, "exec", outputText);

                    sendStdIn();

                    if (!ByteUtil.isEmpty(stdInFileName)) {
                        sendStdInFile(stdInFileName);
                    }

                    // EOF goes after stdin and the file, so the remote process sees the end of its
                    // input only after both.
                    stdInChannel.sendEof();
            
                    if (operationTimeout > 0) {
                        resetState();
                    }
                } catch (Exception e) {
                    String msg = "Error executing command: " + ProtocolException.describe(e);

                    //don't prepend initial message twice
                    if (e instanceof ProtocolException && ((ProtocolException)e).getCode() == 301){
                        msg = ProtocolException.describe(e);
                    }

                    // Every failure is wrapped as code 1033 and passed to raiseError rather than
                    // thrown directly.
                    ProtocolException ex = new ProtocolException(e, 1033, msg);
                    raiseError(ex);
                } finally {
                    if (!wasConnected) {
                        setConnected(false);
                    }

                    if (operationTimeout > 0) {
                        releaseOperation();
                    }
    
                    // Runs on success and failure alike once a non-empty command was given.
                    completeOperation();
                }
            }
        }
	}

	private void resetState() {
        synchronized(syncLock){
            // Pumps events until EOF arrives; if the connection drops first, it clears the channel
            // and throws code 1001.
            while (! eofReceived) {
                doEvents();
                if (eofReceived) {
                    break;
                }
                if (! isConnected()) {
                    stdInChannel = null;
                    throw new ProtocolException(1001, "Command execution failed: server disconnected before the process exited.");
                }
            }

		    // Errors from disconnecting are reported through onStatus instead of thrown, and the
		    // channel reference is always cleared.
		    try {
                if (stdInChannel != null) {
                    stdInChannel.disconnect();
                }
            } catch (ProtocolException err) {
                onStatus(err.getCode(), err.getMessage());
            } finally {
                stdInChannel = null;
            }
        }
    }

    @Override
    public void onStdout(int num, String msg){
        // Each callback drops its data when no listener has been set.
        if (listener != null){
            listener.onError(num, msg);
        }
    }

    @Override
    public void onStderr(int num, String msg){
        if (listener != null){
            listener.onWarning(num, msg);
        }
    }

    @Override
    public void onStatus(int num, String msg){
        if (listener != null){
            listener.onInfo(num, msg);
        }
    }

    @Override
    public void onStdErr(byte[] data){
        if (listener != null){
            listener.onData(data);
        }
    }

    @Override
    public void onStdOut(byte[] data){
        if (listener != null){
            listener.onHeader(data);
        }
    }
}
