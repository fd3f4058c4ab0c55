/*
 * Base for an SSH shell or exec channel. It keeps terminal settings, sends input on one channel
 * and hands that channel's output to subclass hooks. Input written before stdInChannel exists is
 * queued in stdInStream, and sendStdIn later drains it. Data and stderr extended data from
 * stdInChannel are copied raw to optional streams, passed through the optional
 * TerminalOutputFilter, then given to onStdOut or onStdErr. Exit status and signal requests are
 * recorded, and EOF wakes waiters and can disconnect.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

/**
 * A class implementing a generic SSH shell channel.
 * Subclasses are expected to implement onStdOut(), onStdErr(), and
 * writeCommand().
 */
abstract class AbstractShellChannel extends ChannelManager implements SshShell {
	protected static String NULL_STRING = "\0";
	protected static byte[] NULL_BYTES = ByteUtil.toBytes(NULL_STRING);

	//Setup
	protected boolean useTerminal = true;
	protected String terminalType = "vt100";
	protected String commandEol = "\n";
	/**
	 * Repeated pairs of a mode byte and an int value, closed by a 0 byte, as getTerminalModes
	 * reads them; the lone 0 is an empty list.
	 */
	protected byte[] terminalModes = new byte[] { 0 };  //empty terminal modes list

	//Input
	protected String stdInFileName = "";
	/**
	 * Only this channel's events are acted on below; while it is null, input is queued instead of
	 * sent.
	 */
	protected SshChannel2 stdInChannel = null;

	//Output
	protected String outputText = "";
	protected InputStream stdInStream = null;
	protected OutputStream stdOutStream = null;
	protected OutputStream stdErrStream = null;
	protected TerminalOutputFilter outputFilter = null;

	//Terminal
	protected int terminalWidth = 80;
	protected int terminalHeight = 24;
	protected boolean terminalUsePixel = false;

	//Internal
	protected int exitStatus = 0;
	protected String exitSignal = "";
	protected boolean eofReceived = false;

	//Config
	protected boolean disconnectOnChannelClose = true;

	/**
	 * Create the channel.
	 */
	public AbstractShellChannel(Object parent, Object properties) {
		super(parent, properties);
		// Runs the shared reset so a new instance starts with the same defaults that reset
		// restores.
		resetState();
	}

	private void resetState() {
		commandEol = "\n";

		outputText = "";
		stdInChannel = null;
		terminalModes = new byte[] { 0 };
		exitStatus = 0;
		exitSignal = "";
		eofReceived = false;

		terminalWidth = 80;
		terminalHeight = 24;
		terminalUsePixel = false;

		disconnectOnChannelClose = true;

		outputFilter = null;

		// Close errors are ignored so one failing stream cannot stop the reset, and each stream is
		// nulled so later output skips it.
		if (stdInStream != null) {
			try {
				stdInStream.close();
			}
			catch(IOException ioe) { }

			stdInStream = null;
		}

		if (stdOutStream != null) {
			try {
				stdOutStream.close();
			}
			catch(IOException ioe) { }

			stdOutStream = null;
		}

		if (stdErrStream != null) {
			try {
				stdErrStream.close();
			}
			catch(IOException ioe) { }

			stdErrStream = null;
		}

	}

	/**
	 * Returns output of command.
	 * @return Resulting command output.
	 */
	public String getOutputText() {
		return outputText;
	}

	/**
	 * Sends a string command.
	 * @param s The string to send.
	 */
	public void sendString(String s) {
		// The string goes to writeCommand unchanged; nothing here appends commandEol.
		writeCommand(s);
	}

	public boolean hasOutputFilter() {
		return outputFilter != null;
	}

	public void setOutputFilterEnabled(boolean enableOutputFilter) {
		if (enableOutputFilter) {
			outputFilter = new TerminalOutputFilter();
		}
		else {
			outputFilter = null;
		}
	}

	public String getCommandEol() {
		return commandEol;
	}

	public void setCommandEol(String commandEol) {
		// Null is stored as an empty string, so this setter never stores null.
		this.commandEol = (commandEol != null) ? commandEol : "";
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String type) {
		terminalType = type;
	}

	/**
	 * Reads a mode byte, stops at 0, otherwise reads its int and appends "mode=value" comma
	 * separated; mode 53 with value 1 then the 0 terminator gives "53=1".
	 */
	public String getTerminalModes() {
		StringBuffer sb = new StringBuffer();
		PacketBuffer3 buffer = new PacketBuffer3(terminalModes);
		byte modeByte;

		while ((modeByte = buffer.readByte()) != 0) {
			if (sb.length() > 0) {
				sb.append(",");
			}

			sb.append(modeByte + "=" + buffer.readInt());
		}

		return sb.toString();
	}

	/**
	 * "53=1,54=0" becomes mode 53 with int 1, mode 54 with int 0, then the 0 terminator. Modes are
	 * cast to byte, so 300 is stored as 44, and a mode of 0 ends the list. A non-numeric part
	 * makes Integer.parseInt throw, leaving terminalModes unchanged.
	 */
	public void setTerminalModes(String modes) {
		String[] modeArray = ByteUtil.split(modes, ",", true);

		PacketBuffer3 buffer = new PacketBuffer3();

		for(int i=0; i < modeArray.length; i++) {
			String[] singleModes = ByteUtil.split(modeArray[i], "=", true);
			byte modeName = (byte) Integer.parseInt(singleModes[0]);
			if (modeName == 0) {
				//Zero mode means end of modes list.
				break;
			}

			buffer.writeByte(modeName);
			buffer.writeInt(Integer.parseInt(singleModes[1]));
		}

		buffer.writeByteValue(0);
		terminalModes = buffer.toArray();
	}

	public int getExitStatus() {
		return exitStatus;
	}

	public String getExitSignal() {
		return exitSignal;
	}

	/**
	 * Writes input to StdIn, or queues it while no channel is open.
	 * 
	 * @param input The input bytes.
	 */
	public void writeBytes(byte[] input) throws ProtocolException {
		queueInput(input);
	}

	/**
	 * Writes input to StdIn, or queues it while no channel is open.
	 * 
	 * @param command The command string.
	 */
	public void writeString(String command) throws ProtocolException {
		// Encoded with the charset from getCharset; no line ending is added.
		byte[] bytes = ByteUtil.encode(command, getCharset());

		queueInput(bytes);
	}

	/**
	 * With an open channel the bytes are sent at once; otherwise they are chained after earlier
	 * queued input with SequenceInputStream, keeping write order.
	 */
	public void queueInput(byte[] buffer) {
		if (stdInChannel != null) {
			stdInChannel.sendData(buffer, 0, buffer.length);
		}
		else {
			//Queue
			stdInStream = (stdInStream == null) ? new ByteArrayInputStream(buffer)
					: new SequenceInputStream(stdInStream, new ByteArrayInputStream(buffer));
		}
	}

	/**
	 * Sends queued input in 16384-byte reads until read returns 0 or -1; stdInChannel must already
	 * be set. A read failure becomes ProtocolException 305.
	 */
	protected void sendStdIn() {
		//Send stdin
		if (stdInStream != null) {
			try {
				byte[] readFromStdIn = new byte[16384];

				int readCount = 0;

				while ((readCount = stdInStream.read(readFromStdIn, 0, readFromStdIn.length)) > 0) {
					stdInChannel.sendData(readFromStdIn, 0, readCount);
				}
			}
			catch(IOException ioe) {
				String message = "Could not send std in to executing command: " + ProtocolException.describe(ioe);
				throw new ProtocolException(ioe, 305, message);
			}
		}
	}

	/**
	 * With no channel, or a disconnected one, only the path is stored. Otherwise the file is sent
	 * in 16384-byte chunks, logging the running total; once sending starts, the finally block
	 * closes the file and clears stdInFileName.
	 */
	protected void sendStdInFile(String filePath) {
		if (stdInChannel == null || stdInChannel.isDisconnected()) {
			//Queue
			stdInFileName = filePath;
			return;
		}

		FileInputStream reader = null;
		boolean hasTrackedException = false;

		try {
			reader = new FileInputStream(filePath);

			int length = 0;
			long totalLength = 0;

			byte[] buffer = new byte[16384];

			((SshShell) this).logInfo("[StdInFile] Start sending \"" + filePath + "\".");

			while( (length = reader.read(buffer, 0, buffer.length)) > 0) {
				stdInChannel.sendData(buffer, 0, length);

				totalLength += length;
				((SshShell) this).logInfo("[StdInFile] " + totalLength + " bytes sent for \"" + filePath + "\".");

				// A non-null trackedException after a chunk logs its message and stops sending,
				// and the finish message is skipped.
				if (trackedException != null) {
					((SshShell) this).logInfo("[StdInFile] " + trackedException.getMessage());

					hasTrackedException = true;
					break;
				}
			}

			if (!hasTrackedException) {
				((SshShell) this).logInfo("[StdInFile] Finish sending \"" + filePath + "\".");
			}
		}
		catch(IOException ioe) {
			throw new ProtocolException(305,
					"An I/O exception has occurred: " + ProtocolException.describe(ioe));
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch(Exception e) { }

				reader = null;
			}

			//Reset the file name
			stdInFileName = "";
		}
	}

	/**
	 * Resets the channel's state
	 */
	@Override
	public void reset() {
		// This class's state is reset before the parent's reset runs.
		resetState();

		super.reset();
	}

	public abstract void writeCommand(String command);

	/**
	 * Sends a line of text.
	 * @param s String to send as command.
	 */
	public void sendLine(String s) {
		sendString(s);
	}

	/**
	 * Writes raw data to the channel.
	 */
	@Override
	public void writeRaw(byte[] data) {
		writeRange(data, 0, data.length);
	}

	/**
	 * Send raw data to the channel, if one is open.
	 * @param data	 The data buffer.
	 * @param offset The offset at which to start sending.
	 * @param length The length of the data to send.
	 */
	public void writeRange(byte[] data, int offset, int length) {
		// Unlike queueInput, this drops the data when no channel is open.
		if (stdInChannel != null) {
			stdInChannel.sendData(data, offset, length);
		}
	}

	@Override
	public void closeChannel() throws ProtocolException {
		closeChannels();
	}

	@Override
	protected String handleProperty(PropertyReader propReader) {
		if (propReader.isProperty("CommandEOL")) {
			if (propReader.isGetter()) {
				return getCommandEol();
			}
			else {
				setCommandEol(propReader.getValue());
				return "";
			}
		}
		else if (propReader.isProperty("TerminalModes")) {
			if (propReader.isGetter()) {
				return getTerminalModes();
			}
			else {
				setTerminalModes(propReader.getValue());
				return "";
			}
		}
		else if (propReader.isProperty("EncodedTerminalModes")) {
			if (propReader.isGetter()) {
				// Raw mode bytes pass through ByteUtil unparsed, so a set value is stored as
				// given, terminator or not.
				return ByteUtil.fromBytes(terminalModes);
			}
			else {
				terminalModes = ByteUtil.toBytes(propReader.getValue());
				return "";
			}
		}
		else if (propReader.isProperty("TerminalWidth")) {
			if (propReader.isGetter()) {
				return "" + terminalWidth;
			}
			else {
				terminalWidth = propReader.getIntValue();
				return "";
			}
		}
		else if (propReader.isProperty("TerminalHeight")) {
			if (propReader.isGetter()) {
				return "" + terminalHeight;
			}
			else {
				terminalHeight = propReader.getIntValue();
				return "";
			}
		}
		else if (propReader.isProperty("TerminalUsePixel")) {
			if (propReader.isGetter()) {
				return "" + terminalUsePixel;
			}
			else {
				terminalUsePixel = propReader.getBoolValue();
				return "";
			}
		}
		else if (propReader.isProperty("StdInFile") && !propReader.isGetter()) {
			//Send the file as stdin, or queue it until a channel is open
			sendStdInFile(propReader.getValue());
			return "";
		}
		else if (propReader.isProperty("DisconnectOnChannelClose")) {
			if (propReader.isGetter()) {
				return "" + disconnectOnChannelClose;
			}
			else {
				disconnectOnChannelClose = propReader.getBoolValue();
				return "";
			}
		}
		else if (propReader.isProperty("UseTerminal")) {
			if (propReader.isGetter()) {
				return "" + useTerminal;
			}
			else {
				useTerminal = propReader.getBoolValue();
				return "";
			}
		}
		else if (propReader.isProperty("TerminalType")) {
			if (propReader.isGetter()) {
				return getTerminalType();
			}
			else {
				setTerminalType(propReader.getRawValue());
				return "";
			}
		}
		else {
			return super.handleProperty(propReader);
		}
	}

	/**
	 * Clears output and the EOF flag before another command, leaving terminal settings and
	 * attached streams as they are.
	 */
	void resetForExec() {
		//Reset output.
		outputText = "";
		eofReceived = false;

		clearExecState();
	}

	public abstract void onStdErr(byte[] error);

	public abstract void onStdOut(byte[] output);

	@Override
	protected void onEof(SshChannel2 channel) {
		if (channel == stdInChannel) {
			// The flag is set before waiters wake so they see it; disconnect follows only if
			// disconnectOnChannelClose is set.
			eofReceived = true;

			MapUtil.wakeAll(channelWaiters);

			if (disconnectOnChannelClose) {
				disconnect();
			}
		}
	}

	@Override
	protected void onChannelData(SshChannel2 channel, PacketBuffer3 buffer) {
		if (channel == stdInChannel) {
			byte[] data = buffer.readBytes();

			// The stream gets the bytes before filtering; on a write failure error 304 is reported
			// and the stream is dropped, but onStdOut still gets this chunk.
			if (stdOutStream != null) {
				try {
					stdOutStream.write(data, 0, data.length);
				}
				catch(IOException ioe) {
					reportError(304,
							"Could not write to StdOutStream: " + ProtocolException.describe(ioe));

					stdOutStream = null;
				}
			}

			if (outputFilter != null) {
				//Filter output
				data = outputFilter.filter(data);
			}

			onStdOut(data);
		}
	}

	@Override
	protected void onChannelExtendedData(SshChannel2 channel, PacketBuffer3 buffer) {
		if (channel == stdInChannel) {
			int dataType = buffer.readInt();

			// Type 1 is the SSH stderr type and is handled like stdout data; any other type is
			// reported as error 304 and dropped.
			if (dataType == 1) {
				byte[] data = buffer.readBytes();

				if (stdErrStream != null) {
					try {
						stdErrStream.write(data, 0, data.length);
					}
					catch(IOException ioe) {
						reportError(304,
								"Could not write to StdErrStream: " + ProtocolException.describe(ioe));

						stdErrStream = null;
					}
				}

				if (outputFilter != null) {
					//Filter output
					data = outputFilter.filter(data);
				}

				onStdErr(data);
			}
			else {
				reportError(304,
						"Unexpected channel extended data type: " + dataType + ".");
			}
		}
	}

	@Override
	protected void onChannelRequest(SshChannel2 channel, String requestName, PacketBuffer3 buffer,
			boolean[] wantReply) {
		if (channel == stdInChannel) {
			if (requestName.equals("exit-status")) {
				//Parse exit status.
				exitStatus = buffer.readInt();
			}
			else if (requestName.equals("exit-signal")) {
				//Parse exit signal.
				exitSignal = buffer.readStringWithCharset("UTF8");
				buffer.readBoolean();
				buffer.readString();
				buffer.readString();
			}
			else if (ignoreKeepAlive() && requestName.equals("keepalive@openssh.com")) {
				//Keep-alive requests get no reply here.
				wantReply[0] = false;
				return;
			}
		}

		//Default is reply.
		wantReply[0] = true;
	}
}
