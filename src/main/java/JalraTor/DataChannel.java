/*
 * Runs one data transfer on its own worker thread, either listening for the peer to connect in
 * (passive) or connecting out, then sending a buffer or an input stream, or writing received bytes
 * to an output stream, optionally through a deflate codec. The state field ties the parts
 * together: sendData and onTransferReady record what is wanted, onConnected promotes pending
 * states to active ones, and runLoop acts on the current state until it becomes closing or the
 * owning connection stops being alive. Progress, errors, logs and results go to the
 * ChannelListener, which close detaches.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Represents a data connection (DI).
 *
 */
class DataChannel extends AbstractTcpListener {
  private ChannelListener connection = null;
  private byte[] pendingData = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private boolean passive = true;
  private boolean modeZEnabled = false;
  /**
   * Level on a 0 to 9 scale that is mapped to the codec as level / 9 * 6, truncated; the default 7
   * gives (7 / 9) * 6 ≈ 4.67, so codec level 4.
   */
  private int modeZLevel = 7;
  private DeflateCodec modeZCodec = null;
  private Thread worker = null;

  /**
   * Current step of the transfer; it is written by caller threads and connection callbacks and
   * read by runLoop, whose loop ends once it sees STATE_CLOSING.
   */
  private int state = 0;
  private static final int STATE_IDLE = 0;
  private static final int STATE_REMOTE_LISTENING = 1;
  private static final int STATE_REMOTE_CONNECTED = 2;
  private static final int STATE_CONNECTED = 3;
  private static final int STATE_SEND_PENDING = 4;
  private static final int STATE_SENDING = 5;
  private static final int STATE_RECEIVE_PENDING = 6;
  private static final int STATE_RECEIVING = 7;
  private static final int STATE_CLOSING = 8;

  /**
   * Running byte count passed with each progress packet; runLoop seeds it from resumeOffset so a
   * resumed transfer keeps counting from its offset.
   */
  private long bytesTransferred = 0L;
  private long resumeOffset = 0L;

  /**
   * Last transfer error, where zero means no error; a non-zero value after a received packet ends
   * the transfer, and the final value is passed to onErrorResult.
   */
  private int errorCode = 0;
  private String errorMessage = "";

  public DataChannel(ChannelListener conn, Object serializeWith) {
    super(serializeWith);

    connection = conn;
    // Data is binary, so line splitting and end-of-line markers are turned off and input is read
    // in 65536-byte buffers.
    setLineMode(false);
    setEol(EMPTY_BYTES);
    setInBufferSize(65536);
  }

  public void setModeZEnabled(boolean value) {
    modeZEnabled = value;
    if (value == true) {
      // Enabling creates a new codec at the scaled level and reapplies the binary settings;
      // disabling closes and drops any existing codec.
      modeZCodec = new DeflateCodec();
      modeZCodec.setLevel((int) ((((double)modeZLevel) / 9.0) * 6.0));

      setLineMode(false);
      setEol(EMPTY_BYTES);
    } else {
      if (modeZCodec != null) {
        modeZCodec.closeStreams();
        modeZCodec = null;
      }
    }
  }

  public int getModeZLevel() {
    return modeZLevel;
  }

  public void setModeZLevel(int value) {
    modeZLevel = value;
    // A level set while no codec exists is only stored, and setModeZEnabled(true) applies it
    // later.
    if (modeZCodec != null) {
      modeZCodec.setLevel((int) ((((double) modeZLevel) / 9.0) * 6.0));
    }
  }

  public long getResumeOffset() {
    return resumeOffset;
  }

  public void setResumeOffset(long value) {
    resumeOffset = value;
  }

  public void start(boolean isPassive) {
    passive = isPassive;
    // State is set before the worker starts so runLoop's first pass sees the listening state;
    // passive mode listens for an incoming socket, active mode connects out through setConnected.
    state = STATE_REMOTE_LISTENING;

    // spin up a thread to make socket connections, send/receive data
    try {
      worker = SettingsBase.newThread(
        new Runnable() {
          @Override
          public void run() {
            runLoop();
          }
        }
      );      
      worker.setDaemon(useDaemonThreads);      
      
      if (passive) {
        setReceiving(false);
        setListening(true);
      } else {
        setReceiving(false);
        setConnected(true, false);
      }      
      worker.start();
    } catch (ProtocolException pe) {
      // If listening or connecting throws a ProtocolException, the worker is dropped before being
      // started and the exception goes to the caller.
      worker = null;
      throw pe;
    }
  }

  /**
   * Calling this while already connected switches straight to STATE_SENDING, which runLoop picks
   * up on its next pass; the buffer takes priority over any input stream there.
   */
  @Override
  public void sendData(byte[] buffer) {
    // prepare to send data
    pendingData = buffer;
    // Sending before the connection exists is deferred; onConnected promotes the pending state
    // once connected.
    state = (state != STATE_CONNECTED) ? STATE_SEND_PENDING : STATE_SENDING;
  }

  public void onTransferReady() {
    // prepare to receive data
    state = (state != STATE_CONNECTED) ? STATE_RECEIVE_PENDING : STATE_RECEIVING;

    // Start receiving data if DI is ready to read.
    if (state == STATE_RECEIVING) {
      startReceiving();
    }
  }

  public void close() {
    // connection doubles as a closed flag: the first call clears it, so the repeated calls from
    // runLoop, onDisconnected and onDataReceived do nothing more. Stream close failures are
    // ignored and the references are cleared either way.
    if (connection != null) {
      logDebug("Destroying the DI immediately. Closing input and output stream.");
      if (isListening()) {
        setListening(false);
        logDebug("Destroying the DI immediately. Stop listening for DI.");
      }

      connection = null;
      state = STATE_CLOSING;
      setActive(false);

      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
        } finally {
          inputStream = null;
        }
      }

      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Exception e) {
        } finally {
          outputStream = null;
        }
      }
    }
  }

  public boolean isIdle() {
    return (state == STATE_IDLE);
  }

  public boolean isConnected() {
    return (state == STATE_CONNECTED || state == STATE_REMOTE_CONNECTED);
  }

  public boolean isReceiving() {
    return (state == STATE_RECEIVING);
  }

  public void setInputStream(InputStream instrm) {
    inputStream = instrm;
  }

  public void setOutputStream(OutputStream outstrm) {
    outputStream = outstrm;
  }

  @Override
  public void setError(Exception pe) {
    super.setError(pe);

    // Only a null error wakes and signals the threads waiting on syncObject; a real error is just
    // passed to the base class.
    if (pe == null) {
      synchronized (syncObject) {
        MapUtil.wakeAll(syncObject);
        MapUtil.signal(syncObject);
      }
    }
  }

  @Override
  public void reportError(Exception error) {
    if ((error != null) && (connection != null)) {
      connection.reportError(error);
    }
  }

  @Override
  protected boolean hasFreeSlot() {
    // Reports a free slot exactly when isAlive() is false.
    return (! isAlive());
  }

  @Override
  protected boolean handleSocket(Socket socket) {
    logDebug("Begin registerSocket");

    // Set the remote hostname property
    String remoteHost = MapUtil.getRemoteAddress(socket);
    // When the socket's address equals the configured connect host, differs from the peer address,
    // and the listener asks for the peer address, the peer address is recorded as the remote host
    // instead.
    if (remoteHost.equals(connection.getConnectHost()) && (! remoteHost.equals(connection.getPeerAddress())) && connection.usePeerAddress()) {
      setRemoteHost(connection.getPeerAddress());
    } else {
      setRemoteHost(remoteHost);
    }
    
    logDebug(MapUtil.describeSocket(socket));

    // Further accepts are turned off before the socket is attached and marked connected.
    setAcceptEnabled(false);
    attachSocket(socket);
    setConnected(true, false);

    logDebug("End registerSocket");
    return true;
  }

  @Override
  protected void onRemoteConnected(Object state) {
    this.state = STATE_REMOTE_CONNECTED;
  }

  @Override
  public void onConnected(int statusCode, String errorMessage) {
    if (statusCode == 0) {
      // Requests made before the connection existed are promoted here: RECEIVE_PENDING becomes
      // RECEIVING, SEND_PENDING becomes SENDING, and any other state becomes CONNECTED.
      state = (state == STATE_RECEIVE_PENDING) ? STATE_RECEIVING :
        ((state == STATE_SEND_PENDING) ? STATE_SENDING : STATE_CONNECTED);
      logVerb("DI connected.");

      // Start receiving data if DI is ready to read.
      if (state == STATE_RECEIVING) {
        startReceiving();
      }

      synchronized (syncObject) {
        MapUtil.wakeAll(syncObject);
      }
    } else {
      // Write log: DI failed to connect
      logVerb("DI failed to connect. " + errorMessage);

      // A failed connect ends the transfer, since runLoop stops looping once it sees
      // STATE_CLOSING.
      state = STATE_CLOSING;
    }
  }

  @Override
  public void onDisconnected(int rowCount, String message) {
    // The codec is released first; if a receive was in progress, the output stream is closed and a
    // receive result of type 0 is reported with the current errorCode, which stays zero on a clean
    // finish.
    if (modeZCodec != null) {
      modeZCodec.closeStreams();
      modeZCodec = null;
    }

    if (state == STATE_RECEIVING) {
      try {
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (IOException ioe) {
        onError(305, "Filed to close receiving file stream.");
      }
      outputStream = null;
      onErrorResult(0, errorCode, errorMessage);
    }
    state = STATE_CLOSING;
    logVerb("DI disconnected.");
    close();

    synchronized (syncObject) {
      MapUtil.wakeAll(syncObject);
    }
  }

  @Override
  public void onDataReceived(byte[] bytes, boolean isText) {
    // Packets arriving in any other state are dropped. Each packet is decompressed when the codec
    // is active, counted, written and reported; a write failure sets errorCode 206, and the
    // finally block then closes the output, reports the failed result and closes the channel.
    if (state == STATE_RECEIVING) {
      if (modeZCodec != null) {
        bytes = modeZCodec.decompress(bytes, 0, bytes.length);
      }

      bytesTransferred += bytes.length;

      try {
        outputStream.write(bytes, 0, bytes.length);

        onPacket(0, bytesTransferred, bytes);
      } catch (IOException e) {
        String msgIoe = "Can't write to LocalFile: " + ProtocolException.describe(e);
        errorCode = 206;
        errorMessage = "Error on receiving data: " + msgIoe;

        onError(errorCode, errorMessage);
      } finally {
        if (errorCode != 0) {
          try {
            outputStream.close();
          } catch (IOException ioe) {
            onError(305, "Filed to close receiving file stream.");
          }
          outputStream = null;
          onErrorResult(0, errorCode, errorMessage);
          close();
        }
      }
    }
  }

  @Override
  public void onError(int code, String message) {
    // This and the forwarding methods below do nothing once close has cleared connection.
    if (connection != null) {
      connection.onChannelMessage(this, code, message);
    }
  }

  @Override
  public void reportProgress(int rowsAffected) {
    super.reportProgress(rowsAffected);

    if (connection != null) {
      connection.onChannelProgress(this, rowsAffected);
    }
  }

  @Override
  public void fireStatus(String message) {
    if (connection != null) {
      connection.onChannelStatus(this, message);
    }
  }

  @Override
  public void onLog(int type, String text, String category) {
    if (connection != null) {
      connection.onChannelEvent(this, type, text, category);
    }
  }

  public void notifyFileState(int state) {
    if (connection != null) {
      connection.onFileState(state);
    }
  }

  public void onPacket(int type, long bytesTransferred, byte[] bytes) {
    if (connection != null) {
      connection.onTransferProgress(type, bytesTransferred, bytes);
    }
  }

  public void onErrorResult(int type, int code, String error) {
    if (connection != null) {
      connection.onTransferResult(type, code, error);
    }
  }

  private void logVerb(String message) {
    onLog(2, message, "Verb");
  }

  private void logDebug(String message) {
    onLog(3, message, "Debug");
  }

  private void startReceiving() {
    logVerb("DI starting to receive data.");

    if (modeZCodec != null) {
      logDebug("DI ModeZ enabled for receiving file. ModeZLevel = " + getModeZLevel());
    }

    // File state 0 is signalled before reads are enabled; runLoop's receiving case then keeps
    // processing events until the state changes.
    notifyFileState(0);

    // start receiving data
    setReceiving(true);
  }

  private void runLoop() {
    // Runs on the worker thread and holds syncObject for the whole transfer, dispatching on state
    // on each pass.
    synchronized (syncObject) {
      logDebug("DI starting connection...");

      // A positive resume offset becomes the starting byte count, so progress figures include the
      // part already transferred.
      if (resumeOffset > 0) {
        bytesTransferred = resumeOffset;
      }

      do {
        switch (state) {
          case STATE_REMOTE_LISTENING:
          case STATE_RECEIVE_PENDING:
          case STATE_REMOTE_CONNECTED:
          case STATE_CONNECTED:
          default:
            // States without work of their own only call processEvents and then loop again.
            processEvents();
            break;

          case STATE_SENDING:
            // A pending buffer is sent in one call, compressed as a whole when ModeZ is on, and
            // the channel is closed afterwards whether or not the send failed.
            if (pendingData != null) {
              try {
                logVerb("DI starting to send data. data is " + pendingData.length + " bytes");
                logDebug("DI send data:\r\n" + ByteUtil.toDisplayString(pendingData));

                if (modeZCodec != null) {
                  logDebug("DI ModeZ enabled for sending data. ModeZLevel = " + getModeZLevel());
                  byte[] data = modeZCodec.compress(pendingData, 0, pendingData.length);
                  sendBytes(data, 0, data.length, 3);
                } else {
                  sendBytes(pendingData, 0, pendingData.length, 3);
                }
                logDebug("DI finished sending data.");

              } catch (Exception e) {
                errorCode = 204;
                errorMessage = "Error on sending data: " + ProtocolException.describe(e);
                
                onError(errorCode, errorMessage);
              } finally {
                pendingData = null;
                close();
              }
            } else if (inputStream != null) {
              errorCode = 0;
              errorMessage = "";

              try {
                // A write buffer size of zero falls back to 65536 bytes.
                byte[] bytes = new byte[(getWriteBufferSize() == 0) ? 65536 : getWriteBufferSize()];
                int bread = 0;

                notifyFileState(1);

                logVerb("DI starting to send file.");

                if (modeZCodec != null) {
                  logDebug("DI ModeZ enabled for sending file. ModeZLevel = " + getModeZLevel());
                }

                // Reads until end of stream, a zero-length read, the stream being cleared by
                // close, or the channel no longer being alive; in ModeZ each chunk is compressed
                // on its own, while progress counts the uncompressed bread bytes.
                while ((inputStream != null) && ((bread = inputStream.read(bytes, 0, bytes.length)) > 0) && isAlive()) {

                  if (modeZCodec != null) {
                    byte[] data = modeZCodec.compress(bytes, 0, bread);
                    sendBytes(data, 0, data.length, 3);
                  } else {
                    sendBytes(bytes, 0, bread, 3);
                  }
                  
                  bytesTransferred += bread;

                  onPacket(1, bytesTransferred, EMPTY_BYTES);
                }
              } catch (ProtocolException e) {
                // A ProtocolException keeps an earlier error code if one was already set, whereas
                // read failures (303) and other errors (204) overwrite it.
                if (errorCode == 0) {
                  errorCode = e.getCode();
                  errorMessage = e.getMessage();
                }
              } catch (IOException e) {
                errorCode = 303;
                errorMessage = "Could not read LocalFile: " + ProtocolException.describe(e);
              } catch (Exception e) {
                errorCode = 204;
                errorMessage = "Could not read LocalFile: " + ProtocolException.describe(e);
              } finally {
                // This block always closes the input, reports a send result of type 1 with the
                // final code (0 on success) and closes the channel.
                if (errorCode != 0) {
                  onError(errorCode, errorMessage);
                }
                logVerb("DI finished sending file." + ((errorCode == 0) ? "" : "Error: " + errorMessage));

                try {
                  if (inputStream != null) {
                    inputStream.close();
                  }
                } catch (IOException ioe) {
                  onError(305, "Failed to close sending file stream.");
                }
                inputStream = null;

                onErrorResult(1, errorCode, errorMessage);
                close();
              }
            } else {
              processEvents();
            }
            break;

          case STATE_RECEIVING:
            // Keeps processing events until a callback moves the state away from receiving, for
            // example onDisconnected setting STATE_CLOSING.
            while (state == STATE_RECEIVING) {
              processEvents();
            }
            break;

          case STATE_CLOSING:
            // do nothing
            break;
        }
      } while ((state != STATE_CLOSING) && (connection != null) && connection.isAlive());

      // Leaving the loop without STATE_CLOSING means the owning connection was cleared or stopped
      // being alive, which is recorded as error 211.
      if (state != STATE_CLOSING) {
        errorCode = 211;
        errorMessage = "PI disconnected";
      }

      logVerb("DI exit.");

      // Ends idle with resumeOffset cleared, so a later start begins counting from zero unless a
      // new resume offset is set.
      close();
      worker = null;
      state = STATE_IDLE;
      resumeOffset = 0L;
    }
  }
}
