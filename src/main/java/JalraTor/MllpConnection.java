package JalraTor;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MllpConnection extends ProtocolConnection2 {
  // Fields
  private String outputFileName = ""; // $NON-NLS-1$  // the file name to write received data to
  private OutputStream outputStream = null; // the stream to write received data to
  private BinaryBuffer outputData = new BinaryBuffer(); // the data buffer to write received data to. Only used if filename and stream aren't set.

  private FramedServer context = null;  // allows access to some other parts of the driver
  private OutputStream fileOutput = null; // keep the output file Stream open
  private long deadline = -1L;
  private long bytesReceived = -1L;
  /**
   * Receive state; see the table below. Reset to 0 whenever a frame finishes or reset() is called.
   */
  private int state3 = 0;
  /*
   0 - ReadingForStart: Legal events include StartBlockChar, unexpected character(s). Next state: ControlFrame.
   1 - ControlFrame: Accumulating possible control frame. At 4 bytes either an acknowledgement is signalled and the next state is ReadingForStart, or the next state is Receiving.
   2 - Receiving: Legal events are incoming data and an EndBlockChar. Next state: ReadingForEOL.
   3 - ReadingForEOL: Legal events include unexpected character(s) or an EOLChar. Next state: ReadingForStart (and signal received).
   */

  private String inputFileName = ""; // $NON-NLS-1$  // the file name to read the data to send from
  private InputStream inputStream = null; // the stream to read the data to send from
  private byte[] inputBytes = EMPTY_BYTES; // the data to send. Only used if filename and stream aren't set.
  private boolean positiveAck = false;
  private boolean negativeAck = false;

  private BinaryBuffer inputBuffer = new BinaryBuffer();

  // Constructors

  /**
   * Initializes a new instance of the <i>MllpConnection</i> class.
   *
   * @param server The server this connection belongs to.
   * @param clientSocket The already-connected socket.
   * @param config The configuration object associated with this connection.
   * @param sessionId Unique identifier for this connection.
   */
  MllpConnection(FramedServer server, Socket clientSocket,
                 Object config, String sessionId) {
    super(server, clientSocket, config, sessionId);

    context = server;
  }

  public void send() {
    if (!isConnected()) {
      throw new ProtocolException(1117, "Action impossible while not connected.");
    }

    // Reset the state
    negativeAck = false;
    positiveAck = false;

    synchronized(syncObject) {
      // Throw out all input that's currently buffered
      inputBuffer.clear();

      context.logInfo(getConnectionId(), "Beginning outgoing data transfer.");

      // Start with a start block character
      sendBytes(new byte[]{context.getStartBlockChar()});

      // If we're using the input stream
      if (getInputStream() != null) {
        context.logVerbose(getConnectionId(), "Sending data from the input stream.");

        sendStream(getInputStream());
      }
      // Else if we're using the input file name
      else if (getInputFileName().length() > 0) {
        context.logVerbose(getConnectionId(), "Sending data from the input file \"" + getInputFileName() + "\".");
        sendFile(getInputFileName());
      }
      // Else we're using the input byte array
      else {
        context.logVerbose(getConnectionId(), "Sending data from InputData (" + inputBytes.length +" bytes).");
        sendBytes(getInputData());
      }

      // End with an end block character and a protocol EOL
      sendBytes(new byte[]{context.getEndBlockChar(), context.getEolChar()});

      // If we're doing MLLP v2, we must wait for a verification response
      if (context.isVersion2()) {
        context.logInfo(getConnectionId(), "MLLP version 2 protocol in use; must wait for a commit acknowledgement.");

        // Blocks until receiveData feeds an ACK or NAK through parseBlocks; a dropped connection
        // is the only other exit.
        while (!positiveAck && !negativeAck) {
          if (!isConnected()) {
            throw new ProtocolException(1120, "Connection dropped by remote host.");
          }

          processEvents();
        }

       context.logInfo(getConnectionId(), (positiveAck) ? "Received a positive commit acknowledgement (ACK)." : "Received a negative commit acknowledgement (NAK).");

       if (negativeAck) { // If this is a negative acknowledgement, throw an exception
         throw new ProtocolException(670, "Negative commit acknowledgement (NAK) received from client.");
       }
      }

      context.logInfo(getConnectionId(), "Sent data successfully.");
    }
  }
  
  @Override
  public void onDataReceived(byte[] bytes, boolean raw) {
    synchronized(syncObject) {
      super.onDataReceived(bytes, raw);
      
      try {
        // Each incoming chunk pushes the deadline forward, so the timeout measures idle time, not
        // total time.
        if (context.getReceiveTimeout() > 0) {
          setTimeout(context.getReceiveTimeout());
        }

        parseBlocks(bytes);
      }
      catch (Exception ex) {
        // Parse errors are recorded on the connection instead of propagating out of the receive
        // path.
        setError(ex);
      }
    }
  }

  // Parses MLLP blocks from the incoming data stream.
  private void parseBlocks(byte[] data) throws Exception {
    context.logVerbose(getConnectionId(), "Receiving " + data.length + " bytes of data.");

    int index = 0;
    // One pass can cover several states, and even several frames, within a single chunk of bytes.
    while (index < data.length) {
      int curIndex;
      byte[] chunk;
      switch (state3) {
        // Looking for a start block character
        case 0:
          curIndex = indexOfByte(data, context.getStartBlockChar(), index);

          // Bytes before the start character are reported and skipped; with no start character at
          // all, the whole chunk is discarded.
          if (curIndex != index) {
            chunk = (curIndex < 0) ? ByteUtil.subArray(data, index, data.length - index) : ByteUtil.subArray(data, index, curIndex - index);
            context.fireError(getConnectionId(), 671, "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + ByteUtil.toHex(chunk) + ").");
            context.logInfo(getConnectionId(), "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + ByteUtil.toHex(chunk) + ").");

            if (curIndex < 0) {
              return;
            }
          }

          context.logVerbose(getConnectionId(), "Received a start block character.");
          bytesReceived = 0;
          outputData.clear();
          // Index stays on the start character, which is counted as the first of the four control
          // frame bytes.
          index = curIndex;
          state3 = 1;
          break;

          // Calculating for possible control frame
        case 1:
          // Fewer than four bytes in total so far: keep them and wait for the next chunk.
          if ((inputBuffer.length() + data.length - index) < 4) { // Need more data to tell, accumulate it
            inputBuffer.appendBytes(ByteUtil.subArray(data, index, data.length - index));
            index = data.length;
          }
          else {
            if (inputBuffer.length() > 0) {
              inputBuffer.appendBytes(ByteUtil.subArray(data, index, data.length - index));
              // Buffered bytes are joined with the new chunk so the four-byte check sees one
              // contiguous array.
              data = inputBuffer.getBytes();
              inputBuffer.clear();
              index = 0;
            }

            // Four bytes are start, ACK or NAK, end, EOL; any other combination is treated as the
            // start of a data frame.
            chunk = ByteUtil.subArray(data, index, 4);

            if (ByteUtil.areEqual(chunk, getPositiveAckBytes())) {
              positiveAck = true;
              state3 = 0;
              context.fireFlag(getConnectionId(), true);
              index += 4;
            }
            else if (ByteUtil.areEqual(chunk, getNegativeAckBytes())) {
              negativeAck = true;
              state3 = 0;
              context.fireFlag(getConnectionId(), false);
              index += 4;
            }
            else { // We needed to collect 4 bytes to detect an acknowledgement frame, but it isn't one, so start receiving
              context.fireDisconnected(getConnectionId());

              if (getOutputFileName().length() > 0) {
                // Opened once per frame; writeData closes it when the end block character arrives.
                fileOutput = new FileOutputStream(getOutputFileName());
              }
              // Skips only the start character; the remaining three bytes are read again as data
              // in state 2.
              index++; // just drop the byte
              state3 = 2;
            }
          }
          break;

          // Receiving data
        case 2:
          curIndex = indexOfByte(data, context.getEndBlockChar(), index);

          // Without an end character the rest of the chunk is data, e.g. index 1 in 10 bytes gives
          // count 9.
          int count = (curIndex < 0) ? (data.length - index) : (curIndex - index);

          chunk = ByteUtil.subArray(data, index, count);
          bytesReceived += count;
          context.logVerbose(getConnectionId(), "Received " + count + " bytes of data.");
          // The running total counts payload only, not the framing characters.
          context.fireData(getConnectionId(), bytesReceived, chunk);

          writeData(chunk, (curIndex >= 0));

          if (curIndex >= 0) {
            context.logVerbose(getConnectionId(), "Received an end block character.");
            state3 = 3;
          }

          // Skips past the end character so state 3 starts on the byte expected to be EOL.
          index = (curIndex >= 0) ? (curIndex + 1) : data.length;
          break;

          // Looking for the EOL character
        case 3:
          boolean[] flags = new boolean[]{true};

          // State 3 is entered only with index inside the array, since the loop condition checks
          // it first.
          if (data[index] != context.getEolChar()) {
            context.fireError(getConnectionId(), 671, "An EOL character was not received immediately after the end block character.");
            context.logInfo(getConnectionId(), "An EOL character was not received immediately after the end block character.");

            // A missing EOL is not consumed; that byte is re-examined as a possible start
            // character.
            flags = new boolean[]{false};
          }
          else {
            context.logVerbose(getConnectionId(), "Received an EOL character.");
            index++;
          }

          // Immediately fire the connected event, because we received some valid data (namely, the end block and
          // also possibly the EOL character).
          context.fireConnected(getConnectionId());

          if (context.isVersion2()) { // Send an acknowledgement as our last step
            context.fireFlags(getConnectionId(), flags);

            // The flag array is passed to listeners first, so they can change whether ACK or NAK
            // is sent.
            if (flags[0]) {
             context.logInfo(getConnectionId(), "MLLP version 2 protocol in use; sending positive commit acknowledgement (ACK).");
             sendBytes(getPositiveAckBytes());
            }
            else {
             context.logInfo(getConnectionId(), "MLLP version 2 protocol in use; sending negative commit acknowledgement (NAK).");
             sendBytes(getNegativeAckBytes());
            }
          }

          context.logInfo(getConnectionId(), "Received data successfully.");

          state3 = 0;
          break;
      }
    }

    if (state3 == 0) {
      // The deadline is cleared only between frames; mid-frame, it keeps running.
      deadline = -1;
    }
  }

  private void writeData(byte[] data, boolean lastIteration) throws Exception {
    if (getOutputStream() != null) {
      context.logInfo(getConnectionId(), "Writing received data to the output stream.");
      getOutputStream().write(data);
    }
    else if (fileOutput != null) {
      try {
        context.logInfo(getConnectionId(), "Writing received data to the output file \"" + getOutputFileName() + "\").");

        fileOutput.write(data);
      }
      catch (Exception e) {
        // A failed write closes the file stream
        try {
          fileOutput.close();
        }
        catch (Exception closeError) {
          // do nothing
        }
        finally {
          fileOutput = null;
        }
        throw e;
      }
      finally {
        // Closes only after the final chunk of a frame, when the stream is still open.
        if (lastIteration && fileOutput != null) {
          try {
            fileOutput.close();
          }
          catch (Exception e) {
            // do nothing
          }
          finally {
            fileOutput = null;
          }
        }
      }
    }
    else {
      context.logInfo(getConnectionId(), "Writing received data to OutputData.");
      outputData.appendBytes(data);
    }
  }

  public void reset() {
    deadline = -1;
    bytesReceived = -1;
    state3 = 0;
  }

  @Override
  public void onDisconnected(int code, String description) {
    super.onDisconnected(code, description);

    // If we're receiving data and there are file output streams open, they need to be closed.
    if (state3 != 0 && (fileOutput != null)) {
      context.fireError(getConnectionId(), 672, "A network interruption forced the closure of the file stream.");

      // Close any currently open file output streams.
      try {
        fileOutput.close();
      }
      catch (Exception e) {
        // do nothing
      }
      finally {
        fileOutput = null;
      }
    }
  }

  // Property accessors

  /**
   * The name of the file in which received data will be written.
   * Used only if no output stream is set.
   */
  public String getOutputFileName() {
    return outputFileName;
  }

  public void setOutputFileName(String value) {
    outputFileName = value;
  }

  /**
   * The stream to which received data will be written, or null for none.
   * If set, then the output file name and OutputData are ignored.
   */
  public OutputStream getOutputStream() {
    return outputStream;
  }

  public void setOutputStream(OutputStream value) {
    outputStream = value;
  }

  /**
   * The data received from the peer when neither an output stream nor an output file is used.
   */
  public byte[] getOutputData() {
    return outputData.getBytes();
  }

  /**
   * The name of the file which contains the data to send, used if no input stream is set.
   */
  public String getInputFileName() {
    return inputFileName;
  }

  public void setInputFileName(String value) {
    inputFileName = value;
  }

  /**
   * The stream that contains the data to send. If set, it takes precedence over
   * <i>InputFileName</i> and <i>InputData</i>.
   */
  public InputStream getInputStream() {
    return inputStream;
  }

  public void setInputStream(InputStream value) {
    inputStream = value;
  }

  /**
   * The data to send, used if neither an input stream nor an input file name is set.
   */
  public byte[] getInputData() {
    return inputBytes;
  }

  public void setInputData(byte[] value) {
    inputBytes = value;
  }

  /**
   * The timestamp for determining when IO operation should be completed.
   */
  public long getDeadline() {
    return deadline;
  }

  public void setTimeout(long seconds) {
    // Seconds are converted to an absolute time in milliseconds, e.g. 30 gives now plus 30000.
    deadline = System.currentTimeMillis() + (seconds * 1000);
  }

  // Helper methods
  private int indexOfByte(byte[] data, byte target, int startIndex) {
    // Returns -1 for null, empty or out-of-range starts so callers treat them as not found.
    if ((data == null) || (data.length == 0) || (startIndex >= data.length)) {
      return -1;
    }

    for (int i = startIndex; i < data.length; i++) {
      if (data[i] == target) {
        return i;
      }
    }

    return -1;
  }

  private byte[] getPositiveAckBytes() {
    // A new array each call, built from the server's current framing characters.
    return new byte[]{context.getStartBlockChar(), context.getAckChar(), context.getEndBlockChar(), context.getEolChar()};
  }

  private byte[] getNegativeAckBytes() {
    return new byte[]{context.getStartBlockChar(), context.getNakChar(), context.getEndBlockChar(), context.getEolChar()};
  }
}
