package JalraTor;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MLLP sender and receiver: frames outgoing data and parses incoming blocks and ACK/NAK frames
 * byte by byte.
 */
public class MllpTransfer extends DataSink {
	
	// Input/output properties:

	private String outputFileName = "";
	private OutputStream outputStream = null;
	private BinaryBuffer inputBuffer = new BinaryBuffer();
	private OutputStream fileOutputStream = null;
	private BinaryBuffer blockBuffer = new BinaryBuffer();
	private String inputFileName = "";
	private InputStream inputStream = null;
	private byte[] inputData = EMPTY_BYTES;
	/**
	 * Version 2 adds commit acknowledgements; sendData then blocks until an ACK or NAK arrives.
	 */
	private int version = 2;

	// MLLP protocol bytes:

	private byte startBlockByte = 0x0B, endBlockByte = 0x1C, eolByte = 0x0D,
			ackByte = 0x06, nakByte = 0x15;

	// Stages in the collection of data:

	private boolean ackReceived = false;
	private boolean nakReceived = false;

	// Data parsing properties:

	private int parseState = 0;
	/**
	 * Counts bytes in the current block; it is reset to 0 at each start block and is -1 only
	 * before the first one.
	 */
	private int blockBytesRead = -1;
	/**
	 * An absolute time in milliseconds; -1 or 0 means no receive deadline is armed.
	 */
	private long timeoutDeadline = -1;
	private int receiveTimeout = 0;

	// Fields for storing default MLLP values as hex strings (for property
	// access):

	private String startBlockHex = "0x0B";
	private String endBlockHex = "0x1C";
	private String eolHex = "0x0D";
	private String ackHex = "0x06";
	private String nakHex = "0x15";

	private LogWriter3 listener = null;

	private int logLevel = 1;

	public MllpTransfer(Object owner, Object logger) {

		super(owner, logger);

		// Set up listener:

		if (owner instanceof LogWriter3)
			listener = (LogWriter3) owner;
	}

	public String getOutputFileName() {

		return outputFileName;
	}

	public void setOutputFileName(String name) {

		outputFileName = name;
	}

	public OutputStream getOutputStream() {

		return outputStream;
	}

	public void setOutputStream(OutputStream out) {

		outputStream = out;
	}

	public byte[] getBufferedData() {

		return inputBuffer.getBytes();
	}

	public String getInputFileName() {

		return inputFileName;
	}

	public void setInputFileName(String name) {

		inputFileName = name;
	}

	public InputStream getInputStream() {

		return inputStream;
	}

	public void setInputStream(InputStream value) {

		inputStream = value;
	}

	public byte[] getInputData() {

		return inputData;
	}

	public void setInputData(byte[] data) {

		inputData = data;
	}

	public int getVersion() {

		return version;
	}

	public void setVersion(int value) {

		if (value != 1 && value != 2) {

			throw new ProtocolException(
					202,
					"Invalid value for Version; must be 1 (Version 1) or 2 (Version 2).");
		}

		version = value;
	}

	public long getTimeoutDeadline() {

		return timeoutDeadline;
	}

	public void setTimeoutSeconds(long seconds) {

		// Turns a span in seconds into an absolute deadline; for example, 30 seconds means now
		// plus 30000 ms.
		timeoutDeadline = System.currentTimeMillis() + seconds * 1000;
	}

	@Override
	protected String processConfig(PropertyReader pr) {

		// Get or set the protocol properties:

		if (pr.isNamed("StartBlockChar")) {

			if (pr.isGet())
				return startBlockHex;

			// Only the low 8 bits are kept; the hex string is stored as given so a get returns
			// what was set.
			startBlockByte = (byte) (pr.intValue() & 0xFF);
			startBlockHex = pr.stringValue();
		}

		else if (pr.isNamed("EndBlockChar")) {

			if (pr.isGet())
				return endBlockHex;

			endBlockByte = (byte) (pr.intValue() & 0xFF);
			endBlockHex = pr.stringValue();
		}

		else if (pr.isNamed("EOLChar")) {

			if (pr.isGet())
				return eolHex;

			eolByte = (byte) (pr.intValue() & 0xFF);
			eolHex = pr.stringValue();
		}

		else if (pr.isNamed("ACKChar")) {

			if (pr.isGet())
				return ackHex;

			ackByte = (byte) (pr.intValue() & 0xFF);
			ackHex = pr.stringValue();
		}

		else if (pr.isNamed("NAKChar")) {

			if (pr.isGet())
				return nakHex;

			nakByte = (byte) (pr.intValue() & 0xFF);
			nakHex = pr.stringValue();
		}

		else if (pr.isNamed("ReceiveTimeout")) {

			if (pr.isGet())
				return receiveTimeout + "";

			receiveTimeout = pr.intValue();
		}

		else if (pr.isNamed("LogLevel")) {

			if (pr.isGet())
				return logLevel + "";

			logLevel = pr.intValue();
		}

		// Defer to base class property management:

		else
			return super.processConfig(pr);

		// Setters return an empty string.
		return "";
	}

	@Override
	public void reset() {

		// Resets properties to default values, without closing connection:

		super.reset();

		inputStream = null;
		inputFileName = "";
		// After a reset, inputData is empty.
		inputData = EMPTY_BYTES;
		version = 2;
		startBlockByte = 0x0B;
		endBlockByte = 0x1C;
		eolByte = 0x0D;
		ackByte = 0x06;
		nakByte = 0x15;
		ackReceived = false;
		nakReceived = false;
		startBlockHex = "0x0B";
		endBlockHex = "0x1C";
		eolHex = "0x0D";
		ackHex = "0x06";
		nakHex = "0x15";
		outputStream = null;
		outputFileName = "";

		// Reset internal data:

		inputBuffer.clear();
		parseState = 0;
		blockBytesRead = -1;
		receiveTimeout = 0;
		timeoutDeadline = -1;
		logLevel = 1;
	}

	public void setInput(InputStream in) {

		setInputStream(in);
	}

	public void setOutput(OutputStream out) {

		setOutputStream(out);
	}

	public void sendData() {

		if (!isConnected())
			throw new ProtocolException(1117,
					"Action impossible while not connected.");

		// Clear response flags:

		nakReceived = false;
		ackReceived = false;

		// Send data:

		synchronized (sendLock) {

			// Framing is start byte, payload, end byte, EOL; the input stream takes precedence
			// over the file, and the file over InputData.
			beginOperation();

			// Clear data buffer:

			blockBuffer.clear();

			logInfo("Beginning outgoing data transfer.");

			// Send start block character:

			sendBytes(new byte[] { startBlockByte });

			// Send data block:

			if (getInputStream() != null) {

				logVerbose("Sending data from the input stream.");
				sendStream(getInputStream());
			} else if (getInputFileName().length() > 0) {

				logVerbose("Sending data from the input file \""
						+ getInputFileName() + "\".");
				sendFile(getInputFileName());
			} else {

				logVerbose("Sending data from InputData ("
						+ inputData.length + " bytes).");
				sendBytes(getInputData());
			}

			// Send end block character and EOL character:

			sendBytes(new byte[] { endBlockByte, eolByte });

			// Wait for commit acknowledgement or negative commit
			// acknowledgement:

			if (version == 2) {

				logInfo("MLLP version 2 protocol in use; must wait for a commit "
						+ "acknowledgement.");

				// Busy-waits on processEvents; the loop ends only on ACK, NAK, or a dropped
				// connection.
				while (!ackReceived && !nakReceived) {

					if (!isConnected()) {

						throw new ProtocolException(1120,
								"Connection dropped by remote host.");
					}

					processEvents();
				}

				logInfo(ackReceived ? "Received a positive commit "
						+ "acknowledgement (ACK)."
						: "Received a negative commit "
								+ "acknowledgement (NAK).");

				if (nakReceived) {

					throw new ProtocolException(670,
							"Negative commit acknowledgement (NAK) received from server.");
				}
			}

			logInfo("Sent data successfully.");
		}
	}

	@Override
	void checkReceiveTimeout(int bytesReceived) throws ProtocolException {

		super.checkReceiveTimeout(bytesReceived);

		// When the deadline passes mid-block, the partial block is discarded by going back to
		// waiting for a start byte.
		if (getTimeoutDeadline() > 0
				&& System.currentTimeMillis() > getTimeoutDeadline()) {

			onError(
					671,
					"Receive Timeout. Server failed to send full data block; "
							+ "data received as part of the current incoming transfer "
							+ "may be invalid and will be ignored.");

			// Reset parsing state:

			parseState = 0;
		}
	}

	@Override
	public void onDataReceived(byte[] buffer, boolean isLastBuffer) {

		try {

			// Set timeout time:

			if (receiveTimeout > 0)
				setTimeoutSeconds(receiveTimeout);

			// Parse all received bytes:

			parseReceivedBytes(buffer);
		} catch (Exception ex) {

			setError(ex);
		}
	}

	private void parseReceivedBytes(byte[] buffer) throws Exception {

		logVerbose("Receiving " + buffer.length + " bytes of data.");

		// State machine: 0 skips bytes until a start byte, 1 tells an ACK/NAK frame apart from a
		// data block, 2 collects data until the end byte, 3 expects EOL.
		for (int pos = 0; pos < buffer.length;) {

			int index, nextByteToParse = pos;
			byte[] tBuf;

			switch (parseState) {

			case 0:

				// Receiving any data prior to the start block character:

				index = indexOf(buffer, startBlockByte, pos);

				if (index != pos) {

					// Send "data received off channel" event:

					byte[] prepend = (index < 0) ? ByteUtil.copy(
							buffer, pos, buffer.length - pos) : ByteUtil.copy(
							buffer, pos, index - pos);

					onError(
							671,
							"Data received prior to receiving a start block "
									+ "character; ignoring... (HexEncoded Data: "
									+ ByteUtil.toHex(prepend) + ").");

					logInfo("Data received prior to receiving a start block "
							+ "character; ignoring... (HexEncoded Data: "
							+ ByteUtil.toHex(prepend) + ").");
				}

				// Return if the start block character was not received:

				if (index < 0)
					return;

				// Prepare for the full block:

				logVerbose("Received a start block character.");
				blockBytesRead = 0;
				inputBuffer.clear();
				// Stays on the start byte; state 1 needs it to match the first byte of a 4-byte
				// ACK/NAK frame.
				nextByteToParse = index;
				parseState = 1;

				break;

			case 1:

				// Receiving a full block or an ACK/NAK frame:

				if (blockBuffer.length() + buffer.length - pos < 4) {

					// The remaining bytes are not sufficient to contain a
					// block or ACK/NAK frame; buffer and keep parsing:

					blockBuffer.appendBytes(ByteUtil.copy(buffer, pos,
							buffer.length - pos));

					nextByteToParse = buffer.length;
					break;
				}

				// Check for the start of an ACK/NAK:

				if (blockBuffer.length() > 0) {

					// Append buffer and prepare to operate on blockBuffer:

					blockBuffer.appendBytes(ByteUtil.copy(buffer, pos,
							buffer.length - pos));

					// Parsing continues on the joined bytes from index 0; pos now refers to the
					// new buffer.
					buffer = blockBuffer.getBytes();
					blockBuffer.clear();
					nextByteToParse = pos = 0;
				}

				tBuf = ByteUtil.copy(buffer, pos, 4);

				// Set state flags and notify receipt of a block ACK:

				if (ByteUtil.bytesEqual(tBuf, getAckFrame())) {

					ackReceived = true;
					parseState = 0;
					notifyBlockAck(true);

					nextByteToParse = pos + 4;
					break;
				}

				// Set state flags and notify receipt of a block NAK:

				if (ByteUtil.bytesEqual(tBuf, getNakFrame())) {

					nakReceived = true;
					parseState = 0;
					notifyBlockAck(false);

					nextByteToParse = pos + 4;
					break;
				}

				// Send out the start of block event:

				notifyStart();

				// Write the first data bytes:

				if (getOutputFileName().length() > 0) {

					// Open output file stream:

					fileOutputStream = new FileOutputStream(
							getOutputFileName());
				}

				// Skips only the start byte, so state 2 reads the payload, which may include bytes
				// that were checked as a possible frame.
				nextByteToParse = pos + 1;
				parseState = 2;

				break;

			case 2:

				// Receiving the remaining data of a block:

				index = indexOf(buffer, endBlockByte, pos);
				int bytesToRead = (index < 0) ? buffer.length - pos
						: index - pos;

				tBuf = ByteUtil.copy(buffer, pos, bytesToRead);

				blockBytesRead += bytesToRead;
				logVerbose("Received " + bytesToRead + " bytes of data.");

				// Send out data received event:

				notifyData(blockBytesRead, tBuf);

				// Store data, or write to file/stream:

				writeReceivedData(tBuf, index >= 0);

				// Proceed to next state:

				if (index >= 0) {

					logVerbose("Received an end block character.");
					parseState = 3;
				}

				// The end byte is consumed here; EOL is checked in the next state.
				nextByteToParse = (index >= 0) ? index + 1 : buffer.length;

				break;

			case 3:

				// Receiving the EOL character after the end block character:

				boolean[] commitAck = { true };

				// Check for the EOL:

				if (buffer[pos] != eolByte) {

					// Send "data received off channel" event:

					onError(671,
							"An EOL character was not received immediately "
									+ "after the end block character.");

					logInfo("An EOL character was not received immediately "
							+ "after the end block character.");

					commitAck[0] = false;
				} else {

					logVerbose("Received an EOL character.");
					nextByteToParse = pos + 1;
				}

				// Send end of block event:

				notifyEnd();

				// MLLP version 2 response required:

				if (version == 2) {

					// Notify upper layer of commit status:

					notifyCommitStatus(commitAck);

					// Send ACK/NAK:

					if (commitAck[0]) {

						// Send an ACK (positive commit acknowledgement):

						logInfo("MLLP version 2 protocol in use; sending "
								+ "positive commit acknowledgement (ACK).");

						writeBytes(new byte[] {
								startBlockByte, ackByte, endBlockByte,
								eolByte });
					} else {

						// Send a NAK (negative commit acknowledgement):

						logInfo("MLLP version 2 protocol in use; sending "
								+ "negative commit acknowledgement (NAK).");

						writeBytes(new byte[] {
								startBlockByte, nakByte, endBlockByte,
								eolByte });
					}
				}

				// Notify upper layer of successful completion:

				logInfo("Received data successfully.");
				parseState = 0;

				break;
			}

			// Proceed to next index, or exit:

			pos = nextByteToParse;
		}

		// Reset data timeout:

		if (parseState == 0)
			timeoutDeadline = -1;
	}

	private void writeReceivedData(byte[] data, boolean lastRead)
			throws Exception {

		if (getOutputStream() != null) {

			logInfo("Writing received data to the output stream.");
			getOutputStream().write(data);
		} else if (fileOutputStream != null) {

			try {

				// Write to file:

				logInfo("Writing received data to the output file \""
						+ getOutputFileName() + "\".");
				fileOutputStream.write(data);
			} catch (Exception ex) {

				// Close file stream:

				try {

					fileOutputStream.close();
				} catch (Exception ex2) {

				} finally {

					fileOutputStream = null;
				}

				throw ex;
			} finally {

				// The file is closed after the final piece of a block or after a write error; the
				// output stream is never closed here.
				if (lastRead && fileOutputStream != null) {

					// Close file stream:

					try {

						fileOutputStream.close();
					} catch (Exception ex2) {

					} finally {

						fileOutputStream = null;
					}
				}
			}
		}

		// No output defined; add to buffer:

		else {

			logInfo("Writing received data to OutputData.");
			inputBuffer.appendBytes(data);
		}
	}

	@Override
	public void onConnected(int statusCode, String description) {

		logInfo("Remote host connected.");

		// Send notification to listener:

		if (listener != null)
			listener.onStatus(statusCode, description);
	}

	@Override
	public void fireConnectionStatus(String key, int millis, String unit, String count) {

		// Send notification to listener:

		if (listener != null)
			listener.onMessage(millis, key, unit);
	}

	@Override
	public void onError(int statusCode, String description) {

		if (listener != null)
			listener.onError(statusCode, description);
	}

	@Override
	public void onDisconnected(int statusCode, String description) {

		super.onDisconnected(statusCode, description);

		logInfo("Remote host disconnected.");

		// Reset parsing state and close file output stream:

		if (parseState != 0 && fileOutputStream != null) {

			onError(672,
					"A network interruption forced the closure of the "
							+ "file stream.");

			try {

				fileOutputStream.close();
			} catch (Exception ex2) {

			} finally {

				fileOutputStream = null;
			}
		}

		parseState = 0;
		blockBuffer.clear();
		blockBytesRead = -1;

		// Send notification to listener:

		if (listener != null)
			listener.onClosed(statusCode, description);
	}

	@Override
	public void onLog(int level, String message, String logType) {

		// Send notification to listener:

		if (listener != null)
			listener.onLog(logType, level, message);
	}

	// Events

	public void notifyBlockAck(boolean didAck) {

		if (listener != null)
			listener.onStateChanged(didAck);
	}

	public void notifyCommitStatus(boolean[] didCommit) {

		if (listener != null)
			listener.onAccept(didCommit);
	}

	public void notifyStart() {

		if (listener != null)
			listener.onBegin();
	}

	public void notifyData(long index, byte[] data) {

		if (listener != null)
			listener.onData(index, data);
	}

	public void notifyEnd() {

		if (listener != null)
			listener.onEnd();
	}

	// Helper functions:

	private int indexOf(byte[] buffer, byte ch, int startIndex) {

		// Perform a linear search within the buffer:

		if (buffer == null || buffer.length == 0 || startIndex >= buffer.length)
			return -1;

		for (int i = startIndex; i < buffer.length; i++) {

			if (buffer[i] == ch)
				return i;
		}

		return -1;
	}

	private byte[] getAckFrame() {

		return new byte[] { startBlockByte, ackByte, endBlockByte,
				eolByte };
	}

	private byte[] getNakFrame() {

		return new byte[] { startBlockByte, nakByte, endBlockByte,
				eolByte };
	}

	// Output utilities:

	private void logInfo(String message) {

		log(1, message, "INFO");
	}

	private void logVerbose(String message) {

		log(2, message, "VERBOSE");
	}

	private void log(int level, String message, String logType) {

		// Return unless the current log level is at least level:

		if (level > logLevel)
			return;

		// Pass the message on to the listener:

		onLog(level, message, logType);
	}
}
