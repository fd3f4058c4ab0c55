/*
 * Runs one QUIC connection over the inherited UDP socket. It acts as client when no
 * QuicPacketHandler is given and as server otherwise. Public calls such as connect, close,
 * writeStream and resetStream store their arguments in fields and go through runAction, which
 * holds syncObject and then waits for state2 to move on. Received datagrams enter through
 * notifyReceived, are parsed with the PacketContext and handled frame by frame in processPacket,
 * which updates streams, flow control, loss detection and the handshake state. A sender thread
 * started by connect loops under the same lock, queuing ACK and blocked frames, checking the loss
 * timer and sending Initial, Handshake or short packets. The event methods at the end have empty
 * bodies for subclasses to fill.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Uses the inherited syncObject to guard the queues and state below; both runAction and each round
 * of the sender loop hold it, and state2 moves 0 → 1 (connecting) → 2 (after Retry) → 3 (Handshake
 * seen) → 4 (connected) → 5 (closing) → 7 (closed).
 */
public class QuicConnection extends UdpConnection {

	//
	// ==================== General Fields ====================
	//
	
	private QuicPacketHandler tlsConfig = null;   // Set when this connection is handled by a listener (server side)
	
	/**
	 * Written as the version field of every Initial and Handshake packet built below; nothing in
	 * this class assigns it again.
	 */
	private long connectionId = 1;
	
	private boolean started = false;
	
	/**
	 * Created by the constructor's resetState2 and only reset after that, so it is never null once
	 * constructed; it encodes and decodes every packet.
	 */
	private PacketContext tlsSession = null;
	
	/**
	 * Transport parameters offered to the peer; resetState2 leaves them alone, so settings made
	 * through processConfig survive reconnects.
	 */
	TransportParameters localParams = new TransportParameters();
	/**
	 * Filled by applyPeerParams after in-order Handshake CRYPTO data; while it is null,
	 * closeConnection uses a max ACK delay of 0 for its PTO.
	 */
	private TransportParameters peerParams = null;
	
	/**
	 * Source and destination connection IDs for packet headers, replaced on every resetState2 and
	 * updated from Initial, Retry and NEW_CONNECTION_ID input.
	 */
	private ConnectionIdManager ackState = new ConnectionIdManager();
	
	/**
	 * Maps stream IDs to QuicStream handles and holds the local and peer stream limits; rebuilt by
	 * resetState2, so handles do not survive a reconnect.
	 */
	private StreamManager streams = null;
	
	/**
	 * Besides tracking sent packets, it owns the Initial, Handshake and app packet-number counters
	 * that the build methods post-increment.
	 */
	private LossDetector lossDetector = null;
	
	/**
	 * Records processed packets and hands out ACK frames per level (0 Initial, 1 Handshake, 2
	 * app).
	 */
	private ReceiveManager frameTracker = null;
	
	private RttEstimator rttEstimator = new RttEstimator();
	
	/**
	 * Congestion controller: its available window limits the size of each short packet and it is
	 * told about sent, acked, lost and discarded packets.
	 */
	private CongestionController flowControl = null;
	
	/**
	 * Connection-level send and receive windows, driven by MAX_DATA, DATA_BLOCKED and the peer's
	 * initialMaxData.
	 */
	private WindowFlowControl connectionFlow = null;
	
	private boolean dropPackets = false;
	
	//
	// ==================== State machine Fields ====================
	//
	
	private int state2 = 0;
	
	/**
	 * getSendableBytes reports 0 bytes while this is false.
	 */
	private boolean migrationAllowed = true;
	
	/**
	 * Set only by markHandshakeComplete; until then notifyReceived queues Handshake and short
	 * packets whose keys are missing, and the sender still queues Initial and Handshake ACKs.
	 */
	private boolean handshakeComplete = false;
	/**
	 * Set when an ACK arrives in a packet whose getSize is 1; isHandshakeConfirmed reads it for a
	 * client.
	 */
	private boolean peerAckedHandshake = false;
	
	//
	// ==================== Flow control Fields ====================
	//
	
	// Key: Stream ID, Value: Stream ID
	private Hashtable pendingStreams = new Hashtable<>();
	
	/**
	 * Round-robin queue of streams with data or reset frames to send; trackStream adds a stream
	 * only when pendingStreams lacks its ID, so each stream appears at most once.
	 */
	private Vector activeStreams = new Vector<>();
	/**
	 * Control frames waiting for a short packet: ACKs, MAX_DATA, blocked frames and non-stream
	 * frames from lost short packets.
	 */
	private Vector pendingFrames = new Vector<>();
	/**
	 * Fully built packets waiting for the sender thread; retransmitUnacked takes the first one of
	 * the requested level.
	 */
	private Vector pendingPackets = new Vector<>();
	
	/**
	 * Once set, received Initial packets are dropped in processPacket.
	 */
	private boolean initialKeyDiscarded = false;
	private boolean handshakeKeyDiscarded = false;
	
	/**
	 * -1 until applyPeerParams runs, then the smaller of both sides' values; any value <= 0 turns
	 * off the idle check in waitMillis and keep-alive. Example: peer 30000, local 0 gives 0, so no
	 * idle timeout.
	 */
	private long idleTimeout = -1;
	/**
	 * Set to the receive time by processPacket and cleared to 0 by the first flagged packet sent
	 * afterwards, which also restarts lastReceiveTime; so sending restarts the idle clock at most
	 * once per received packet.
	 */
	private long lastAckElicitingTime = -1;
	/**
	 * Start of the idle clock; 0 after an idle timeout fired, -1 before any packet was counted.
	 */
	private long lastReceiveTime = -1;
	
	/**
	 * Retry token copied into every Initial packet; empty until a Retry passes its integrity
	 * check.
	 */
	private byte[] token = SettingsBase.EMPTY_BYTES;
	
	/**
	 * 524288 is 512 × 1024; this and the next value are the stream and connection windows
	 * resetState2 passes to WindowFlowControl.
	 */
	private long initialStreamWindow = 524288L;
	private long initialConnectionWindow = 15728640L;
	/**
	 * Only returned by closeSocket, as maxConnectionWindow is only returned by its getter.
	 */
	private long maxStreamWindow = 524288L;
	private long maxConnectionWindow = 6291456L;
	
	/**
	 * When set, the sender loop sends a probe short packet in the last second before the idle
	 * timeout.
	 */
	private boolean keepAlive = false;
	
	//
	// ==================== Log Control Fields ====================
	//
	
	private boolean logCongestionControl = true;
	/**
	 * These flags, and logCongestionControl above, only take effect at log level 3, through the
	 * is*Logging methods.
	 */
	private boolean logFlowControl = true;
	private boolean logRtt = true;
	private boolean logLossDetection = true;
	private boolean logReceivedPackets = true;
	
	//
	// ==================== Config: Generic ====================
	//
	
	private boolean useBidirectionalStream = true;
	
	/**
	 * Seconds to wait in connect; 0 falls back to the multiplier or to 60 seconds.
	 */
	private int connectionTimeout = 0;
	
	/**
	 * Upper bound in seconds for the linger time in closeConnection; a negative value removes the
	 * cap.
	 */
	private int maxCloseDelay = 3;
	
	//
	// ==================== Variables ====================
	//
	
	private VarIntBuffer sendBuffer = new VarIntBuffer(new byte[1500]);
	
	/**
	 * Reassembly buffers for CRYPTO data, one per level, so out-of-order or repeated frames are
	 * only passed to the TLS session once in order.
	 */
	private CryptoBuffer initialCryptoBuffer = new CryptoBuffer();
	private CryptoBuffer handshakeCryptoBuffer = new CryptoBuffer();
	
	// Packets received before their keys are available
	private Vector pendingHandshakePackets = new Vector<>();
	/**
	 * Both queues hold copies of whole datagrams; onKeysAvailable feeds them back through
	 * notifyReceived once the matching keys exist.
	 */
	private Vector pendingAppPackets = new Vector<>();
	
	/**
	 * Initialization of the base UdpConnection
	 * @param remoteHost
	 * @param remotePort
	 * @param config
	 */
	public QuicConnection(Object remoteHost, Object remotePort, QuicPacketHandler config)
	{
		// The UDP base must be built first; resetState2 then creates every per-connection helper,
		// each of which takes this connection.
		super(remoteHost, remotePort);
		
		// A non-null handler makes isClient false and makes sendPacket send through the handler
		// rather than this connection's socket.
		this.tlsConfig = config;
		
		resetState2();
	}
	
	//
	// ==================== Public Methods ====================
	//
	
	/**
	 * Get all open QUIC streams.
	 * @return
	 */
	public Vector getStreams() {
		return streams.getAllHandles();
	}
	
	/**
	 * Has the QUIC connection been opened.
	 * @return
	 */
	public boolean openSocket()
	{
		// State 4 is entered only in the HANDSHAKE_DONE branch of processPacket, which runs for a
		// client.
		return (state2 == 4);
	}
	
	// Server Name Indicator
	public void setServerName(String localHost)
	{
		// The constructor has already created tlsSession, so this call and setAlpn can be made
		// before connect.
		tlsSession.setServerName(localHost);
	}
	
	public void setAlpn(String protocol)
	{
		tlsSession.setAlpn(protocol);
	}
	
	/**
	 * Waits until the data written to the streams has been sent.
	 */
	public void flush()
	{
		// Takes each stream in activeStreams in turn and waits via waitRemaining until it has no
		// pending data or has been reset.
		synchronized (syncObject)
		{
			for (int i = 0; i < activeStreams.size(); i++)
			{
				QuicStream qsHandle = (QuicStream) activeStreams.elementAt(i);
				while (qsHandle.hasPendingData() && !qsHandle.isReset())
				{
					waitRemaining();
				}
			}
		}
	}
	
	public int createSocket() {
		// Returns the ack delay exponent offered in localParams.
		return localParams.ackDelayExponent;
	}

	public long closeSocket() {
		// Returns maxStreamWindow, 524288 unless changed.
		return maxStreamWindow;
	}
	
	public long getMaxConnectionWindow() {
		return maxConnectionWindow;
	}
	
	/**
	 * Sets default configuration properties.
	 */
	@Override
	public void initialize()
	{
		// Puts the three generic settings back to their field defaults and rebuilds all
		// per-connection state; localParams and the log flags keep their values.
		connectionTimeout = 0;
		useBidirectionalStream = true;
		maxCloseDelay = 3;
		
		resetState2();
	}
	
	/**
	 * Closes the QUIC connection and all of it's streams.
	 */
	public void close()
	{
		// Returns at once unless state2 is 4, so a connection that is still handshaking is not
		// closed here.
		if (openSocket() == false)
			return;
		
		// Action 1 sends a CONNECTION_CLOSE in a short packet and then lingers for up to three
		// PTOs before teardown.
		runAction(1);
	}

	
	public long openBidirectionalStream()
	{
		// The type comes from useBidirectionalStream, so with that setting false this opens a
		// unidirectional stream as well.
		QuicStream handle = streams.newHandle(useBidirectionalStream, isClient());
		// A null handle means the stream limit was reached; it is reported as error 202.
		if (handle == null)
			throw new ProtocolException(202, "The number of streams created exceeded the maximum allowed value");
		
		return handle.getId(); 
	}

	public long openUnidirectionalStream()
	{
		QuicStream handle = streams.newHandle(false, isClient());
		if (handle == null)
			throw new ProtocolException(202, "The number of streams created exceeded the maximum allowed value");
		
		return handle.getId(); 
	}
	
	/**
	 * Sends non-empty data on a stream. The limits on stream buffer sizes may mean not all the data
	 * is sent immediately.
	 * @param streamId Stream ID to send data on
	 * @param data Data to be sent
	 * @param data_offset Offset into data to send from
	 * @param length Length of data to send
	 */
	public void writeStream(long streamId, byte[] data, int data_offset, int length)
	{
		// Only a null or empty array is dropped; a zero length with a non-empty array is still
		// passed on.
		if (data == null || data.length == 0)
			return;
		writeStreamWithFin(streamId, data, data_offset, length, false);
	}
	
	public void writeStreamWithFin(long streamId, byte[] data, int data_offset, int length, boolean fin)
	{
		// runAction takes only an action code, so the arguments travel in fields and runAction
		// reads them back inside its lock.
		this.streamId = streamId;
		this.streamData = data;
		this.streamDataOffset = data_offset;
		this.streamDataLength = length;
		this.streamFin = fin;
		
		runAction(2);
	}

	public void writeStreamSync(long streamId, byte[] data, int data_offset, int length, boolean fin)
	{
		// Makes runAction take the sendStreamDataNow path, which hands the data over without
		// waiting; the finally clears the flag even when the write throws.
		this.writingFromCaller = true;
		try {
			writeStreamWithFin(streamId, data, data_offset, length, fin);
		} finally {
			this.writingFromCaller = false;
		}
	}
	
	public void resetStream(long streamId, long statusCode)
	{
		this.streamId = streamId;
		this.streamErrorCode = statusCode;
		
		runAction(4);
	}
	
	// -------------------- Connect Method --------------------------
	
	
	/**
	 * Connects to the given host and port and waits until the connection has been
	 * established, or throws when the connection timeout is reached.
	 * @param remoteHost Host to connect to
	 * @param remotePort Port to connect to
	 */
	public void connect(String remoteHost, int remotePort)
	{
		if (openSocket())
		{
			return;
		}
		
		// The remote address is stored before action 0, so the first Initial packet goes to this
		// host and port.
		setRemoteHost(remoteHost);
		setRemotePort(remotePort);
		
		runAction(0);
	}
	
	//
	// ==================== Diagnostic Methods ====================
	//
	
	/**
	 * Waits for the specified milliseconds and checks the idle timeout
	 * @param milliseconds_to_wait
	 */
	@Override
	void waitMillis(int milliseconds_to_wait) throws ProtocolException
	{
		super.waitMillis(milliseconds_to_wait);
		
		// Example: idleTimeout 30000 with the last receive at T throws error 1005 from the first
		// wait that ends after T + 30000 ms.
		if (idleTimeout > 0 && lastReceiveTime > 0 && (idleTimeout + lastReceiveTime < System.currentTimeMillis()))
		{
			// Zeroing the receive time keeps the check from firing again until processPacket
			// records another packet.
			lastReceiveTime = 0;
			throw new ProtocolException(1005, "Idle timeout");
		}
	}
	
	//
	// ==================== Private Action Methods ====================
	//
	
	@Override
	protected String processConfig(PropertyReader reader) throws ProtocolException
	{
		// Each known name returns its current value as text for a get request, or stores the
		// parsed value and falls through to the empty string at the end.
		if (reader.isNamed("ConnectionTimeout"))
		{
			if (reader.isGetRequest())
				return connectionTimeout + "";
			else
				connectionTimeout = reader.getInt();
		}
		else if (reader.isNamed("IdleTimeout"))
		{
			// The idle timeout lives in localParams, so a change only matters for the next
			// handshake and the minimum taken in applyPeerParams.
			if (reader.isGetRequest())
				return localParams.maxIdleTimeout + "";
			else
				localParams.maxIdleTimeout = reader.getInt();
		}
		else if (reader.isNamed("KeepAlive"))
		{
			// Booleans are reported as "True" or "False".
			if (reader.isGetRequest())
				return (keepAlive ? "True" : "False");
			else
				keepAlive = reader.getBoolean();
		}
		else if (reader.isNamed("LogCongestionControl"))
		{
			if (reader.isGetRequest())
				return (logCongestionControl ? "True" : "False");
			else
				logCongestionControl = reader.getBoolean();
		}
		else if (reader.isNamed("LogFlowControl"))
		{
			if (reader.isGetRequest())
				return (logFlowControl ? "True" : "False");
			else
				logFlowControl = reader.getBoolean();
		}
		else if (reader.isNamed("LogRTT"))
		{
			if (reader.isGetRequest())
				return (logRtt ? "True" : "False");
			else
				logRtt = reader.getBoolean();
		}
		else if (reader.isNamed("LogLossDetection"))
		{
			if (reader.isGetRequest())
				return (logLossDetection ? "True" : "False");
			else
				logLossDetection = reader.getBoolean();
		}
		else if (reader.isNamed("LogReceivedPackets"))
		{
			if (reader.isGetRequest())
				return (logReceivedPackets ? "True" : "False");
			else
				logReceivedPackets = reader.getBoolean();
		}
		else if (reader.isNamed("UseBidirectionalStream"))
		{
			if (reader.isGetRequest())
				return (useBidirectionalStream ? "True" : "False");
			else
				useBidirectionalStream = reader.getBoolean();
		}
		else if (reader.isNamed("MaxCloseDelay"))
		{
			if (reader.isGetRequest())
				return maxCloseDelay + "";
			else
				maxCloseDelay = reader.getInt();
		}
		else if (reader.isGetRequest() && (
					reader.isNamed("SSLNegotiatedVersion") ||
					reader.isNamed("SSLNegotiatedCipher") ||
					reader.isNamed("SSLNegotiatedCipherEncAlg") ||
					reader.isNamed("SSLNegotiatedCipherSuite") ||
					reader.isNamed("SSLNegotiatedKeySize") ||
					reader.isNamed("SSLNegotiatedKeyExchange") ||
					reader.isNamed("SSLNegotiatedKeyExchangeSize")
				))
		{
			// Negotiated TLS values come from the session's table; without a session or table
			// every name answers with an empty string.
			Hashtable ht = null;
			
			if (tlsSession != null)
			{
				ht = tlsSession.getNegotiatedInfo();
			}
			
			if (ht == null)
			{
				return "";
			} 
			else if (reader.isNamed("SSLNegotiatedCipherEncAlg") && ht.containsKey("SSLNegotiatedCipher"))
			{
				// SSLNegotiatedCipherEncAlg is answered from the SSLNegotiatedCipher entry when
				// that entry exists.
				return (String) MapUtil.get(ht, "SSLNegotiatedCipher");
			} 
			else if (! ht.containsKey(reader.getName()))
			{
				return "";
			} 
			else 
			{
				return (String) MapUtil.get(ht, reader.getName());
			}
		}
		else {
			// Names not handled here go to UdpConnection.
			return super.processConfig(reader);
		}
		
		return "";
	}
	
	
	protected boolean isClient()
	{
		// A listener-owned connection gets a packet handler, so a null handler means the client
		// side.
		return (tlsConfig == null);
	}
	
	/**
	 * Handle the packet received by the UDP socket
	 */
	@Override
	public void notifyReceived(byte[] packet, String remoteHost, int remotePort)
	{
		try {
			// A datagram may carry several packets; the loop keeps reading from the same buffer
			// while bytes remain.
			VarIntBuffer reader = new VarIntBuffer(packet);
			
			// The sender's address becomes the connection's remote address, and sendPacket replies
			// there.
			setRemoteHost(remoteHost);
			setRemotePort(remotePort);
			
			{
				while (reader.remaining() > 0) {
					
					if (! handshakeComplete)
					{
						// Packets whose keys are not available yet are queued for later decryption
						int packetType = QuicPacket.readKind(reader);
						// The whole datagram, not only this packet, is copied and queued, and
						// reading stops; the replay from onKeysAvailable reads it again from the
						// start.
						if (packetType == 0xE0 /* HANDSHAKE packet */ && tlsSession.hasHandshakeKeys() == false)
						{
							pendingHandshakePackets.add(ByteUtil.copy(packet));
							
							logDebug("Queueing handshake packet (" + packet.length + "bytes) for later decryption");
							return;
						} 
						else if (packetType == 0x40 /* SHORT packet */ && tlsSession.hasAppKeys() == false)
						{
							pendingAppPackets.add(ByteUtil.copy(packet));
							
							logDebug("Queueing app packet (" + packet.length + "bytes) for later decryption");
							return;
						}
					}
					
					Object lastException = null;
				
					QuicPacket qPacket;
					
					try {
						// A packet that fails to parse is reported through closeOnError, and the
						// rest of the datagram is dropped.
						qPacket = QuicPacket.read(reader, tlsSession);
					} catch (Exception e) {
						closeOnError(ProtocolException.getCode(e), "Failed to parse the received packet: " + ProtocolException.describe(e));
						return;
					}
					
					processPacket(qPacket);
				}
			}
		}
		catch (Exception e) {
			// Exceptions from processPacket, such as error 1999 for version negotiation, are
			// passed to setError and not thrown to the receiving code.
			setError(e);
		}
	}
	
	//
	// ==================== Private Helpers ====================

	/**
	 * Only this method can be used to access/modify all the member vars!!!
	 * @param action 0: connect, 1: close, 2: write stream, 4: reset stream
	 */
	private void runAction(int action)
	{
		// The whole action, including its waits, runs while holding syncObject.
		synchronized (syncObject) 
		{
			resetSession();
			
			switch (action)
			{
			case 1:
				logInfo("Start to disconnect from the remote server");
				
				// Graceful close: closeConnection sends this frame itself, because it stops the
				// sender thread first.
				closeConnection(true, new ConnectionCloseFrame(29, 0L, "", 0));
				
				logInfo("Disconnect from the remote server successfully");
				
				break;
			case 2: 
				
				if (openSocket() == false) {
					throw new ProtocolException(1006, "Action impossible while not connected.");
				}
				
				QuicStream qsHandle = streams.getHandle(streamId);
				if (qsHandle == null)
				{
					throw new ProtocolException(202, "invalid stream id");
				}
				
				// With a positive multiplier and a normal write, sendStreamData waits until the
				// stream has sent everything; otherwise the data is only handed to the stream and
				// queued.
				if (!writingFromCaller && getMultiplier() > 0) {
					sendStreamData(qsHandle, streamData, streamDataOffset, streamDataLength, streamFin);
				} else {
					sendStreamDataNow(qsHandle, streamData, streamDataOffset, streamDataLength, streamFin);
				}

				
				break;
			case 4: 
				logInfo("Close stream: " + streamId + ", Error: " + streamErrorCode);
				
				qsHandle = streams.getHandle(streamId);
				if (qsHandle == null)
				{
					throw new ProtocolException(202, "invalid stream id");
				}
				
				// When canReset is false the wait is skipped and only the handle is removed.
				if (qsHandle.canReset())
				{
					// Tracking the stream lets buildNextShortPacket find it, send its queued
					// frames and remove its handle, which ends the wait below.
					qsHandle.resetWithError(streamErrorCode);
					trackStream(qsHandle);
					
					// wait until the stream has been released
					while (streams.getHandle(qsHandle.getId()) != null)
					{
						waitRemaining();
					}
				}
				
				streams.removeHandle(qsHandle.getId());
				
				break;
			case 0: 
				
				if (openSocket())
				{
					return;
				}
				
				logInfo("Start to connect to the remote server");
				
				// Each attempt starts from fresh helpers, so nothing from an earlier connection
				// carries over.
				resetState2();
				
				// Deadline example: ConnectionTimeout 10 gives now + 10000 ms; 0 with a multiplier
				// of 5 gives now + 5000 ms; both 0 keep now + 60000 ms.
				long eTime = System.currentTimeMillis() + 60 * 1000;
				if (connectionTimeout > 0)
				{
					eTime = System.currentTimeMillis() + connectionTimeout * 1000;
				}
				else {
					if (getMultiplier() > 0)
					{
						eTime = System.currentTimeMillis() + getMultiplier() * 1000;
					}
				}
				
				// State 1 makes isTextSafe build the first Initial packet.
				state2 = 1;

				// Activate the UDP socket and start the sender thread
				if (isActive() == false)
				{
					// The socket and sender thread are started only when the connection is not
					// already active.
					setActive(true);
					
					startSenderThread();
				}
				
				// In states 1 and 2 isTextSafe does not read its argument, so null is accepted; it
				// queues an Initial with the handshake CRYPTO data for the sender thread.
				isTextSafe((byte[]) null);
			
				// The client reaches state 4 when HANDSHAKE_DONE arrives; until then or the
				// deadline this keeps waiting.
				while (openSocket() == false && System.currentTimeMillis() < eTime)
				{
					waitRemaining();
				}
				
				if (openSocket() == false)
				{
					throw new ProtocolException(201, "Connection timeout");
					
				} else {
					logInfo("Connected to the remote server successfully");
				}
				
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Arguments of the latest public call, handed to runAction; each call overwrites them.
	 */
	private long streamId = 0;
	private byte[] streamData = null;
	private int streamDataOffset = 0;
	private int streamDataLength = 0;
	private boolean streamFin = false;
	private boolean writingFromCaller = false;
	private long streamErrorCode = 0;
	
	private void sendStreamData(QuicStream qsHandle, byte[] data, int startIndex, int dataLen, boolean fin)
	{
		// Counts how many bytes of the range the stream has accepted so far.
		int cursor = 0;
		
		while (true)
		{
			if (cursor < dataLen && !qsHandle.isReset())
			{
				try
				{
					// The stream is queued before each write so the sender thread visits it.
					trackStream(qsHandle);
					
					qsHandle.write(data, startIndex + cursor, dataLen - cursor, fin);
				} 
				catch (ProtocolException ex)
				{
					// Error 135 is treated as a full stream buffer: wait until the stream is
					// writable and try again; any other error goes to the caller.
					if (ex.getErrorCode() == 135) {
						while (qsHandle.isWritable() == false) {
							waitRemaining();
						}
					}
					else {
						throw ex;
					}
				}
				
				// Example: dataLen 1000 with writes accepting 600 and then 400 moves the cursor 0
				// → 600 → 1000, after which the loop only waits for the pending data.
				cursor += qsHandle.getLastWriteLength();
				continue;
			}
			
			// Once everything is accepted, or the stream was reset, the method returns as soon as
			// nothing is pending.
			if (!qsHandle.hasPendingData())
			{
				return;
			}
			
			waitRemaining();
		}
	}
	
	private void sendStreamDataNow(QuicStream qsHandle, byte[] data, int startIndex, int dataLen, boolean fin) 
	{
		// Hands the whole range over in one write and returns without waiting; tracking first
		// makes the sender thread visit the stream.
		trackStream(qsHandle);
		
		qsHandle.write(data, startIndex, dataLen, fin);
	}
	
	private void reportFailure(String text)
	{
		
	}
	
	private void closeConnection(boolean graceful, ConnectionCloseFrame lastError)
	{
		try {
			// Setting state2 to 0 ends the sender loop, so nothing else sends while the close is
			// in progress.
			stopSenderThread();
			
			// Non-graceful closes come from a peer CONNECTION_CLOSE: when connected the peer's
			// code and reason are thrown, otherwise the method returns; either way the finally
			// block tears down.
			if (graceful == false)
			{
				if (openSocket() == false) {
					return;
				} else {
					throw new ProtocolException((int)lastError.errorCode, ByteUtil.toText(lastError.reason));
				}
			} else {
				sendPacket(buildShortPacketWith(lastError));
				
				// State 5 marks closing; openSocket is false from here on.
				state2 = 5;
			}
			
			// Wait for 3*PTO, limited by MaxCloseDelay
			long roundWaitTime = 3L * rttEstimator.getProbeTimeout(getPeerParams() == null ? 0L : getPeerParams().maxAckDelay);
			// Example: a PTO of 1500 ms gives 4500 ms, capped to 3000 by MaxCloseDelay 3; a PTO of
			// 200 ms lingers 600 ms.
			if (maxCloseDelay >= 0 && roundWaitTime > maxCloseDelay * 1000)
			{
				roundWaitTime = maxCloseDelay * 1000;
			}
			long eTime = roundWaitTime + System.currentTimeMillis();
			while (System.currentTimeMillis() < eTime) 
			{
				waitRemaining();
			}

			
		} finally {
			try {
				// Failures during teardown are swallowed so that the state and the closed event
				// are always set.
				streams.clearHandles();
			} catch (Exception e) {
			}
			
			try {
				super.setActive(false);
			} catch (Exception e) {
			}
			
			// State 7 marks closed; connect can start a new attempt from here.
			state2 = 7;
			
			// Reports the close frame's error code and reason text, both for local and for peer
			// closes.
			onConnectionClosed((int)lastError.errorCode, ByteUtil.toText(lastError.reason));
		}
		
	}
	
	private void processPacket(QuicPacket qPacket)
	{
		if (getLogLevel() >= 2)
		{
			logVerbose("<==" + qPacket.toString());
		}
		
		if (qPacket instanceof InitialPacket)
		{
			// An Initial packet with no frames is dropped before the frame loop, so it is not
			// recorded for acknowledgement.
			if (qPacket.getItemCount() == 0)
			{
				logVerbose("Receive Initial packet without any frames, drop it");
				return;
			}
			
			if (initialKeyDiscarded)
			{
				logVerbose("Receive Initial packet after the InitialKey has been discarded, drop it");
				return;
			}
			
			//
			// Process Initial packet
			//
			
			InitialPacket initialPacket = (InitialPacket) qPacket;
			
			// Records the peer's source connection ID from the Initial header in ackState.
			ackState.setBackData(initialPacket.getSourceConnectionId());
			
		} 
		else if (qPacket instanceof RetryPacket) 
		{
			// A Retry replaces the LossDetector, dropping its record of sent packets together with
			// its packet-number counters.
			lossDetector = new LossDetector(this);
			
			//
			// Process the retry packet
			//
			
			RetryPacket retryPacket = (RetryPacket) qPacket;
			ackState.setBackData(retryPacket.getSourceConnectionId());
			
			// Only state 1 accepts a Retry; once one has moved state2 to 2, later ones are
			// reported as error 1002 and skipped.
			if (state2 != 1)
			{
				// Only one RETRY packet is processed per connection attempt
				closeOnError(1002, "Ignore duplicated RETRY packet.");
				return;
			}
			
			// verify the retry packet is really sent by the server
			byte[] encodingData = retryPacket.getIntegrityData();
			// The expected tag is computed from the earlier connection ID in ackState and the
			// Retry's integrity data, then compared with the tag the packet carries.
			byte[] tag = retryPacket.getIntegrityTag();
			
			byte[] orignalConnectionId = ackState.getPreviousData();
			
			byte[] integrityTag = tlsSession.computeRetryIntegrityTag(orignalConnectionId, encodingData);

			if (ByteUtil.areEqual(tag, integrityTag) == false)
			{
				// reportFailure has an empty body, so on a mismatch the Retry is dropped and the
				// connection keeps waiting.
				reportFailure("Failed to verify RETRY INTEGRITY TAG. Abort the connection.");
				return;
			}
			
			// The token is put into every later Initial packet, including the one isTextSafe
			// queues for state 2.
			token = retryPacket.getToken();
			
			state2 = 2;
			
			//
			// Send the Initial packet again, with the token
			//
			
			isTextSafe((byte[]) null);
			
			// The Retry is not passed to frameTracker, so it is never acknowledged.
			return;
		}
		else if (qPacket instanceof HandshakePacket)
		{
			// Handshake packets are dropped once the Handshake keys are discarded; otherwise any
			// of them moves state2 to 3.
			if (handshakeKeyDiscarded)
			{
				logVerbose("Receive Handshake packet after the HandshakeKey has been discarded, drop it");
				return;
			}
			
			//
			// Process Handshake packet
			//
			
			state2 = 3;
		}
		else if (qPacket instanceof ShortPacket)
		{
			//
			// Process Short packet
			//
		}
		else if (qPacket instanceof VersionNegotiationPacket)
		{
			// After reporting, the thrown error goes up to notifyReceived, which passes it to
			// setError.
			closeOnError(0, "Version negotiate is not supported, drop the connect");
			
			throw new ProtocolException(1999, "Unsupported QUIC version");
			
		}
		
		Vector frames = qPacket.getItems();
		
		for (int i = 0; i < frames.size(); i++)
		{
			QuicFrame frame = (QuicFrame) frames.elementAt(i);
			
			switch (frame.getType())
			{
				case 2: // ACK
					
					// A getSize of 1, the Handshake level number that discardKeys also compares
					// against, marks an ACK received at the Handshake level.
					if (qPacket.getSize() == 1)
					{
						peerAckedHandshake = true;
					}
					
					lossDetector.onAckReceived(qPacket.getSize(), (AckFrame) frame, System.currentTimeMillis());
					
					break;
				case 3: // ACK_ECN
					// Only reported; the connection stays open and the frame has no effect.
					closeOnError(1999, "Receive unsupported frame: ACK_ECN");
					break;
				case 6: // CRYPTO
					{
						CryptoFrame cryptoFrame = (CryptoFrame) frame;
						
						if (qPacket instanceof InitialPacket || qPacket instanceof HandshakePacket)
						{
							// Each level has its own reassembly buffer, and CRYPTO frames in other
							// packet types are not buffered.
							CryptoBuffer cryptoBuffer = (qPacket instanceof InitialPacket ? initialCryptoBuffer : handshakeCryptoBuffer);
							
							// add returns -1 for data already seen and 1 for data past a gap,
							// which is held back; any other value means data at the read position
							// can be read.
							int result = cryptoBuffer.add(cryptoFrame.offset, cryptoFrame.data);
							if (result == -1)
							{
								logVerbose("Duplicated Crypto frame: " + cryptoFrame.toString());
							}
							else if (result == 1)
							{
								logVerbose("Out of order Crypto frame: " + cryptoFrame.toString());
							} 
							else 
							{
								// read returns the contiguous bytes now available, which go to the
								// TLS session in order.
								byte[] recvData = cryptoBuffer.read();
								
								tlsSession.processCryptoData(recvData);
								
								if (qPacket instanceof InitialPacket)
								{
									// onKeysAvailable(1) replays the queued Handshake packets only
									// when this read returned all getTotalLength bytes buffered at
									// the Initial level.
									if (initialCryptoBuffer.getTotalLength() == recvData.length)
										onKeysAvailable(1);
								}
								
								if (qPacket instanceof HandshakePacket)
								{
									// Runs after every in-order Handshake read, so peerParams and
									// the stream limits are set again each time.
									applyPeerParams();
								}
							}
						}
					
						if (qPacket instanceof ZeroRttPacket)
						{
							onError(1001, "Ignore CRYPTO frame in the 0RTT packet.");
						}
					}
					break;
				case 7: // NEW_TOKEN
					// A client ignores NEW_TOKEN; a server reports it as error 1001.
					if (isClient())
					{
						logVerbose("Receive NEW_TOKEN frame, ignore it");
					}
					else 
					{
						onError(1001, "Ignore NEW_TOKEN frame sent by the client.");
					}
					break;
				// Types 8 to 15 are STREAM frames with different flag bits, all handled alike.
				case 8: // STREAM
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					{
						StreamFrame sFrame = (StreamFrame) frame;
						
						// An unknown ID is first checked against released streams, so late frames
						// for a closed stream do not open a new one.
						QuicStream qsHandle = streams.getHandle(sFrame.streamId);
						if (qsHandle == null)
						{
							// if the stream id has been released, all following packets for the closed stream will be ignored.
							if (streams.isReleased(sFrame.streamId) == true)
							{
								logVerbose("Recv STREAM frame for an old stream: " + sFrame.streamId + ", ignore it");
								break;
							}
							
							// The stream has not been created, try to build one
							logVerbose("Open stream: " + sFrame.streamId);
							qsHandle = streams.addHandle(sFrame.streamId);
							
							if (qsHandle == null)
							{
								logVerbose("Cannot create the stream for '" + sFrame.streamId + "'");
								break;
							}
						}
						
						// The first stream frame of an open event
						if (sFrame.hasOffset() == false || sFrame.offset == 0L) 
						{
							// A frame without an offset, or with offset 0, raises onStreamOpened.
							onStreamOpened(sFrame.streamId);
						}
						
						if (sFrame.data.length > 0)
						{
							// onStreamFrame returns data ready for the application, or null when
							// nothing can be delivered yet.
							byte[] backData = qsHandle.onStreamFrame(sFrame);
							if (backData != null) {
								onStreamData(sFrame.streamId, backData, 0, backData.length);
							}
							
							// Bytes read feed the stream's receive window, which decides later
							// whether STREAM_DATA_BLOCKED gets a MAX_STREAM_DATA reply.
							qsHandle.getFlowController().addBytesRead(sFrame.data.length);
						}
						
						// With FIN and a stream state of 3, the stream is reported closed and its
						// handle removed.
						if (sFrame.isFinished() && qsHandle.getState() == 3)
						{
							onStreamClosed(sFrame.streamId);
							
							streams.removeHandle(sFrame.streamId);
						}
					}
					
					break;
				case 30: // HANDSHAKE_DONE
					if (isClient())
					{
						// Completing the handshake also discards the Handshake keys, and state 4
						// ends the wait in connect.
						markHandshakeComplete();
						
						state2 = 4;
						
						onConnectionEvent(0, "OK");
					}
					else 
					{
						// HANDSHAKE_DONE from a client is reported as error 1001 and changes
						// nothing.
						onError(1001, "Ignore HANDSHAKE_DONE frame sent by the client.");
					}
					break;
				
				case 21: // STREAM_DATA_BLOCKED
					{
						StreamDataBlockedFrame sdbFrame = (StreamDataBlockedFrame) frame;
						
						QuicStream qsHandle = streams.getHandle(sdbFrame.streamId);
						if (qsHandle == null)
						{
							// Only reported; the loop goes on to the next frame.
							closeOnError(1001, "Received a STREAM_DATA_BLOCKED for an unknow stream: " + sdbFrame.streamId);
							break;
						}
						
						// Receiver sends a stream max data frame, instead of ignoring it
						if (qsHandle.getFlowController().needsWindowUpdate())
						{
							// A MAX_STREAM_DATA frame is queued only when the receive window needs
							// an update; otherwise the frame is ignored.
							sendFlowCredit(true, sdbFrame.streamId);
						}
						else 
						{
							logVerbose("Received a STREAM_DATA_BLOCKED frame for stream: " + sdbFrame.streamId + ", but the receive window is large enough, ignore it");
						}
					}
					break;
				case 16: // MAX_DATA
					{
						MaxDataFrame maxDataFrame = (MaxDataFrame) frame;
						// Raises the connection-level send window to the peer's new limit.
						connectionFlow.updateSendWindow(maxDataFrame.maximumData);
					}
					break;
				case 17: // MAX_STREAM_DATA
					{
						MaxStreamDataFrame maxStreamDataFrame = (MaxStreamDataFrame) frame;
						
						QuicStream qsFile = streams.getHandle(maxStreamDataFrame.streamId);
						if (qsFile == null)
						{
							closeOnError(1001, "Received a MAX_STREAM_DATA for an unknow stream: " + maxStreamDataFrame.streamId);
							break;
						}
						qsFile.getFlowController().updateSendWindow(maxStreamDataFrame.maxStreamData);
					}
					break;
				case 18: // MAX_STREAMS (bidirectional)
					{
						MaxStreamsFrame maxStreamsFrame = (MaxStreamsFrame) frame;
						
						// A MAX_STREAMS frame that does not raise the current limit is ignored, so
						// limits never shrink.
						if (maxStreamsFrame.maxStreams > streams.getPeerMaxStreamsBidi())
						{
							streams.setPeerMaxStreamsBidi(maxStreamsFrame.maxStreams);
						} 
						else 
						{
							logVerbose("Received a MAX_STREAMS frame that does not increase the stream limit, ignore it");
						}
					}
					break;
				case 19: // MAX_STREAMS (unidirectional)
					{
						MaxStreamsFrame maxStreamsFrame = (MaxStreamsFrame) frame;
						
						if (maxStreamsFrame.maxStreams > streams.getPeerMaxStreamsUni())
						{
							streams.setPeerMaxStreamsUni(maxStreamsFrame.maxStreams);
						} 
						else 
						{
							logVerbose("Received a MAX_STREAMS frame that does not increase the stream limit, ignore it");
						}
					}
					break;
				case 20: // DATA_BLOCKED
					
					// Same rule as STREAM_DATA_BLOCKED, at the connection level: MAX_DATA is
					// queued only when the window needs updating.
					if (connectionFlow.needsWindowUpdate()) 
					{
						sendFlowCredit(false, -1L);
					}
					else {
						logVerbose("Received a DATA_BLOCKED frame, but the receive window is large enough, ignore it");
					}
					
					break;
				case 22: // STREAMS_BLOCKED
					// Types 22 and 23 are both only reported as error 1999.
					onError(1999, "Received STREAMS_BLOCKED frame");
					break;
				case 23:
					onError(1999, "Received STREAMS_BLOCKED frame");
					break;
				case 24: // NEW_CONNECTION_ID
					{
						NewConnectionIdFrame newCidFrame = (NewConnectionIdFrame) frame;
						
						// Stores the new connection ID with its sequence number in ackState.
						ackState.addChunk(newCidFrame.connId, newCidFrame.seqNum);
					}
					break;
				case 25:
					// Types 25 to 27 are reported as error 1999 and otherwise ignored.
					closeOnError(1999, "Receive unsupported frame: RETIRE_CONN_ID");
					break;
				case 26:
					closeOnError(1999, "Receive unsupported frame: PATH_CHALLENGE");
					break;
				case 27:
					closeOnError(1999, "Receive unsupported frame: PATH_RESPONSE");
					break;
				case 4: // RESET_STREAM
					{
						ResetStreamFrame rsFrame = (ResetStreamFrame) frame;
						
						QuicStream qsFile = streams.getHandle(rsFrame.streamId);
						if (qsFile == null)
						{
							closeOnError(1001, "Received a RESET_STREAM for an unknow stream: " + rsFrame.streamId);
							break;
						}
						// The stream handles the peer's reset itself.
						qsFile.onResetStream(rsFrame);
					}
					break;
				case 5: // STOP_SENDING
					{
						StopSendingFrame ssFrame = (StopSendingFrame) frame;
						
						// The stream's sent packets are taken out of loss tracking before the
						// handle is looked up.
						Vector arSegments = lossDetector.removeStreamPackets(ssFrame.streamId);
						
						QuicStream stoppedStream = streams.getHandle(ssFrame.streamId);
						if (stoppedStream == null)
						{
							closeOnError(1001, "Received a STOP_SENDING for an unknow stream: " + ssFrame.streamId);
							break;
						}
						
						// Passing them to onPacketsAcked frees their congestion-window bytes and
						// lets the stream treat those frames as acknowledged.
						onPacketsAcked(arSegments);
						
						stoppedStream.onStopSending(ssFrame);
						
						// removes the stream from the send queue
						pendingStreams.remove(Long.valueOf(stoppedStream.getId()));
						// Removing the stream from both pendingStreams and activeStreams stops the
						// sender from sending more of its data.
						for (int j = 0; j < activeStreams.size(); j++)
						{
							QuicStream activeSFile = (QuicStream) activeStreams.elementAt(j);
							if (activeSFile.getId() == stoppedStream.getId())
							{
								activeStreams.removeElementAt(j);
								break;
							}
						}
					}
					break;
				case 28: // CONNECTION_CLOSE
				case 29:
					
					// Types 28 and 29 both lead to a non-graceful close, which may throw the
					// peer's error code up to notifyReceived.
					closeConnection(false, (ConnectionCloseFrame) frame);
					break;
				default:
					;
			}
		}
		
		// Record the received packet for acknowledgement
		frameTracker.onPacketReceived(qPacket);
		
		// Receive times are kept only while an idle timeout is active; the sender's keep-alive and
		// waitMillis both measure from here.
		if (idleTimeout > 0)
		{
			lastReceiveTime = System.currentTimeMillis();
			lastAckElicitingTime = lastReceiveTime;
		}
	}
	
	
	/**
	 * Reports an error through onError and logs it.
	 * @param stopCode Final stopping code
	 * @param error Error reason
	 */
	public void closeOnError(int stopCode, String error)
	{
		// Only reports and logs; nothing is closed, so callers return or break themselves.
		onError(stopCode, error);
		logInfo("ERROR: " + error);
	}	
	
	
	/**
	 * Output a DEBUG line to the log screen 
	 */
	public void logDebug(String line)
	{
		// Levels are 1 INFO, 2 VERB and 3 DEBUG; each helper logs only when getLogLevel is at
		// least its level.
		if (getLogLevel() >= 3) 
		{
			onLogMessage(3, line, "DEBUG");
		}
	}

	/**
	 * Output a VERB line to the log screen 
	 */
	public void logVerbose(String line)
	{
		if (getLogLevel() >= 2) 
		{
			onLogMessage(2, line, "VERB");
		}
	}

	/**
	 * Output a INFO line to the log screen 
	 */
	public void logInfo(String line)
	{
		if (getLogLevel() >= 1) 
		{
			onLogMessage(1, line, "INFO");
		}
	}
	
	/**
	 * Each of these checks needs log level 3 as well as its own flag, set through processConfig.
	 */
	public boolean isCongestionLogging()
	{
		return (logLevel >= 3) && logCongestionControl; 
	}
	
	public boolean isFlowControlLogging()
	{
		return (logLevel >= 3) && logFlowControl; 
	}
	
	public boolean isRttLogging()
	{
		return (logLevel >= 3) && logRtt; 
	}
	
	public boolean isLossLogging()
	{
		return (logLevel >= 3) && logLossDetection; 
	}
	
	public boolean isReceivedPacketLogging()
	{
		return (logLevel >= 3) && logReceivedPackets;
	}
	
	private void startSenderThread() 
	{
		// The thread runs senderLoop until state2 becomes 0.
		senderThread = SettingsBase.newThread(new Runnable() {
			@Override
			public void run() {
				senderLoop();
			}
		});
		senderThread.setDaemon(useDaemonThreads);
		senderThread.setName("QUIC-Sender-Thread");
		senderThread.start();
	}
	
	private void stopSenderThread()
	{
		// Zero ends the sender loop; the wait below lasts until the loop clears senderThread on
		// exit.
		state2 = 0;
		
		synchronized (syncObject)
		{
			while (senderThread != null) {
				waitRemaining();
			}
		}
	}
	
	//
	// ==================== Ticking Loop ====================
	//
	
	private Thread senderThread = null;
	
	// 0: idle, 1: probe Initial, 2: probe Handshake, 3: probe App
	private int sendPhase = 0;
	
	/**
	 * Sender thread loop: queues control frames and sends packets until the
	 * connection becomes idle.
	 */
	private void senderLoop() 
	{
		// Each round holds syncObject, so received packets, actions and sends take turns with the
		// connection state.
		while (state2 != 0)
		{
			synchronized (syncObject) 
			{
				// Blocked frames are queued first, then ACKs, then the loss timer is checked, so
				// everything they queue can go out in this round's packet.
				queueFlowControlFrames();
				
				// The delayed ACK frame is queued first, so that it can be sent out with an APP packet
				queueAckFrames();
				
				checkLossTimer();
				
				boolean bSuccess = false;
				
				// Phase 0 is normal sending; phases 1 to 3 are probes set by requestProbe for the
				// Initial, Handshake and app levels.
				switch (sendPhase)
				{
				case 0:
					
					// Short-circuiting sends at most one packet per round: Initial first, then
					// Handshake, then app data only after the handshake; before that, a lone
					// pending app ACK may be sent.
					if (trySendForLevel(0, false) || trySendForLevel(1, false)) 
					{
						bSuccess = true;
					}
					
					if (handshakeComplete)
					{
						if (bSuccess || trySendForLevel(2, false)) 
						{
							bSuccess = true;
						}
					}
					else 
					{
						if (bSuccess || sendPendingAckFrame())
						{
							bSuccess = true;
						}
					}
					
					break;
					
				case 1:
					bSuccess = trySendForLevel(0, true);
					break;
					
				case 2:
					bSuccess = trySendForLevel(1, true);
					break;
					
				case 3: 
					bSuccess = trySendForLevel(2, true);
					break;
				default:
					break;
				}
				
				// A probe request is served once and then cleared.
				sendPhase = 0;
				
				//
				// Keep the connection alive shortly before the idle timeout expires
				//
				
				if (bSuccess == false && idleTimeout > 0 && lastReceiveTime > 0 && keepAlive)
				{
					// Example: idleTimeout 30000 with the last receive at T gives 500 at T +
					// 29500, inside the last second, so a probe short packet is sent.
					long timeout = (idleTimeout + lastReceiveTime) - System.currentTimeMillis();
					if (timeout > 0 && timeout < 1000)
					{
						bSuccess = trySendForLevel(2, true);
					}
				}
					
				if (bSuccess == false)
				{
					// Before the handshake completes this returns 0, so the loop goes straight
					// into its next round.
					int mSeconds = getPacingDelay();
				
					if (mSeconds > 0)
					{
						// dispatchEvents calls MapUtil.wakeAll on the same object.
						MapUtil.waitOn(syncObject, mSeconds);
					}
				}
				
			}
		}
		
		logDebug("Sender thread exited.");
		
		// Cleared last so that the wait in stopSenderThread ends only after the loop has left.
		senderThread = null;
	}
	
	private int getPacingDelay()
	{
		if (handshakeComplete == false)
			return 0;
		
		// Example: oldest unacknowledged packet sent 5 ms ago gives a 5 ms pause; 50 ms ago, or
		// none at all, gives 20 ms.
		long eTime = frameTracker.getFirstUnackedTime();
		if (eTime == 0) 
			return 20;
		
		return Math.min(20, (int) (System.currentTimeMillis() - eTime));
	}
	
	//
	// ==================== Frames Sending Queue ====================
	//
	
	private boolean trySendForLevel(int sendLevel, boolean requestPTO)
	{
		boolean bSuccess = false;
		
		// Levels 0 and 1 send queued or resent Initial and Handshake packets; level 2 builds a
		// short packet from queued frames and stream data.
		switch (sendLevel)
		{
			case 0:
			case 1:
				
				bSuccess = retransmitUnacked(sendLevel, requestPTO);
				break;
			case 2:
				
				bSuccess = sendShortPacket();
				break;
		}
		
		if (bSuccess)
			return true;
		
		// On a probe with nothing sent, sendConnectionClose sends a PING packet, so a probe always
		// reports success.
		if (requestPTO == false)
			return false;
		
		//
		// Nothing was sent on PTO: send a probe packet
		//
		
		sendConnectionClose(sendLevel);
		
		return true;
	}
	
	
	private boolean sendPendingAckFrame()
	{
		//
		// Send Pending ACK frame if there's any
		//
		
		AckFrame ackFrame = null;
		
		// Searches from the newest end and takes only the latest ACK; older ones stay queued.
		for (int i = pendingFrames.size() - 1; i >= 0; i--)
		{
			QuicFrame frame = (QuicFrame) pendingFrames.elementAt(i);
			if (frame instanceof AckFrame) 
			{
				// Use the last one
				ackFrame = (AckFrame) frame;
				pendingFrames.removeElementAt(i);
				break;
			}
		}
		
		if (ackFrame == null)
		{
			return false;
		} 
		else 
		{
			// buildShortPacketWith goes through buildShortPacket, which may append a fresh ACK
			// from frameTracker as well.
			QuicPacket packet = buildShortPacketWith(ackFrame);
			sendPacket(packet);
			return true;
		}
	}
	
	private boolean retransmitUnacked(int retransmitLevel, boolean requestPTO)
	{
		//
		// Send the first queued packet of the given level
		//
		
		int iPacket = findPacketIndex(pendingPackets, retransmitLevel);
		// Without a queued packet a normal round sends nothing; only a probe rebuilds an old one.
		if (iPacket < 0)
		{
			if (requestPTO == false)
				return false;
				
			// On PTO, with no queued packet, resend an unacknowledged packet
			SourceSnapshot sPacket = lossDetector.getOldestUnacked(retransmitLevel);
			// On a probe, the oldest unacknowledged packet of this level supplies the frames for a
			// new packet with a new number.
			if (sPacket == null)
			{
				return false;
			}
			
			// The index of the packet about to be appended, so the code below sends it.
			iPacket = pendingPackets.size();
			
			Vector arFrames = sPacket.getSource().getItems();
			
			// Remove the last ACK frame from the resent frames
			for (int i = arFrames.size()  - 1; i >= 0; i--)
			{
				// Only the last ACK frame found is removed from the resent frames.
				if (arFrames.elementAt(i) instanceof AckFrame) 
				{
					arFrames.removeElementAt(i);
					break;
				}
			}
			
			QuicPacket rePacket = null;
			
			if (retransmitLevel == 0)
			{
				rePacket = buildInitialPacket(arFrames);
			}
			else 
			{
				rePacket = buildHandshakePacket(arFrames);
			}
			
			if (isLossLogging())
			{
				logDebug("PTO timeout during handshake, resent an unacked packet: " + sPacket.getSource().toString());
			}
			
			pendingPackets.add(rePacket);
		}
		
		// Removed from the queue before sending, so each queued packet goes out once from here;
		// resends come from onPacketsLost or probes.
		QuicPacket packet = (QuicPacket) pendingPackets.elementAt(iPacket);
		pendingPackets.removeElementAt(iPacket);
		
		sendPacket(packet);
		
		return true;
	}
	
	private boolean sendShortPacket()
	{
		ShortPacket dPacket = buildNextShortPacket();
		if (dPacket == null)
			return false;
		
		sendPacket(dPacket);
		
		return true;
	}
	
	private ShortPacket buildNextShortPacket()
	{
		// Size budget of a short packet in bytes, before the congestion window is taken into
		// account.
		int packetSize = 1200;
		
		int cursor = 0;
		
		Vector frames = new Vector();
		
		boolean isControlOnly = false;
		
		//
		// 0. Check the congestion window; when it is exhausted only ACK frames are sent
		//
		
		long crossLimit = flowControl.getAvailableWindow();
		
		// Example: a window of 800 shrinks the budget to 800; a window of 0 or less allows a
		// single ACK frame only.
		if (crossLimit <= 0)
		{
			isControlOnly = true;
		} 
		else 
		{
			if (crossLimit < packetSize)
			{
				packetSize = (int) crossLimit;
			}
		}

		//
		// 1. Try to send out queued control frames first
		//
		
		for (int i = pendingFrames.size() - 1; i >= 0; i--)
		{
			// Frames are taken newest first, and the first one that does not fit ends the scan,
			// leaving older frames queued.
			QuicFrame frame = (QuicFrame) pendingFrames.elementAt(i);
			
			if (isControlOnly && ! (frame instanceof AckFrame))
				continue;
			
			int frameSize = frame.getSize();
			if (cursor + frameSize > packetSize)
				break;
			
			frames.addElement(frame);
			cursor += frameSize;
			
			pendingFrames.removeElementAt(i);
			
			if (isControlOnly)
				break;
		}
		
		//
		// 2. Flow control is OK, try to send out some stream data
		//
		
		if (connectionFlow.getAvailableSendWindow() > 0 && isControlOnly == false && activeStreams.size() > 0)
		{
			// Available space for writing the stream frame, at least 128 bytes for the data part
			while (activeStreams.size() > 0 && cursor + 128 <= packetSize)
			{
				// Streams are taken from the head, and at least 128 bytes must be left for data:
				// at cursor 1100 of 1200 the loop stops.
				int k = 0;
				QuicStream arFile = (QuicStream) activeStreams.elementAt(k);
			
				// Streams whose own send window is 0 are skipped; when every stream is blocked the
				// loop ends.
				if (arFile.getFlowController().getAvailableSendWindow() == 0)
				{
					do 
					{
						k++;
						
						if (k >= activeStreams.size())
							break;
							
						arFile = (QuicStream) activeStreams.elementAt(k);
							
					} while (arFile.getFlowController().getAvailableSendWindow() == 0);
						
					if (k >= activeStreams.size()) {
						break;
					}
				}
				
				//
				// remove the stream from the queue no matter it's sendable or not
				//
				
				activeStreams.removeElementAt(k);
				
				// The stream builds a frame that fits into the space left in the packet.
				StreamFrame sFrame = arFile.nextStreamFrame(packetSize - cursor);
				if (sFrame != null)
				{
					frames.addElement(sFrame);
					cursor += sFrame.getSize();
				} 
				else if (arFile.isReset())
				{
					// The stream has been reset: send its queued frames and release it
					Vector arQueuedFrames = arFile.getQueuedFrames();
					// A reset stream with no frame left contributes its queued frames, then is
					// reported closed and its handle removed, which ends the wait in runAction.
					for (int i = 0; i < arQueuedFrames.size(); i++)
					{
						QuicFrame queuedFrame = (QuicFrame) arQueuedFrames.elementAt(i);
						frames.addElement(queuedFrame);
						cursor += queuedFrame.getSize();
					}
					
					onStreamClosed(arFile.getId());
					
					streams.removeHandle(arFile.getId());
				}
				
				// A stream goes back to the tail, which gives round-robin order, when it is not
				// reset and has data left, or when it is reset and produced a frame now.
				if (arFile.isReset() == false && arFile.hasDataToSend() || 
						arFile.isReset() == true  && sFrame != null)
				{
					// Keep the stream queued if there's more left or its reset frames are being sent
					activeStreams.add(arFile);
				}
				else
				{
					// Dropping the ID lets trackStream queue the stream again later.
					pendingStreams.remove(Long.valueOf(arFile.getId()));
				}
			}
		}
		
		if (frames.size() == 0)
			return null;
		
		return buildShortPacket(frames);
	}
	
	private void sendConnectionClose(int sendLevel)
	{
		//
		// Send out a PING frame with padding as a probe
		//
		
		Vector frames = new Vector();
		
		// The probe is a PING; at level 0, the 1199 bytes of padding fill the Initial packet.
		frames.add(new PingFrame());
		
		QuicPacket packet = null;

		switch (sendLevel)
		{
			case 0:
				frames.add(new PaddingFrame(1199));
				
				packet = buildInitialPacket(frames);
				break;
			case 1:
				frames.add(new PaddingFrame(3));
				
				packet = buildHandshakePacket(frames);
				break;
			case 2:
				frames.add(new PaddingFrame(3));
				
				packet = buildShortPacket(frames);
				break;
		}			
	
		sendPacket(packet);
	}
	
	//
	//	Queue DATA_BLOCKED and STREAM_DATA_BLOCKED frames when the connection or a stream is blocked
	//
	private void queueFlowControlFrames()
	{
		// Blocked frames are queued each round while checkBlocked reports a block, at the blocked
		// offset.
		if (connectionFlow.checkBlocked()) 
		{
			queueFrame(new DataBlockedFrame(connectionFlow.getBlockedOffset()));
		} 
		
		for (int i = 0; i < activeStreams.size(); i++)
		{
			QuicStream activeFile = (QuicStream) activeStreams.elementAt(i);
			
			if (activeFile.getFlowController().checkBlocked())
			{
				queueFrame(new StreamDataBlockedFrame(activeFile.getId(), activeFile.getFlowController().getBlockedOffset()));
			}
		}
	}
	
	//
	// Try to send the delayed ACK 
	//
	
	private void queueAckFrames()
	{
		// Before handshake completion, Initial and Handshake ACKs each become their own packet in
		// pendingPackets; app ACKs always go to pendingFrames.
		if (handshakeComplete == false)
		{
			AckFrame ackFrame = frameTracker.getAckFrame(0, true);
			if (ackFrame != null)
			{
				pendingPackets.add(buildInitialPacketWith(ackFrame));
			}
			
			ackFrame = frameTracker.getAckFrame(1, true);
			if (ackFrame != null)
			{
				pendingPackets.add(buildHandshakePacketWith(ackFrame));
			}
		}
		
		// An app ACK found here is queued as a frame, and sendPendingAckFrame or
		// buildNextShortPacket can then send it.
		AckFrame ackFrame = frameTracker.getAckFrame(2, true);
		if (ackFrame != null)
		{
			queueFrame(ackFrame);
		}
	}
	
	private void checkLossTimer()
	{
		// A lossTime of 0 or less means no loss timer is set.
		long time = lossDetector.lossTime;
		if (time > 0 && (System.currentTimeMillis() > time))
		{
			// Loss timer expired
			lossDetector.onLossTimeout();
		}
	}

	
	//
	// ==================== Connection Send - Packets ====================
	//
	
	/**
	 * Queues or sends the next handshake packet for the current connection state.
	 * @param content
	 */
	public void isTextSafe(byte[] content)
	{
		switch (state2)
		{
			case 1:
			case 2:
			{
				Vector frames = new Vector();
				
				// Our source connection ID is placed in the parameters the session puts into the
				// handshake.
				localParams.initialSourceConnectionId = ackState.getSourceConnectionId();
				
				logVerbose("Transport Parameter: " + localParams.toString());
				
				// The session returns the handshake bytes with the parameters, placed as one
				// CRYPTO frame at offset 0.
				byte[] tParams = tlsSession.startHandshake(localParams);
				frames.add(new CryptoFrame(0L, tParams));
	
				AckFrame ackFrame = frameTracker.getAckFrame(0, true);
				if (ackFrame != null)
				{
					frames.add(ackFrame);
				}
				
				// Padding brings the frames toward 1200 bytes: 300 bytes of handshake data and a
				// 10-byte ACK give PaddingFrame(890).
				frames.add(new PaddingFrame(1200 - tParams.length - (ackFrame == null ? 0 : ackFrame.getSize())));
				
				InitialPacket initialPacket = buildInitialPacket(frames);
				
				// The session is told which destination ID this Initial packet uses.
				tlsSession.setInitialConnectionId(initialPacket.getDestinationConnectionId());
				
				pendingPackets.add(initialPacket);
				
				break;
			}
			case 3:
			{
				Vector frames = new Vector();
				
				// In state 3 the caller's content is the Handshake CRYPTO data, so content must
				// not be null here.
				frames.add(new CryptoFrame(0L, content));
				
				AckFrame ackFrame = frameTracker.getAckFrame(1, true);
				if (ackFrame != null)
				{
					frames.add(ackFrame);
				}
				
				frames.add(new PaddingFrame(1200 - content.length - (ackFrame == null ? 0 : ackFrame.getSize())));
				
				HandshakePacket handshakePacket = buildHandshakePacket(frames);
				
				pendingPackets.add(handshakePacket);
				
				// A client discards its Initial keys as soon as Handshake data is queued, which
				// also drops queued Initial packets.
				if (isClient()) 
				{
					// The client drops the Initial key once it sends Handshake data
					discardKeys(0);
				}

				break;
			}
			case 4:
			{
				// In state 4 a short packet with no frames is sent at once rather than queued.
				ShortPacket dPacket = new ShortPacket();
				
				dPacket.setDestinationConnectionId(ackState.getDestinationConnectionId());
				
				dPacket.setNumericValue(lossDetector.appPacketNumber++);

				dPacket.setDestinationConnectionId(ackState.getDestinationConnectionId());
				
				sendPacket(dPacket);
				
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Encodes and sends a packet, registering it with the loss detector.
	 * @param newPacket Packet to be sent
	 */
	private void sendPacket(QuicPacket newPacket)
	{
		try 
		{
			// The shared 1500-byte buffer is reset and refilled for each packet; the server path
			// copies it with toByteArray before handing it on.
			sendBuffer.reset();
			
			newPacket.writeTo(sendBuffer, tlsSession);
			
			// The loss detector registers the packet before it leaves, and the congestion
			// controller only counts packets whose hasFlaggedItems is true.
			lossDetector.onPacketSent(newPacket);
			if (newPacket.hasFlaggedItems())
				flowControl.onPacketSent(newPacket.getOffset());
			
			if (getLogLevel() >= 2)
			{
				logVerbose("==>" + newPacket.toString());
			}
			
			//
			// Server side sends through the packet handler, client side through its own socket
			//
			
			if (tlsConfig != null) 
			{
				byte[] tmpBuffer = sendBuffer.toByteArray();
				tlsConfig.sendTo(tmpBuffer, getRemoteHost(), getRemotePort());
			} else {
				// A client writes straight from the shared buffer through its own socket.
				sendFrame(sendBuffer.getBuffer(), 0, sendBuffer.getLength());
			}
			
			// The first flagged packet sent after a receive restarts the idle clock.
			if (lastAckElicitingTime > 0 && newPacket.hasFlaggedItems())
			{
				lastReceiveTime = System.currentTimeMillis();
				lastAckElicitingTime = 0;
			}
			
		} catch (Exception e) {
			// Failures are reported as 508 and not thrown, so the sender loop keeps running.
			onError(508, "Failed to send packet.");
		}
	}
	
	/**
	 * Find the first packet of the given encryption level.
	 * @param packets A vector of packets
	 * @param level Encryption level 
	 * @return int Index of the packet, or -1 if none is found
	 */
	private int findPacketIndex(Vector packets, int level)
	{
		// Returns the index of the first packet of the level; an empty or null vector gives -1.
		if (packets == null || packets.size() == 0)
		{
			return -1;
		}
		
		int i;
		
		for (i = 0; i < packets.size(); i++)
		{
			QuicPacket packet = (QuicPacket) packets.elementAt(i);			
			
			if (level == 0)
			{
				if (packet instanceof InitialPacket) {
					break;
				}
			} 
			else if (level == 1)
			{
				if (packet instanceof HandshakePacket) {
					break;
				}
			} 
			else if (level == 2)
			{
				if (packet instanceof ShortPacket) {
					break;
				}
			}
			else
			{
				// Any level other than 0, 1 or 2 matches the first packet, giving index 0.
				break;
			}
		}
		
		if (i >= packets.size())
			return -1;
		else 
			return i;
	}

	//
	// ==================== Connection Methods ====================
	//


	private InitialPacket buildInitialPacketWith(QuicFrame frame)
	{
		Vector frames = new Vector();
		// Padding brings the packet toward 1200 bytes: a 12-byte ACK gets PaddingFrame(1188).
		frames.add(frame);
		
		// Append padding, so that the packet matches 1200 bytes 
		frames.add(new PaddingFrame(1200 - frame.getSize()));
		
		return buildInitialPacket(frames);
	}
	
	private InitialPacket buildInitialPacket(Vector frames)
	{
		InitialPacket packet = new InitialPacket();
		// Each Initial gets the next initialPacketNumber and the current token and connection IDs.
		packet.setVersion(connectionId);
		packet.setSourceConnectionId(ackState.getSourceConnectionId());
		packet.setDestinationConnectionId(ackState.getDestinationConnectionId());
	
		// Packet Serial Number
		packet.setNumericValue(lossDetector.initialPacketNumber++);
	
		// Token
		packet.setToken(token);
		
		for (int i = 0; i < frames.size(); i++) 
		{
			packet.addItem((QuicFrame) frames.elementAt(i));
		}
		
		return packet;
	}
	
	private HandshakePacket buildHandshakePacketWith(QuicFrame frame)
	{
		Vector frames = new Vector();
		frames.add(frame);
		
		return buildHandshakePacket(frames);
	}
	
	private HandshakePacket buildHandshakePacket(Vector frames)
	{
		HandshakePacket packet = new HandshakePacket();
		packet.setVersion(connectionId);
		
		packet.setSourceConnectionId(ackState.getSourceConnectionId());
		packet.setDestinationConnectionId(ackState.getDestinationConnectionId());
		
		// Packet Serial Number
		packet.setNumericValue(lossDetector.handshakePacketNumber++);
		
		packet.setSourceConnectionId(ackState.getSourceConnectionId());
		packet.setDestinationConnectionId(ackState.getDestinationConnectionId());

		for (int i = 0; i < frames.size(); i++) 
		{
			packet.addItem((QuicFrame) frames.elementAt(i));
		}
		
		return packet;
	}
	
	private ShortPacket buildShortPacketWith(QuicFrame frame)
	{
		Vector frames = new Vector();
		frames.add(frame);
		
		return buildShortPacket(frames);
	}
		
	private ShortPacket buildShortPacket(Vector frames)
	{
		// Every short packet picks up a pending app ACK from frameTracker, added to the caller's
		// own vector.
		AckFrame ackFrame = frameTracker.getAckFrame(2, true);
		if (ackFrame != null)
		{
			frames.add(ackFrame);
		}
		
		ShortPacket packet = new ShortPacket();

		packet.setDestinationConnectionId(ackState.getDestinationConnectionId());
		// App packet numbers come from the loss detector, so numbers are not reused after a
		// resend.
		packet.setNumericValue(lossDetector.appPacketNumber++);
		
		packet.setDestinationConnectionId(ackState.getDestinationConnectionId());
		
		for (int i = 0; i < frames.size(); i++)
		{
			packet.addItem((QuicFrame) frames.elementAt(i));
		}
		
		return packet;
	}
	
	//
	// Connection State 
	//
	
	public boolean isHandshakeConfirmed()
	{
		// A client counts the handshake as confirmed after HANDSHAKE_DONE or a Handshake-level
		// ACK; a server always does.
		if (isClient())
		{
			return (handshakeComplete || peerAckedHandshake);
		} 
		
		return true;
	}
	
	public boolean isHandshakeComplete()
	{
		return handshakeComplete;
	}
	
	public boolean isMigrationAllowed()
	{
		return migrationAllowed;
	}
	
	public PacketContext getTlsSession()
	{
		return tlsSession;
	}
	
	public RttEstimator getRttEstimator()
	{
		return rttEstimator;
	}
	
	public WindowFlowControl getConnectionFlow()
	{
		return connectionFlow;
	}
	
	public TransportParameters getPeerParams()
	{
		return peerParams;
	}
	
	public long getSendableBytes()
	{
		if (isMigrationAllowed() == false)
			return 0L;
		
		// Example: a congestion window of 5000 and a send window of 3000 give 3000.
		return Math.min(flowControl.getAvailableWindow(), connectionFlow.getAvailableSendWindow());
	}

	
	public void onPacketAcked(SourceSnapshot sSegment)
	{
		flowControl.onPacketAcked(sSegment);
	}

	/**
	 * Handles packets that have been acknowledged
	 * @param sSegments
	 */
	public void onPacketsAcked(Vector sSegments)
	{
		// The congestion controller sees the whole batch before the per-frame handling of short
		// packets below.
		flowControl.onPacketsAcked(sSegments);
		
		for (int i = 0; i < sSegments.size(); i++)
		{
			SourceSnapshot sentPacket = (SourceSnapshot) sSegments.elementAt(i);

			QuicPacket packet = sentPacket.getSource();
			if (packet instanceof ShortPacket) 
			{
				Vector frames2 = packet.getItems();
				for (int j = 0; j < frames2.size(); j++)
				{
					QuicFrame frame = (QuicFrame) frames2.elementAt(j);
					if (frame instanceof StreamFrame) 
					{
						StreamFrame sChunk = (StreamFrame) frame;
						
						QuicStream qsFile = streams.getHandle(sChunk.streamId);
						if (qsFile != null) {
							// Acked STREAM frames go to their stream; frames for a removed stream
							// are only logged.
							qsFile.onFrameAcked(sChunk);
						}
						else {
							logVerbose("Discard Ack Frames: " + sChunk.toString());
						}
					} 
					else if (frame instanceof AckFrame) 
					{
						// The delivery of an ACK frame is passed back to frameTracker with the
						// packet's getSize value.
						frameTracker.onAckFrameAcked(packet.getSize(), (AckFrame) frame);
					} 
				}
			}
		}
	}
	
	/**
	 * Keep the lost packets, and resend
	 * @param sSegments
	 */
	public void onPacketsLost(Vector sSegments)
	{
		// Lost Initial and Handshake packets are resent whole, while lost short packets are split
		// into their frames.
		flowControl.onPacketsLost(sSegments);
		
		for (int i = 0; i < sSegments.size(); i++)
		{
			SourceSnapshot sentPacket = (SourceSnapshot) sSegments.elementAt(i);
			
			QuicPacket packet = sentPacket.getSource();
			
			long oldPNum = packet.getNumericValue();
			if (packet instanceof InitialPacket)
			{
				// The same packet object is queued again with the next number: old number 4 with
				// initialPacketNumber 9 is resent as 9.
				packet.setNumericValue(lossDetector.initialPacketNumber++);
				pendingPackets.add(packet);
				
				logVerbose("Retransmit packet: OldPkNum(" + oldPNum + "), NewPkNum(" + packet.getNumericValue() + ")");
			} 
			else if (packet instanceof HandshakePacket)
			{
				packet.setNumericValue(lossDetector.handshakePacketNumber++);
				pendingPackets.add(packet);
				
				logVerbose("Retransmit packet: OldPkNum(" + oldPNum + "), NewPkNum(" + packet.getNumericValue() + ")");
			}
			else if (packet instanceof ShortPacket) 
			{
				Vector frames2 = packet.getItems();
				for (int j = 0; j < frames2.size(); j++)
				{
					QuicFrame frame = (QuicFrame) frames2.elementAt(j);
					if (frame instanceof StreamFrame) 
					{
						StreamFrame sChunk = (StreamFrame) frame;
						
						QuicStream qsFile = streams.getHandle(sChunk.streamId);
						if (qsFile == null) {
							logVerbose("Discard Lost Frames: " + sChunk.toString());
							continue;
						}
						qsFile.onFrameLost(sChunk);
						
						// Lost stream data goes back to its stream, and tracking makes the sender
						// send it again.
						trackStream(qsFile);
					}
					else 
					{
						// All other frames, ACK and PADDING included, are queued again as they
						// are.
						pendingFrames.add(frame);
					}
				}
			} 
			else {
				// Packet types other than the three above are only reported.
				closeOnError(-1, "Unhandled loss packet for: " + packet.getTypeName());
			}
		}
	}
	
	/**
	 * Requests the sender thread to send a probe at the given level.
	 */
	public void requestProbe(int probeLevel, boolean isOnTick)
	{
		synchronized (syncObject)
		{
			
			// An app-level probe is refused unless it comes from the timer path.
			if (isOnTick == false && probeLevel == 2)
			{
				closeOnError(-1, "Error: Required to sending APP ack eliciting packet when it's not PTO timeout");
				return;
			}
			
			// Level n maps to sendPhase n + 1, which the sender loop serves once in its next
			// round.
			switch (probeLevel)
			{
				case 0:
					sendPhase = 1;
					break;
				case 1:
					sendPhase = 2;
					break;
				case 2:
					sendPhase = 3;
					break;
			}
		}
	}
		
	public void onTick()
	{
	}
		
	/**
	 * Discards the keys and the pending packets of the given level.
	 * @param dropLevel 0: Initial, 1: Handshake
	 */
	public void discardKeys(int dropLevel)
	{
		// Sent packets of the level leave loss tracking, and the congestion controller gives back
		// their bytes.
		Vector dPackets = lossDetector.discardLevel(dropLevel);
		
		flowControl.onPacketsDiscarded(dPackets);
		
		for (int i = pendingPackets.size() - 1; i >= 0; i--)
		{
			QuicPacket packet = (QuicPacket) pendingPackets.elementAt(i);
			// Queued packets whose getSize equals the level are removed too.
			if (packet.getSize() == dropLevel)
			{
				pendingPackets.removeElementAt(i);
			}
		}
		
		if (dropLevel == 0)
		{
			initialKeyDiscarded = true;
			
			logVerbose("Discard Initial Key");
		}
		else if (dropLevel == 1)
		{
			handshakeKeyDiscarded = true;
			
			logVerbose("Discard Handshake Key");
		}
	}
	
	public boolean shouldDropPackets()
	{
		return false;
	}
	
	public void sendFlowCredit(boolean isStream, long streamId)
	{
		if (isStream == false) 
		{
			// MAX_DATA at the connection level; for a stream, the caller must pass an ID whose
			// handle exists.
			queueFrame(new MaxDataFrame(connectionFlow.getReceiveWindowUpdate()));
		} 
		else 
		{
			QuicStream handle = streams.getHandle(streamId);
			queueFrame(new MaxStreamDataFrame(streamId, handle.getFlowController().getReceiveWindowUpdate()));
		}
	}
	
	
	public void applyPeerParams()
	{
		// Reads the peer's parameters from the TLS session; they must be present when Handshake
		// CRYPTO data has been processed.
		peerParams = tlsSession.getPeerParameters();
		
		logVerbose("Transport Parameter (Peer): " + peerParams.toString());
		
		// The peer's initialMaxData becomes the connection send window.
		connectionFlow.updateSendWindow(peerParams.initialMaxData);
		
		// The effective idle timeout is the minimum of the two values; it is disabled
		// when both values are 0.
		
		if (peerParams.maxIdleTimeout == 0 && localParams.maxIdleTimeout == 0)
		{
			// Both values 0 give 0, which means no idle timeout; see idleTimeout for one-sided 0.
			idleTimeout = 0L;
		} 
		else
		{
			// Example: peer 30000 and local 60000 give 30000.
			idleTimeout = (peerParams.maxIdleTimeout < localParams.maxIdleTimeout ? (long) peerParams.maxIdleTimeout : localParams.maxIdleTimeout); 
		}
		
		//
		// Streams
		//
		
		streams.setLocalMaxStreamsBidi(localParams.initialMaxStreamsBidi);
		// Local and peer stream limits are set together, from the two parameter sets.
		streams.setLocalMaxStreamsUni(localParams.initialMaxStreamsUni);		
		streams.setPeerMaxStreamsBidi(peerParams.initialMaxStreamsBidi);
		streams.setPeerMaxStreamsUni(peerParams.initialMaxStreamsUni);
	}
	
	public void onHandshakeConfirmed()
	{
		// App keys are ready, so queued short packets are replayed; a client marks completion only
		// when HANDSHAKE_DONE arrives.
		onKeysAvailable(2);
		
		if (isClient() == false) 
		{
			markHandshakeComplete();
		}
	}
	
	public void markHandshakeComplete()
	{
		// Clears both CRYPTO buffers and discards the Handshake keys along with queued Handshake
		// packets.
		handshakeComplete = true;

		// Drop Initial And Handshake Data
		
		initialCryptoBuffer.clear();
		handshakeCryptoBuffer.clear();
		
		// Drop the Handshake keys
		
		discardKeys(1);
	}
	
	public void queueFrame(QuicFrame frame)
	{
		// Frames wait here until buildNextShortPacket takes them, newest first.
		pendingFrames.add(frame);
	}
	
	/**
	 * Wakes the sender and the waiting caller, so that what a received packet queued is handled at once.
	 */
	public void dispatchEvents()
	{
		MapUtil.wakeAll(syncObject);
	}
	
	public void onKeysAvailable(int level)
	{
		// Level 0 needs no replay; levels 1 and 2 feed queued datagrams back through
		// notifyReceived.
		if (level == 0) 
		{
			
		} 
		else if (level == 1) 
		{
			logDebug("Handshake key is available");
			
			if (pendingHandshakePackets.size() > 0)
			{
				logDebug("Pending Handshake packets count: " + pendingHandshakePackets.size() + ", try to decrypt them");
				
				for (int i = 0; i < pendingHandshakePackets.size(); i++)
				{
					try
					{
						// Each replay uses the connection's current address and then wakes waiting
						// threads; a failure is reported and the next packet is tried.
						notifyReceived((byte[]) pendingHandshakePackets.elementAt(i), getRemoteHost(), getRemotePort());
						dispatchEvents();
					} catch (Exception e) 
					{
						closeOnError(ProtocolException.getCode(e), "Failed to parse the queued handshake packet: " + ProtocolException.describe(e));
					}
				}
				
				// The queue is cleared only after all replays have run.
				pendingHandshakePackets.clear();
			}
		} 
		else if (level == 2)
		{
			logDebug("App key is available");
			
			if (pendingAppPackets.size() > 0)
			{
				logDebug("Pending App packets count: " + pendingAppPackets.size() + ", try to decrypt them");
				
				for (int i = 0; i < pendingAppPackets.size(); i++)
				{
					try
					{
						notifyReceived((byte[]) pendingAppPackets.elementAt(i), getRemoteHost(), getRemotePort());
						dispatchEvents();
					} catch (Exception e) 
					{
						closeOnError(ProtocolException.getCode(e), "Failed to parse the queued App packet: " + ProtocolException.describe(e));
					}
				}
	
				pendingAppPackets.clear();
			}
		}
	}
	
	//
	// ==================== Stream Manipulation ====================
	//
	
	//
	// Adds the stream to the send queue, once
	//
	
	private void trackStream(QuicStream qsHandle)
	{
		// pendingStreams guards against adding a stream to activeStreams twice.
		if (MapUtil.get(pendingStreams, Long.valueOf(qsHandle.getId())) == null)
		{
			MapUtil.put(pendingStreams, Long.valueOf(qsHandle.getId()), Long.valueOf(qsHandle.getId()));
			
			activeStreams.add(qsHandle);
		}
	}
	
	//
	// ==================== Events ====================
	//

	private void resetState2()
	{
		// The TLS session object is kept and only reset, so server name and ALPN survive; every
		// other helper is recreated.
		if (tlsSession == null) {
			tlsSession = new PacketContext(this);
		} else {
			tlsSession.reset();
		}
		
		peerParams = null;
		
		ackState = new ConnectionIdManager();
		
		streams = new StreamManager(this);
		
		lossDetector = new LossDetector(this);
		
		frameTracker = new ReceiveManager(this);
		
		rttEstimator = new RttEstimator();
		
		flowControl = new CongestionController(this);
		
		// The connection window starts with the initial stream and connection windows, 512 KiB and
		// 15 MiB unless changed.
		connectionFlow = new WindowFlowControl(this, initialStreamWindow, initialConnectionWindow);
		
		sendPhase = 0;
		
		handshakeComplete = false;
		peerAckedHandshake = false;
		
		pendingStreams = new Hashtable<>();
		
		activeStreams = new Vector<>();
		pendingFrames = new Vector<>();
		pendingPackets = new Vector<>();
		
		initialKeyDiscarded = false;
		handshakeKeyDiscarded = false;
		
		// -1 keeps the idle checks off until applyPeerParams sets the real timeout.
		idleTimeout = -1L;
		lastAckElicitingTime = -1L;
		lastReceiveTime = -1L;
		
		token = SettingsBase.EMPTY_BYTES;
		
		// Crypto buffers and key-wait queues are cleared, not replaced, since their objects are
		// final-like fields built once.
		initialCryptoBuffer.clear();
		handshakeCryptoBuffer.clear();
		
		pendingHandshakePackets.clear();
		pendingAppPackets.clear();
	}
	

	/**
	 * This event occurs when the connection has been established.
	 */
	public void onConnectionEvent(int errorCode, String errorMessage)
	{
		
	}
	
	/**
	 * Called from the finally block of closeConnection once state2 is 7, with the close frame's
	 * code and reason.
	 */
	public void onConnectionClosed(int errorCode, String errorMessage)
	{
		
	}
	
	/**
	 * Overrides this method to catch error events (if you need it).
	 */
	@Override
	public void onError(int errorCode, String errorMessage)
	{
		
	}
	
	
	/**
	 * Respond to a log event by outputting the message.
	 */
	public void onLogMessage(int logLevel, String message, String prefix)
	{

	}
	
	
	// ---------------- Data receive ----------------
	
	
	public void onStreamReset(long bStreamId)
	{
		
	}
	
	/**
	 * This event occurs when the first frame of a stream has been received.
	 * @param bStreamId Stream id
	 */
	public void onStreamOpened(long bStreamId)
	{
		
	}
	
	/**
	 * This event occurs when new QUIC data has been received on a stream.
	 * @param bStreamId Stream id of incoming data
	 * @param arData Contains the incoming data
	 * @param nStart THe first byte of valid data
	 * @param nLen Length of valid data
	 */
	public void onStreamData(long bStreamId, byte[] arData, int nStart, int nLen)
	{
		
	}
	
	/**
	 * Called when a FIN ends a stream in processPacket, and when a reset stream is released in
	 * buildNextShortPacket.
	 */
	public void onStreamClosed(long bStreamId)
	{
		
	}

	
	
	public void onHandshakeMessage(String msg)
	{
		
	}
	
	public void onCertificateCheck(byte[] derData, String hostNameProvided, String authority, String uniqueId, boolean[] addToCache)
	{
		
	}
	
	public void onSessionData(String cipherSuite, byte[] newSessionId, String appData, String pin, String hex, boolean[] save)
	{
		
	}
	
	public void onSessionValue(String name, String value)
	{
		
	}
	
	public void onSessionInfo(String certInfo, String pin, String hex, int[] info, String[] str1, String[] str2, String[] str3)
	{
		
	}
	
}
