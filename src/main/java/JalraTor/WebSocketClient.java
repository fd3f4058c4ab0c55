/*
 * Runs a WebSocket client over the HTTP client it extends. appendRequestHeaders adds upgrade
 * headers with a fresh key, and setConnected(true) checks the 101 reply through validateHandshake.
 * onDataIn then parses frames, answering pings and close frames and passing data to the listener,
 * an output stream or the line scanner. send, sendText and sendStream build frames, optionally
 * deflate-compressed, and write them through sendFrame or through a write buffer that
 * onReadyToSend drains. The state field gates all of it: sending needs state 1, and closing moves
 * through 2 to 3.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * WebSocketClient — RFC 6455 client with text/binary sending, streaming, compression.
 */
public class WebSocketClient extends RestClient
{

   // --- Listener ---
   private WebSocketClientListener listener = null;

   // --- State --- 0=connecting, 1=connected, 2=disconnecting, 3=disconnected
   protected int state = 3;
   /**
    * In Auto mode send picks text or binary for each call, while sendStream uses text only when
    * this is 1.
    */
   private int frameType = 0;  // 0=Auto, 1=Text, 2=Binary
   private String origin = "";
   private String protocol = "";
   /**
    * Largest payload per frame when a frame is built with this limit; 131072 bytes by default.
    * sendStream also reads its source in blocks of this size.
    */
   private int maxFrameSize = 131072;

   // --- Frame codec ---
   private WebSocketFrame frameParser = new WebSocketFrame();
   /**
    * Unparsed incoming bytes. During the handshake it also collects the bytes that arrive once
    * parseState is 3, so frame parsing starts from them after the upgrade.
    */
   private ByteQueue inputBuffer = new ByteQueue();
   /**
    * Payload of the last pong received.
    */
   private byte[] pongData = SettingsBase.EMPTY_BYTES;

   // --- Send lock ---
   private boolean sending = false;

   // --- Disconnect ---
   private int closeCode = 1000;

   /**
    * Code and reason sent in our close frame and reported when a close we started completes. A
    * close sent by the server overwrites them with its own.
    */
   private String closeReason =
           WebSocketFrame.getCloseReason(
                   1000);

   // --- Auto-disconnect params ---
   private int disconnectCode = -1;   // -1 = none

   /**
    * Paired with disconnectCode, where -1 means unset. Both are used by the next disconnect and
    * then cleared, and a blank reason falls back to the standard text for the code.
    */
   private String disconnectReason = "";

   // --- Handshake ---
   private String secKey = "";

   // --- Streaming ---
   private OutputStream output = null;

   // --- Message buffer ---
   private boolean bufferMessages = false;
   /**
    * Reported by getBytesSent for the last send call. send with a timeout and sendStream count
    * framed payload, which is the compressed length when compressing. sendText and the
    * zero-timeout branch of send count input bytes, and that branch also uses it as its read
    * position in data.
    */
   private int bytesSent = 0;

   // --- Timeouts ---
   private int disconnectTimeout = 60;

   // --- Write buffer ---
   private TextBuffer writeBuffer = new TextBuffer();
   /**
    * Set while flushWriteBuffer is sending, so a second caller spins on doEvents until the first
    * one finishes.
    */
   private boolean flushing = false;

   // --- Message length ---
   private int messageLength = 0;  // 0=ignore
   /**
    * Bytes of the current fixed-length message already sent while MessageLength is positive; chunk
    * frames stay non-final until it reaches messageLength.
    */
   private int messageOffset = 0;

   // --- Connect notify ---
   private boolean connectNotify = false;

   /** Enable keep-alive: append Connection: Upgrade,Keep-Alive header. */
   public boolean keepAlive = false;

   // --- Compression ---
   private int compression = 0;   // 0=None, otherwise permessage-deflate is requested
   /**
    * True only after the server accepted permessage-deflate in the handshake; enabling compression
    * merely requests it.
    */
   private boolean compressed = false;
   private DecoderBase inflater = null;
   private DeflateCodec2 deflater = null;
   /**
    * When true, the compressor or decompressor is dropped after each message, so the next one
    * starts with a fresh context. Deflate is always reset because client_no_context_takeover is
    * requested; inflate follows the server's answer.
    */
   private boolean resetDeflate = true;
   private boolean resetInflate = true;
   /**
    * Compressed payloads of a fragmented message, kept until its final frame so the whole message
    * is inflated at once.
    */
   private ByteQueue fragments = null;

   // --- Line scanner ---
   private DelimiterScanner lineScanner = new DelimiterScanner();

   /**
    * Creates a WebSocketClient with the given event target and configuration.
    * @param target Object — event handler or listener
    * @param config Object — configuration object
    */
   public WebSocketClient(Object target, Object config) {

      super(target, config);

      if (target instanceof WebSocketClientListener) {
         listener = (WebSocketClientListener)target;
      }

      // Besides clearing state, reset installs the WS and WSS scheme names and turns on upgrade
      // mode in the base client.
      reset();
   }



   private void reset() {


      state = 3;

      frameType = 0;
      origin = "";

      protocol = "";

      maxFrameSize = 131072;


      frameParser.reset();

      inputBuffer.clear();
      sending = false;
      closeCode = 1000;

      closeReason =
        WebSocketFrame.getCloseReason(
         1000);

      disconnectCode = -1;
      disconnectReason = "";

      secKey = "";
      output = null;
      bufferMessages = false;
      bytesSent = 0;

      disconnectTimeout = 60;

      messageLength = 0;
      messageOffset = 0;

      acquire(1);

      schemeName = "WS";
      protocolName = "WS";

      secureSchemeName = "WSS";

      setUpgradeMode(true);
   }



   /**
    * While connecting (state 0) the socket's own status is returned. In any other state the
    * WebSocket must also be in state 1, so a socket still open during a close reads as not open.
    */
   @Override
   public boolean isOpen() {

      if (state == 0) {
         return super.isOpen();
      }

      return super.isOpen() &&
               state == 1;
   }


   @Override
   public void setConnected(boolean connected)
           throws ProtocolException
   {
      // A second connect is refused only in state 1; during a close in progress (state 2) it is
      // let through.
      if (connected) {
         if (state == 1) {
            throw new ProtocolException(
                    104,
                    "Already connected. If you " +
                            "want to reconnect, " +
                            "close the current " +
                            "connection first."
            );
         }
         // Clears every per-connection buffer and the parser, so nothing from an earlier
         // connection is parsed or flushed on the new one.
         bytesSent = 0;
         inputBuffer.clear();
         frameParser.reset();
         writeBuffer.clear();
         fragments = null;
         state = 0;
         connectNotify = true;

         acquire(1);

         setDataMode(1);
         // The upgrade response's status line decides the outcome: 101 goes on to the header
         // checks, and anything else ends in state 3 with the HTTP status and reason reported.
         int status = FileAttributes.parseInt(
                 getStatusCode(getStatusLine()));
         String reason =
                 getStatusText(getStatusLine());
         if (status == 101) {
            // A 101 whose headers fail validation counts as a protocol error. The error and status
            // 1002 are reported and a close frame is sent, leaving state 2 to wait for the
            // server's close reply.
            if (!validateHandshake()) {
               int code = 1002;
               String text =
                       WebSocketFrame
                               .getCloseReason(
                                       code);
               onError(
                       4003,
                       "Invalid handshake packet."
               );
               onConnectionStatus("Websocket connection broken.",
                       code,
                       text,
                       "");
               sendFrame(
                       WebSocketFrame
                               .createClose(
                                       13,
                                       code,
                                       text,
                                       true));
               state = 2;
            } else {
               setConnectionInfo(false, getConnectionInfo());
               onConnectionStatus(
                       "Websocket connection complete.",
                       0,
                       "OK",
                       "");
               onConnected(0, "OK");
               state = 1;
               // State is already 1 here, so this empty call parses any frame bytes that arrived
               // with the handshake response and were held in inputBuffer.
               onDataIn(
                       EMPTY_BYTES,
                       false);
               setAcceptData(true);
               onReadyToSend();
            }
         } else {
            state = 3;
            onConnectionStatus("Websocket connection broken.",
                    status, reason, "");
         }
      } else {

         // Disconnecting when already closed or closing does nothing.
         if (state == 3 ||
                 state == 2)
         {

            /** ignore */
         }
         else {
            try {
               // A connect still in progress is pumped to its end first, so the close below is
               // sent only if it reached state 1.
               while (state == 0) {
                  doEvents();
               }
               if (state == 1) {
                  state = 2;
                  // The configured code and reason apply to this one close only. Example: code -1
                  // with a blank reason sends 1000 with the standard reason text for 1000.
                  closeCode = disconnectCode > -1 ? disconnectCode
                          : 1000;
                  closeReason = isBlank(disconnectReason) ?
                          WebSocketFrame.getCloseReason(
                                  closeCode) :
                          disconnectReason;
                  disconnectCode = -1;
                  disconnectReason = "";
                  try {
                     sendFrame(WebSocketFrame
                             .createClose(
                                     13,
                                     closeCode,
                                     closeReason,
                                     true
                             ));
                  } catch (ProtocolException ex) {
                     throw new ProtocolException(
                             4002,
                             ex.getMessage()

                     );
                  }
               }
               // When no timeout is configured, disconnectTimeout bounds the wait for the server's
               // close reply, and the original value is restored afterwards. A configured timeout
               // is used unchanged.
               int pending = getTimeout();
               boolean useTimeout = pending == 0 &&
                       disconnectTimeout > 0;
               if (useTimeout) {
                  setTimeout(disconnectTimeout);
                  resetTimeout();
               }
               try {
                  // Waits until onDataIn or onConnectionClosed moves the state past 2 or the
                  // socket closes; errors stored meanwhile are thrown from here.
                  while (super.isOpen() &&
                          state == 2)
                  {
                     doEvents();
                     throwPendingErrors();
                  }
               } finally {
                  if (useTimeout) {
                     setTimeout(pending);
                  }
               }
            } finally {
               // State ends at 3 even when sending the close frame or waiting throws.
               state = 3;
            }
         }
      }
   }

   public void setFrameType(int value) {
      frameType = value;
   }

   /**
    * Only requests permessage-deflate in the next handshake; whether frames are compressed depends
    * on the server's reply.
    */
   public void setCompressionEnabled(boolean value) {
      compression = value ? 1 : 0;
   }

   @Override
   public void send(
           byte[] data, int offset, int length)
           throws ProtocolException
   {
      // A null or empty array is ignored silently, even when not connected.
      if (data == null ||
              data.length == 0)
      {

         return;
      }
      if (state != 1) {
         throw new ProtocolException(
                 1117,
                 "Action impossible while not connected."
         );
      }
      // All framing for one call happens under syncObject, so chunks of concurrent send calls do
      // not interleave.
      synchronized (syncObject) {
         int messageType;
         // In Auto mode the opcode is 1 (text) when WebSocketFrame.matchesAcceptKey returns true
         // for the data and 2 (binary) otherwise.
         if (frameType == 0) {
            messageType =
                    WebSocketFrame
                            .matchesAcceptKey(
                                    data, offset, length
                            ) ? 1 : 2;
         } else {
            messageType = frameType;
         }
         bytesSent = 0;

         byte[] payload;
         int payloadOffset;
         int payloadLength;
         // With a timeout set, the whole payload becomes one frame object, which WebSocketFrame
         // may split by maxFrameSize, and goes straight through sendFrame.
         if (getTimeout() > 0) {
            payload = data;
            payloadOffset = offset;
            payloadLength = length;
            if (compressed) {
               if (deflater == null)
                  deflater = new DeflateCodec2();

               // The compressor's trailing sync marker is removed before framing; onDataIn adds it
               // back before inflating. RSV1 on the frame marks it compressed.
               payload = DeflateCodec2
                       .trimSyncMarker(
                               deflater.compress(
                                       data, offset, length, false));

               if (resetDeflate)
                  deflater = null;

               payloadOffset = 0;
               payloadLength = payload.length;
            }
            WebSocketFrame messageFrame =
                    new WebSocketFrame(13, messageType, true,
                            payload, payloadOffset, payloadLength,
                            maxFrameSize);

            messageFrame.setRsv1(compressed);
            sendFrame(messageFrame);
            bytesSent = payloadLength;
         } else {
            // With no timeout, the write buffer is flushed first and each chunk frame is appended
            // to it, so frames leave in order behind any data already queued.
            flushWriteBuffer(null, 0, 0);
            do {
               // Each chunk is at most maxFrameSize and, with MessageLength set, no more than what
               // completes the current message. Example: 300000 bytes and no MessageLength give
               // frames of 131072, 131072 and 37856 bytes. Each is final and carries the message
               // opcode, so each is a separate message.
               int chunkSize = Math.min(length, maxFrameSize);

               if (messageLength > 0) {
                  int remaining = messageLength - messageOffset;
                  if (remaining < chunkSize)
                     chunkSize = remaining;
               }
               WebSocketFrame chunkFrame = null;
               if (compressed) {
                  if (deflater == null)
                     deflater = new DeflateCodec2();

                  byte[] compressedData = DeflateCodec2
                          .trimSyncMarker(
                                  deflater.compress(
                                          data, bytesSent + offset, chunkSize, false));

                  if (resetDeflate)
                     deflater = null;

                  chunkFrame = new WebSocketFrame(13,
                          messageOffset > 0 ? 0
                                  : messageType, true,
                          compressedData, 0,
                          compressedData.length, -1);

                  chunkFrame.setRsv1(true);
               }
               else {
                  chunkFrame = new WebSocketFrame(
                          13,
                          messageOffset > 0 ? 0
                                  : messageType, true,
                          data, bytesSent + offset,
                          chunkSize, -1);
               }
               bytesSent += chunkSize;
               length -= chunkSize;
               // With MessageLength set, frames stay non-final until messageOffset reaches it, and
               // later frames use opcode 0 (continuation). Example: with MessageLength 10, sending
               // 4 bytes gives a non-final frame with the message opcode. Sending 6 more gives a
               // final continuation frame and resets messageOffset to 0.
               if (messageLength > 0) {
                  chunkFrame.setFinal(false);
                  messageOffset += chunkSize;

                  if (messageOffset >= messageLength) {
                     messageOffset = messageOffset
                             % messageLength;
                     chunkFrame.setFinal(true);
                  }
               }
               byte[] frameData = chunkFrame.encode();
               flushWriteBuffer(frameData, 0, frameData.length);
            } while (length > 0);
            onReadyToSend();
         }
      }
   }

   public void setProtocol(String value) {
      protocol = value;
   }

   @Override
   public int getBytesSent() {
      return bytesSent;
   }

   @Override
   public void connect() {
      connect(getUrl());
   }

   public void connect(String url) {
      // setConnected(true) throws if a connection is already in state 1.
      log(
              "Connecting to: " + url,
              "Info");
      setUrl(url);
      setConnected(true);
   }

   @Override
   public void disconnect() {
      setConnected(false);
   }

   @Override
   public void sendText(String text) {

      // Blank text is ignored even when not connected. Non-blank text always goes out as a text
      // frame (opcode 1), whatever frameType says.
      if (isBlank(text)) {
         return;
      }
      if (state != 1) {
         throw new ProtocolException(
                 1117,
                 "Action impossible while not connected."
         );
      }
      bytesSent = 0;

      byte[] data = ByteUtil.toUtf8Bytes(text);
      int originalLength = data.length;
      if (compressed) {
         if (deflater == null) {
            deflater = new DeflateCodec2();
         }
         data = DeflateCodec2
                 .trimSyncMarker(deflater.compress(
                         data, 0, data.length, false
                 ));
         if (resetDeflate) {
            deflater = null;
         }
      }
      WebSocketFrame frame =
              new WebSocketFrame(13, 1, true,
                      data, 0, data.length, maxFrameSize);
      frame.setRsv1(compressed);
      sendFrame(frame);
      bytesSent = originalLength;
   }

   @Override
   public void send(byte[] data)
           throws ProtocolException
   {
      send(data, 0, data.length);
   }


   @Override
   public void setOutputStream(OutputStream target)
           throws ProtocolException
   {
      output = target;
   }



   @Override
   public void resetAll() {
      super.resetAll();
      reset();
   }



   @Override
   protected String processConfig(
           PropertyReader config)
           throws ProtocolException
   {
      // A get returns the named setting as text; a set stores the value and returns an empty
      // string. StatusLine, TransferredData and URL have no setter here, so setting them changes
      // nothing. Unknown names go to the base client.
      if (config.matches("StatusLine")) {
         if (config.isGet()) {
            return getStatusLine();
         }
      }
      else if (config.matches("TransferredData")) {
         if (config.isGet()) {
            return ByteUtil.bytesToString(getTransferredData());
         }
      }
      else if (config.matches("MaxFrameSize")) {
         if (config.isGet()) {
            return "" + maxFrameSize;
         }
         maxFrameSize = config.getInt();
      }
      else if (config.matches("DisconnectStatusCode")) {
         if (config.isGet()) {
            return "" + disconnectCode;
         }
         disconnectCode = config.getInt();
      }
      else if (config.matches("DisconnectStatusDescription")) {
         if (config.isGet()) {
            return disconnectReason;
         }
         disconnectReason = config.getString();
      }
      else if (config.matches("BufferMessage")) {
         if (config.isGet()) {
            return "" + bufferMessages;
         }
         bufferMessages = config.getBoolean();
      }
      else if (config.matches("URL")) {
         if (config.isGet()) {
            return "" + getUrl();
         }
      }
      else if (config.matches("DisconnectTimeout")) {
         if (config.isGet()) {
            return "" + disconnectTimeout;
         }
         disconnectTimeout = config.getInt();
      }
      else if (config.matches("MessageLength")) {
         if (config.isGet()) {
            return "" + messageLength;
         }
         // Changing MessageLength restarts the count, so the next send begins a new message.
         messageLength = config.getInt();
         messageOffset = 0;
      }
      else if (config.matches("MaxLineLength")) {
         if (config.isGet()) {
            return "" +
                    lineScanner.maxChunkSize;
         }
         lineScanner.maxChunkSize = config.getInt();
      }
      else {
         return super.processConfig(config);
      }
      return "";
   }





   @Override
   protected void refresh() {
      super.refresh();
   }

   @Override
   protected void appendRequestHeaders(StringBuffer headers) {

      headers.append(
                      "Upgrade: websocket")
              .append("\r\n");
      if (keepAlive) {
         headers.append(
                         "Connection: Upgrade,Keep-Alive")
                 .append("\r\n");
      } else {
         headers.append(
                         "Connection: Upgrade")
                 .append("\r\n");
      }
      // A new random 16-byte key is made for every request and kept in secKey, because
      // validateHandshake checks the server's Sec-WebSocket-Accept against it.
      secKey = ByteUtil.base64Encode(
              CryptoUtils.randomBytes(16));
      headers.append("Sec-WebSocket-Key: " + secKey)
              .append("\r\n");
      headers.append("Sec-WebSocket-Version: 13")
              .append("\r\n");
      if (!isBlank(protocol)) {
         headers.append("Sec-WebSocket-Protocol: " +
                                 protocol)
                 .append("\r\n");
      }
      // A blank origin is sent as the literal text null.
      headers.append("Origin: " +
                             (isBlank(origin) ? "null" : origin))
              .append("\r\n");
      // Requests permessage-deflate with no context takeover in both directions and sets both
      // reset flags; validateHandshake then adjusts them from the reply.
      if (compression != 0)
      {
         resetDeflate = true;
         resetInflate = true;
         headers.append(
                         "Sec-WebSocket-Extensions: " +
                                 "permessage-deflate; " +
                                 "server_no_context_takeover; " +
                                 "client_no_context_takeover")
                 .append("\r\n");
      }
   }

   @Override
   public void onDataIn(byte[] data, boolean eom)
   {
      try {
         // State 0 is the handshake and is handled by the HTTP parser, states 1 and 2 parse
         // WebSocket frames, and state 3 falls back to the base handling.
         switch (state) {
            case 0:
               // Once parseState is 3, incoming bytes are held in inputBuffer rather than given to
               // the HTTP parser, with CRLF added at end of message. They are parsed as frames
               // after the connect completes.
               if (parseState == 3)
               {
                  inputBuffer.append(data);
                  if (eom) {
                     inputBuffer.append(
                             CRLF);
                  }
               }
               else {
                  super.onDataIn(data, eom);
               }
               break;

            case 1:
            case 2:
               inputBuffer.append(data);

               int frameLength;

               do {
                  // parse reads from the head of the buffer and returns how many bytes it
                  // consumed, and those are then removed. The loop stops when nothing was consumed
                  // or the buffer is empty.
                  frameLength =
                          frameParser.parse(
                                  inputBuffer.toByteArray(), 0);

                  /** Purge processed data from the queue */
                  inputBuffer.remove(
                          0, frameLength);
                  // A non-final frame that is still incomplete waits for more data.
                  if (!frameParser.isFinal() &&
                          !frameParser.isFrameComplete())
                  {

                     break;
                  }
                  // With BufferMessage set, non-final frames are not delivered. The continue jumps
                  // to the loop test without resetting the parser, so their payload stays in
                  // frameParser until the final frame is delivered as a whole.
                  if (frameParser.isFinal() ||
                          !bufferMessages)
                  {

                  }
                  else {

                     continue;
                  }
                  switch (frameParser.getOpcode()) {

                     /** Close frame,
                      * closes out connection */
                     case 8:
                        // We sent a close first, so this is the server's reply: our own code and
                        // reason are reported and the socket is closed.
                        if (state == 2)
                        {
                           notifyDisconnected(closeCode,
                                   closeReason);
                           state = 3;
                           closeConnection(false, false);
                        } else {
                           /** Server sent a CloseFrame. */
                           state = 2;
                           closeCode = 1000;
                           closeReason =
                                   WebSocketFrame
                                           .getCloseReason(
                                                   closeCode);
                           byte[] closeData =
                                   frameParser.getPayload();
                           if (closeData != null &&
                                   closeData.length > 0)
                           {
                              // The first two payload bytes are the big-endian status code and the
                              // rest is the UTF-8 reason. Example: bytes 03 E8 alone give code
                              // 1000, and the blank reason falls back to the standard text for
                              // 1000.
                              closeCode = (int)
                                      WebSocketFrame
                                              .readBigEndian(
                                                      closeData, 0, 2
                                              );
                              closeReason =
                                      ByteUtil.decodeUtf8(
                                              closeData,
                                              2,
                                              closeData.length - 2
                                      );
                              if (isBlank(closeReason)) {
                                 closeReason =
                                         WebSocketFrame
                                                 .getCloseReason(
                                                         closeCode);
                              }
                           }
                           // The reply always carries 1000. A failure to send it is ignored, and
                           // the disconnect is still reported and the socket closed.
                           try {
                              sendFrame(
                                      WebSocketFrame
                                              .createClose(
                                                      13,
                                                      1000,
                                                      WebSocketFrame
                                                              .getCloseReason(
                                                                      1000),
                                                      true
                                              )
                              );
                           }
                           catch (Exception e) {
                              /** ignored */
                           }
                           finally {
                              notifyDisconnected(closeCode,
                                      closeReason);
                              state = 3;
                              closeConnection(false, false);
                           }
                        }
                        break;

                     /** Ping, respond w/Pong */
                     case 9:
                        byte[] pingData =
                                frameParser.getPayload();
                        // The ping payload goes to the listener as a non-pong message and is then
                        // echoed back unchanged in a pong frame (opcode 10).
                        notifyMessage(pingData,
                                false);
                        sendFrame(new WebSocketFrame(13,
                                10,
                                true, pingData, 0,
                                pingData.length, -1
                        ));
                        break;

                     /** Pong */
                     case 10:
                        pongData =
                                frameParser.getPayload();
                        notifyMessage(pongData,
                                true);
                        break;

                     default:

                        byte[] payload = null;
                        // A final frame yields the whole message payload, a non-final frame only
                        // its own.
                        if (frameParser.isFinal()) {
                           payload = frameParser.getPayload();
                        }
                        else {
                           payload =
                                   frameParser.getFramePayload();
                        }
                        /**
                         * Check if frame is
                         * compressed
                         */
                        if (compressed &&
                                frameParser.isRsv1())
                        {

                           /**
                            * Check if FIN
                            * was set
                            */
                           if (!frameParser
                                   .isFinal())
                           {
                              // Compressed fragments are collected and nothing is delivered until
                              // the final frame joins them for a single inflate.
                              if (fragments ==
                                      null)
                              {
                                 fragments
                                         =
                                         new ByteQueue();

                              }
                              fragments.append(
                                      payload, 0,
                                      payload.length);

                              break;
                           }
                           else if (
                                   fragments !=
                                           null)
                           {
                              fragments.append(
                                      payload, 0,
                                      payload.length);

                              payload =
                                      fragments.toByteArray();
                              fragments.clear();
                           }
                           if (inflater == null) {
                              inflater = new DecoderBase();
                           }
                           // The sync marker the sender removed is appended back before inflating.
                           // With resetInflate the decompressor is discarded so the next message
                           // starts from a fresh context.
                           byte[] inflated =
                                   DeflateCodec2.appendSyncMarker(payload);
                           payload =
                                   inflater.inflate(inflated, 0,
                                           inflated.length);
                           if (resetInflate) {
                              inflater = null;
                           }
                        }
                        // Every data payload is also written to the output stream when one is set.
                        // A write failure is recorded through setError and delivery continues.
                        try {
                           if (output != null) {
                              output.write(payload);
                           }
                        }
                        catch (Exception e) {
                           setError(e);
                        }
                        int type = frameParser.getOpcode();
                        boolean finalPacket = frameParser.isFinal();
                        // An empty non-final payload is not delivered, while an empty final one
                        // still is, so the listener sees the message end.
                        if (payload.length <= 0 &&
                                !finalPacket) {
                           break;
                        }
                        // When the line scanner has a delimiter, data is delivered as scanned
                        // chunks with type 0 through drainPending instead of as one frame.
                        if (lineScanner.hasDelimiter()) {
                           lineScanner
                                   .append(payload);
                           drainPending();
                           break;
                        }
                        notifyFrame(type, payload,
                                finalPacket, false);
                        break;
                  }
                  // After a final frame the parser is reset for the next message; after a
                  // non-final one only its payloads are cleared.
                  if (frameParser.isFinal()) {
                     frameParser.reset();
                  } else {
                     frameParser.clearPayloads();
                  }
               } while (frameLength > 0 &&
                         inputBuffer.size() > 0);
               break;

            default:
               super.onDataIn(data, eom);
               break;
         }
      }
      catch (Exception ex) {
         // Any failure here, including errors sending a pong or close frame, is stored through
         // setError instead of being thrown to the caller.
         setError(
                 ex instanceof ProtocolException
                         ? (ProtocolException) ex
                         : new ProtocolException(ex));
      }
   }

   @Override
   public void sendStream(InputStream source, boolean closeSource)
           throws ProtocolException {

      if (state != 1) {

         throw new ProtocolException(
                 1117,
                 "Action impossible while not connected.");
      }
      try {

         // Blocks are read at maxFrameSize each. The opcode is binary unless frameType is 1
         // (text).
         byte[] readBuffer = new byte[maxFrameSize];
         int bytesRead;
         WebSocketFrame pendingFrame = null;

         int frameType = 2;

         if (this.frameType == 0 ||
                 this.frameType == 2)
         {
            frameType = 2;
         }
         else if (this.frameType == 1) frameType = this.frameType;


         bytesSent = 0;
         int pendingDataLength = 0;
         ByteQueue compressedBuffer = new ByteQueue(65536);
         while ((bytesRead = source.read(
                 readBuffer, 0, readBuffer.length)) > 0)
         {
            synchronized (syncObject) {

               /** Compressed data must be collected before framing */
               if (compressed) {
                  compressedBuffer.append(
                          readBuffer, 0,
                          bytesRead
                  );
               }
               else {
                  // Without compression each block is held as pendingFrame and sent only when the
                  // next block arrives, so the last one can be marked final once the stream ends.
                  // After the first frame the opcode becomes 0 (continuation). Example: 300000
                  // bytes read in full blocks give binary non-final, continuation non-final, then
                  // continuation final.
                  if (pendingFrame != null) {
                     pendingFrame.setFinal(false);
                     sendFrame(pendingFrame);
                     bytesSent +=
                             pendingDataLength;
                     pendingFrame = null;
                  }
                  pendingFrame =
                          new WebSocketFrame(
                                  13,
                                  frameType, true,
                                  readBuffer, 0, bytesRead,
                                  -1
                          );

                  frameType = 0;
                  pendingDataLength =
                          bytesRead;
               }
            }
         }
         // A compressed stream goes out as one message: a single frame with the first opcode and
         // RSV1 set, which WebSocketFrame may split by maxFrameSize. If compression yields no
         // bytes, nothing is sent.
         if (compressed) {
            if (deflater == null) {
               deflater = new DeflateCodec2();
            }
            byte[] compressedData = DeflateCodec2
                    .trimSyncMarker(deflater.compress(
                            compressedBuffer.toByteArray(),
                            0, compressedBuffer.size(), false
                    ));
            if (resetDeflate) {
               deflater = null;
            }
            compressedBuffer.clear();
            if (compressedData.length > 0) {
               pendingFrame =
                       new WebSocketFrame(13,
                               frameType,
                               true,
                               compressedData, 0, compressedData.length, maxFrameSize
                       );
               pendingFrame.setRsv1(true);
               pendingDataLength =
                       compressedData.length;
            }
         }
         if (pendingFrame != null) {
            pendingFrame.setFinal(true);
            sendFrame(pendingFrame);
            bytesSent +=
                    pendingDataLength;
         }
      }
      catch (IOException e) {
         throw new ProtocolException(305,
                 "Cannot read from stream: " +
                         ProtocolException.describe(e));
      }
      finally {
         // The source is closed only when closeSource is true, whether or not sending succeeded;
         // errors while closing are ignored.
         try {
            if (closeSource &&
                    source != null)
            {
               source.close();
            }
         }
         catch (IOException ex) {
            /** ignore */
         }
      }
   }

   @Override
   public void onLog(int status,
                 String message, String category)
   {
      if (listener != null) {
         listener.writeTriple(
                 status, message, category);
      }
   }

   /**
    * Delivers every complete chunk the line scanner holds, with type 0 and the scanner's line-feed
    * flag, until nextChunk returns null.
    */
   private void drainPending() {
      boolean[] lineFeed = {false};
      byte[] data;
      while ((data =
               lineScanner.nextChunk(
                       lineFeed)) !=
              null)
      {

         notifyFrame(0, data, false, lineFeed[0]);
      }
   }


   /**
    * Appends the given bytes, if any, to the write buffer and then tries to send everything
    * buffered through the base client.
    */
   private void flushWriteBuffer(byte[] data,
                                 int offset, int length)
   {
      synchronized (syncObject) {
         while (flushing) {
            doEvents();
         }
         try {
            flushing = true;
            if (data != null && length > 0) {
               writeBuffer.append(
                       ByteUtil.slice(
                               data, offset, length));
            }

            if (writeBuffer.length() > 0) {
               try {
                  byte[] buffered =
                          writeBuffer.toByteArray();
                  super.send(
                          buffered, 0, buffered.length);
                  writeBuffer.clear();
               }
               catch (ProtocolException ex) {
                  // For error 135 the bytes the base client already sent are dropped and the rest
                  // stays for the next flush; for example, 1000 buffered with 400 sent leaves 600.
                  // connectNotify is set so a later onReadyToSend notifies the listener. The error
                  // is always rethrown.
                  if (ex.getCode() == 135)
                  {
                     int written = super
                            .getBytesSent();
                     if (written > 0) {
                        writeBuffer.discard(
                                written);
                     }
                     connectNotify = true;
                  }
                  throw ex;
               }
            }
         }
         finally {
            flushing = false;
         }
      }
   }

   /**
    * Requires an Upgrade header containing websocket and a Connection header containing upgrade,
    * both matched case-insensitively as substrings; a missing header fails the check.
    */
   private boolean validateHandshake()
   {
      NamedValue upgrade =
              HeaderParser.findHeader(
                      responseHeaders, "Upgrade");
      if (upgrade == null) {
         return false;
      }
      else if (upgrade.getText().toLowerCase()
              .indexOf("websocket") < 0)
      {
         return false;
      }
      NamedValue connection =
              HeaderParser.findHeader(
                      responseHeaders, "Connection");
      if (connection == null) {
         return false;
      }
      else if (connection.getText().toLowerCase()
              .indexOf("upgrade") < 0)
      {
         return false;
      }
      byte[] challenge;

      /** Expected Sec-WebSocket-Accept value for the key that was sent */
      challenge = ByteUtil.digest(7,
              ByteUtil.toBytes(
                      secKey +
                              "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));

      // The accept value passes when it contains, ignoring case, the base64 digest of secKey plus
      // the fixed GUID from the WebSocket standard, so it matches only the key sent in this
      // request.
      NamedValue server =
              HeaderParser.findHeader(
                      responseHeaders, "Sec-WebSocket-Accept");
      if (server == null) {
         return false;
      }
      else if (server.getText().toLowerCase()
              .indexOf(
                      ByteUtil.base64Encode(
                              challenge).toLowerCase()) < 0)
      {
         return false;
      }
      NamedValue protocolH =
              HeaderParser.findHeader(
                      responseHeaders, "Sec-WebSocket-Protocol");
      // A server protocol must appear inside the requested protocol text. Example: requested chat,
      // superchat and server chat passes, and protocol becomes chat. A server protocol when none
      // was requested fails; no server protocol leaves protocol unchanged.
      if (protocolH != null) {
         String protocols = protocolH.getText().toLowerCase();
         if (isBlank(protocol) ||
                 protocol.toLowerCase().indexOf(protocols)
                         < 0)
         {
            return false;
         }
         this.protocol = protocolH.getText();
      }
      // compressed is cleared on every handshake. It is set only when compression was requested
      // and the server's extension header names permessage-deflate.
      compressed = false;
      NamedValue extension =
              HeaderParser.findHeader
                      (responseHeaders, "Sec-WebSocket-Extensions");
      if (extension != null) {
         String extensionStr = extension.getText().toLowerCase();
         if (compression != 0 &&
                 extensionStr.contains(
                         "permessage-deflate"))
         {
            compressed = true;
            resetInflate = extensionStr.contains
                    ("server_no_context_takeover");
            resetDeflate = true;

            onLog(1,
                    "WebSocket permessage-deflate is enabled.",
                    "WebSocket");
         }
      }
      return true;
   }

   /**
    * Queued write-buffer data is flushed first, waiting until sending is possible, so the frame
    * cannot overtake it. The sending flag then lets one thread write frames at a time while others
    * wait on syncObject.
    */
   private void sendFrame(
           WebSocketFrame frame)
           throws ProtocolException
   {
      if (frame == null) {
         return;
      }
      if (writeBuffer.length() > 0) {
         /** Flush buffer before appending */
         resetTimeout();
         while (!isReadyToSend()) {
            doEvents();
         }
         flushWriteBuffer(null, 0, 0);
      }
      synchronized (syncObject) {
         while (sending) {
            try {
               syncObject.wait();
            }
            catch (InterruptedException e) {
               // An interrupt while waiting restores the thread's interrupt flag and fails the
               // send.
               Thread.currentThread().interrupt();
               throw new ProtocolException(e);
            }
         }
         sending = true;
      }
      try {
         synchronized (syncObject) {
            /**
             * Send the first frame; any further
             * frames of the message follow below.
             */
            try {
               // The frame's own encoding goes out first, then each of its getFrameCount extra
               // frames. Any write failure closes the connection and is reported as 4001.
               sendData(frame.encode(), 1);
            }
            catch (Exception ex) {
               closeConnection(false, false);

               throw new ProtocolException(ex, 4001, "Error sending packet: "+ProtocolException.describe(ex));
            }
         }
         /**
          * Send the remaining frames
          * of the message
          */
         for (int i = 0;
              i < frame.getFrameCount(); i++)
         {
            synchronized (syncObject) {
               try {
                  sendData(
                          frame.getFrame(i).encode(), 1);
               }
               catch (Exception ex) {
                  closeConnection(false, false);

                  throw new ProtocolException(
                          ex, 4001, "Error sending packet: "+
                          ProtocolException.describe(ex));
               }
            }

         }
      }
      finally {
         // Releases the send slot and wakes waiting senders, including after a failure.
         synchronized (syncObject) {
            sending = false;
            syncObject.notifyAll();
         }
      }
   }






   public void onConnected(int code, String text)
   {

      log(
              "WebSocket Connection Complete",
              "Info");
      if (listener != null) {
         listener.writeIntString(
                 code, text);
      }
   }

   /**
    * Forwards category, code and text to the listener; the context argument is not passed on.
    */
   @Override
   public void onConnectionStatus(String category,
                 int code,
                 String text,
                 String context)
   {

      if (listener != null) {
         listener.writeStringIntString(
                 category, code,
                 text);
      }
   }

   protected void notifyFrame(int type, byte[] data,
                              boolean finalPacket, boolean lineFeed)
   {

      if (listener != null) {
         listener.writeBytes(type, data,
                 finalPacket, lineFeed);

      }
   }

   protected void notifyMessage(byte[] data,
                                boolean pong)
   {

      if (listener != null) {
         listener.writeBinary(data, pong);
      }
   }

   /**
    * Reports the close through the status callback, the log and the listener's writeTypedName.
    */
   public void notifyDisconnected(int code, String reason)
   {

      onConnectionStatus(
              "Websocket disconnected.",
              code,
              reason,
              "");
      log(
              "WebSocket Connection Closed: "
                      + reason,
              "Info");
      if (listener != null) {
         listener.writeTypedName(
                 code, reason);
      }
   }

   @Override
   public void onConnectionClosed(int code, String reason) {

      // A close we started (state 2) reports its stored code and reason. A drop while connecting
      // or connected reports 1001 (going away), and an already closed connection reports nothing.
      if (state == 2)
      {
         notifyDisconnected(closeCode,
                 closeReason);
      }
      else if (state != 3)
      {
         notifyDisconnected(
                 1001,
                 WebSocketFrame.getCloseReason(
                         1001));

      }
      state = 3;
   }

   @Override
   public void onError(
           int code,
           String text
   ) {
      if (listener != null) {
         listener.writeTypedValue(
                 code, text);
      }
   }

   @Override
   public void onHeader(String name, String value) {
      if (listener != null) {
         listener.writeNamedString(name, value);
      }
   }

   @Override
   public void onReadyToSend() {

      // Does nothing unless the state is 1.
      if (state != 1)
      {
         return;
      }
      synchronized (syncObject) {
         /** Check for any data in our write buffer */
         if (writeBuffer != null &&
                 writeBuffer.length() > 0)
         {
            try {
               /** Attempt to flush the write buffer */
               flushWriteBuffer(null, 0, 0);
            }
            catch (ProtocolException ex) {
               if (ex.getCode() == 135)
               {

                  /** Destination is not ready for more data */
                  return;
               }
               throw ex;
            }
         }
      }
      // The listener's writeEnd fires once after a connect or after error 135 sets connectNotify.
      // It fires only when the buffer has flushed without error 135.
      if (listener != null && connectNotify) {
         connectNotify = false;
         listener.writeEnd();
      }
   }

   @Override
   public void onRedirect(String category,
                 boolean[] values) {
      if (listener != null) {
         listener.writeFlags(category, values);
      }
   }

   @Override
   public void onServerAuthentication(
     java.lang.String param1,
     java.lang.String param2,
     java.lang.String param3,
     java.lang.String param4,
     java.lang.String param5,
     boolean param6)
   {
       if (this.listener != null) {
           listener.writeRecord(
                   param1,
                   param2, param3, param4,
                   param5, param6);
       }
   }

   /**
    * Only null and the empty string count as blank; whitespace counts as content.
    */
   private static boolean isBlank(
           String value) {
      return value ==
              null ||
              value.length() <= 0;
   }

}
