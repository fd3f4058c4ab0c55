/*
 * Implements an AMQP 1.0 client on top of the DataSink transport: it runs the header, SASL and
 * OPEN handshake, then manages sessions, links and message deliveries. Public calls such as
 * beginSession, createSenderLink, sendMessage and fetchMessage check their arguments, store them
 * in the pending* fields and call performAction. performAction sends frames under syncObject and
 * then loops on processEvents or doEvents until the expected state change is seen. Incoming bytes
 * go to onDataIn, which cuts frames or protocol headers from inputBuffer; handleFrame dispatches
 * them by connection state to handleSessionFrame and handleLinkFrame. Outgoing frames pass through
 * sendFrame, which keeps any unsent tail in outputBuffer for flushLeftover. Listener callbacks run
 * directly on the owner thread; from any other thread they are queued in pendingActions and waited
 * for.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Connection state codes as this class sets them: -1 after resetState, 0 while the transport
 * opens, 14 once the SASL header is sent and 15 once the peer's arrives, 17 after SASL_INIT, 2
 * once the AMQP header is sent and 3 once the peer's arrives, 7 after OPEN is sent, 9 once the
 * peer's OPEN is handled, 11 after a local CLOSE and 13 once the close exchange ends. handleFrame
 * treats a frame that arrives in any state it has no case for as a protocol error.
 */
public class AmqpConnection extends DataSink
{

    /**
     * Eight-byte header written first when authScheme is nonzero; onDataIn compares the peer's
     * first eight bytes against it, and a match moves state 14 to 15.
     */
    private static final byte[] saslHeader = { 65, 77, 81, 80, 3, 1, 0, 0 };
    /**
     * Header sent straight away when authScheme is 0, or after a successful SASL_OUTCOME;
     * receiving it in state 2 moves the connection to state 3, which ends the header phase of
     * connect.
     */
    private static final byte[] amqpHeader = { 65, 77, 81, 80, 0, 1, 0, 0 };

    /**
     * The three credential fields are read only by buildSaslInitFrame, and only in its PLAIN
     * branch (authScheme 2).
     */
    private String userName = "";
    private String password = "";
    private String authorizationIdentity = "";
    /**
     * Wall-clock time in milliseconds after which doEvents declares the peer idle; handleFrame
     * moves it forward on every received frame when an idle timeout is set.
     */
    private long receiveDeadline = 0;
    /**
     * Wall-clock time after which doEvents sends an empty frame as a heartbeat; sendFrame moves it
     * forward after each frame it writes.
     */
    private long sendDeadline = 0;
    private String containerId = "";
    /**
     * The constructor calls initDefaults, which overwrites these starting values; maxFrameSize,
     * for example, becomes 0x7fffffff before any connect.
     */
    private long maxFrameSize = 0xFFFFFFFFL;
    /**
     * Stays -1 until the peer's OPEN arrives, then holds the smaller of the peer's value and
     * maxFrameSize; nextTransferFrame applies it only when it is positive.
     */
    private long remoteMaxFrameSize = -1;
    private long maxLinkCountPerSession = 0xFFFFFFFFL;
    private int maxSessionCount = 0xFFFF;
    /**
     * Stays -1 until OPEN, then holds the smaller of the peer's value and maxSessionCount;
     * beginSession compares the session list size against it.
     */
    private int remoteMaxSessionCount = -1;
    /**
     * 0 skips SASL entirely; 1 selects ANONYMOUS, 2 PLAIN and 3 EXTERNAL in buildSaslInitFrame.
     * checkMechanism treats every value other than 1 and 3 as PLAIN.
     */
    private int authScheme = 2;
    /**
     * Taken from the peer's OPEN; when positive, heartbeats are sent every half interval. -1 until
     * OPEN, and -1 or 0 disables heartbeats.
     */
    private long heartbeatInterval = -1;
    private int state = -1;
    /**
     * Start point of the nextChannelId search; it is left on the channel last handed out, so the
     * next search starts by checking that channel again.
     */
    private int nextChannel = 0;
    /**
     * Seconds fetchMessage waits for a message before draining; 0 means wait with no deadline.
     */
    private int fetchTimeout = 60;
    /**
     * Becomes the receive mode of each new receiver link; value 1 also makes the link start with
     * zero credit, so messages arrive only through fetchMessage.
     */
    private int defaultSettleMode = 0;
    /**
     * Search start for nextLinkHandle, handled the same way as nextChannel.
     */
    private long nextLinkHandle = 0;
    /**
     * True while onDataIn has to look for an eight-byte protocol header in place of frames. Set
     * before each header is sent, cleared once the reply header is consumed.
     */
    private boolean expectingHeader = false;
    private boolean simplifiedJsonFormat = true;
    /**
     * When true, every sendMessage stamps a freshly generated id on the template before copying
     * it.
     */
    private boolean generateMessageId = false;
    private boolean decodeBinaryMessage = false;
    private String binaryMessageEncoding = "utf8";
    /**
     * Copied into each new link; buildAttachFrame puts a nonzero value on the source when a source
     * address is set, otherwise on the target.
     */
    private int terminusDurability = 0;
    /**
     * Guard in sendFrame so only one frame is written at a time; other callers wait on syncObject
     * until it clears.
     */
    private boolean sending = false;
    /**
     * Text parsed into the template's property pairs by sendMessage before every send.
     */
    private String messageApplicationProperties = "";
    /**
     * Added to the source of receiver links only, in buildAttachFrame.
     */
    private String messageFilter = "";
    /**
     * Product string from the peer's OPEN properties; performAction changes its waits for one
     * specific product.
     */
    private String remoteProduct = "";
    /**
     * Set by any link-level FLOW in handleLinkFrame; receiver link creation clears it and may wait
     * for it.
     */
    private boolean flowReceived = false;

    /**
     * Arguments handed from the public methods to performAction, which takes only an action code;
     * each call overwrites them.
     */
    private String pendingSessionName = "";
    private String pendingLinkName = "";
    private String pendingLinkAddress = "";
    /**
     * Templates copied into every new session and link; the transfer handler also reads them for
     * the window and credit refill values.
     */
    private AmqpSession defaultSessionSettings = new AmqpSession();
    private AmqpLink defaultLinkSettings = new AmqpLink();
    /**
     * Shared disposition outcome. handleLinkFrame fills it around each listener notification and
     * resets it afterwards, and the config properties read or change it during a callback.
     */
    private DeliveryOutcomeMessage outcome = new DeliveryOutcomeMessage();
    /**
     * inputBuffer keeps received bytes that do not yet form a whole frame; outputBuffer keeps the
     * unsent tail of frames a blocked socket only partly accepted.
     */
    private ByteQueue inputBuffer = new ByteQueue();
    private ByteQueue outputBuffer = new ByteQueue();

    /**
     * sentDeliveries holds sent messages until they are settled; receivedDeliveries holds incoming
     * messages until they are complete and handed over or settled.
     */
    private Vector sentDeliveries = new Vector();
    private Vector receivedDeliveries = new Vector();
    /**
     * Connection-wide lists. Since findLinkByName scans the whole list, link names must be unique
     * across all sessions.
     */
    private Vector links = new Vector();
    private Vector sessions = new Vector();

    /**
     * currentDelivery is the received message most recently handed to the listener;
     * deliveryTemplate is the message the caller composes, copied for each send.
     */
    private TypedValue currentDelivery = null;
    private TypedValue deliveryTemplate = null;

    /**
     * Null unless the options sink implements the listener interface; every notification checks it
     * before calling.
     */
    private AmqpConnectionListener listener;
    /**
     * Queue for listener events raised off the owner thread; dispatchEvents blocks until it
     * drains.
     */
    private QueuedCommand pendingActions = null;

    public AmqpConnection(Object optionsSink, Object owner)
    {
        super(optionsSink, owner);
        if (optionsSink instanceof AmqpConnectionListener)
            listener = (AmqpConnectionListener)optionsSink;

        // initDefaults runs before pendingActions exists; it touches only fields that the
        // initializers above have already created.
        initDefaults();

        pendingActions = new QueuedCommand(this);

        setDefaultOptions(15);
    }

    @Override
    public boolean isConnected()
    {
        // False during the whole handshake, because state 9 is set only once the peer's OPEN is
        // handled; this is why performAction lets action 0 through while not connected.
        return state == 9 && super.isConnected();
    }

    @Override
    public void setConnected(boolean value)
    {
        // Disconnecting happens only from a fully open connection; a connection still in its
        // handshake is not closed by passing false.
        if (value)
            connect(getRemoteHost(), getRemotePort());
        else
            if (isConnected())
                disconnect();
    }
    public String getContainerId()
    {
        return containerId;
    }
    public void setContainerId(String value)
    {
        containerId = value;
    }
    public TypedValue getCurrentDelivery()
    {
        return currentDelivery;
    }
    public TypedValue getDeliveryTemplate()
    {
        return deliveryTemplate;
    }
    public void setDeliveryTemplate(TypedValue template)
    {
        deliveryTemplate = template;
    }
    /**
     * Returns the live vector, so changes made by the caller change the connection's own
     * bookkeeping.
     */
    public Vector getReceivedDeliveries()
    {
        return receivedDeliveries;
    }
    /**
     * Live list, also used for index lookups in listener notifications.
     */
    public Vector getLinks()
    {
        return links;
    }
    public long getMaxFrameSize()
    {
        return maxFrameSize;
    }
    /**
     * Advertised in the next OPEN and used as the upper limit for the peer's value; unlike the
     * MaxFrameSize config path, this setter does not mask the value.
     */
    public void setMaxFrameSize(long value)
    {
        maxFrameSize = value;
    }
    public long getMaxLinkCountPerSession()
    {
        return maxLinkCountPerSession;
    }
    public void setMaxLinkCountPerSession(long value)
    {
        maxLinkCountPerSession = value;
    }
    public int getMaxSessionCount()
    {
        return maxSessionCount;
    }
    /**
     * Advertised in OPEN and used as the upper limit for the peer's session count.
     */
    public void setMaxSessionCount(int value)
    {
        maxSessionCount = value;
    }
    public int getAuthScheme()
    {
        return authScheme;
    }
    /**
     * Read when connect sends its first header and when SASL frames are built, so it takes effect
     * on the next connect.
     */
    public void setAuthScheme(int value)
    {
        authScheme = value;
    }
    public String getPassword()
    {
        return password;
    }
    public void setPassword(String value)
    {
        password = value;
    }
    public String getUserName()
    {
        return userName;
    }
    public void setUserName(String value)
    {
        userName = value;
    }
    public Vector getSessions()
    {
        return sessions;
    }
    public Vector getSentDeliveries()
    {
        return sentDeliveries;
    }
    public int getFetchTimeout()
    {
        return fetchTimeout;
    }

    /**
     * In seconds; 0 removes the fetch deadline.
     */
    public void setFetchTimeout(int value)
    {
        fetchTimeout = value;
    }

    public int getDefaultSettleMode()
    {
        return defaultSettleMode;
    }

    /**
     * Applies only to receiver links created afterwards.
     */
    public void setDefaultSettleMode(int value)
    {
        defaultSettleMode = value;
    }

    public void setSimplifiedJsonFormat(boolean value)
    {
        simplifiedJsonFormat = value;
    }

    public boolean isSimplifiedJsonFormat()
    {
        return simplifiedJsonFormat;
    }

    public boolean isDecodeBinaryMessage()
    {
        return decodeBinaryMessage;
    }

    public void setDecodeBinaryMessage(boolean value)
    {
        decodeBinaryMessage = value;
    }

    public String getBinaryMessageEncoding()
    {
        return binaryMessageEncoding;
    }

    public void setBinaryMessageEncoding(String value)
    {
        binaryMessageEncoding = value;
    }

    @Override
    protected String processConfig(PropertyReader reader)
    {
        if (reader.isProperty("ProtocolVersion"))
        {
            if (reader.isQuery())
                return "1.0";
        }else if (reader.isProperty("LogLevel"))
        {
            if (reader.isQuery())
                return getLogLevel() + "";
            else
                setLogLevel(reader.getInt());
        }else if (reader.isProperty("MaxMessageSize"))
        {
            if (reader.isQuery())
                return defaultLinkSettings.getMaxMessageSize() + "";
            else
                defaultLinkSettings.setMaxMessageSize(reader.getLong());
        }else if (reader.isProperty("MaxFrameSize"))
        {
            if (reader.isQuery())
                return getMaxFrameSize() + "";
            else
                setMaxFrameSize((long)(int)(reader.getLong() & 2147483647L));
        }else if (reader.isProperty("MaxSessionCount"))
        {
            if (reader.isQuery())
                return getMaxSessionCount() + "";
            else
                setMaxSessionCount(reader.getInt());
        }else if (reader.isProperty("MaxLinkCountPerSession"))
        {
            if (reader.isQuery())
                return getMaxLinkCountPerSession() + "";
            else
                setMaxLinkCountPerSession((long)(int)(reader.getLong() & 2147483647L));
        }else if (reader.isProperty("DefaultSenderSettleMode"))
        {
            if (reader.isQuery())
                return defaultLinkSettings.getSenderSettleMode() + "";
            else
                defaultLinkSettings.setSenderSettleMode(reader.getInt());
        }else if (reader.isProperty("DefaultReceiverSettleMode"))
        {
            if (reader.isQuery())
                return defaultLinkSettings.getReceiverSettleMode() + "";
            else
                defaultLinkSettings.setReceiverSettleMode(reader.getInt());
        }else if (reader.isProperty("SenderSettleMode") && reader.isQuery())
        {
            AmqpLink link = findLinkByName(reader.getArgument());
            if (link == null)
                throw new ProtocolException(202, "No link named '" + reader.getArgument() + "' exists.");
            else
                return link.getSenderSettleMode() + "";
        }else if (reader.isProperty("DefaultCredit"))
        {
            if (reader.isQuery())
                return defaultLinkSettings.getCredit() + "";
            else
                defaultLinkSettings.setCredit((long)reader.getInt());
        }else if (reader.isProperty("DefaultIncomingWindow"))
        {
            if (reader.isQuery())
                return defaultSessionSettings.getIncomingWindow() + "";
            else
                defaultSessionSettings.setIncomingWindow((long)reader.getInt());
        }else if (reader.isProperty("DefaultOutgoingWindow"))
        {
            if (reader.isQuery())
                return defaultSessionSettings.getOutgoingWindow() + "";
            else
                defaultSessionSettings.setOutgoingWindow((long)reader.getInt());
        }else if (reader.isProperty("RejectErrorCondition"))
        {
            // Values set here before a received message's notification are cleared, because
            // handleLinkFrame calls outcome.reset() before it raises the notification.
            if (reader.isQuery())
                return outcome.getRejectCondition();
            else
                outcome.setRejectCondition(reader.getString());
        }else if (reader.isProperty("RejectErrorDescription"))
        {
            if (reader.isQuery())
                return outcome.getRejectDescription();
            else
                outcome.setRejectDescription(reader.getString());
        }else if (reader.isProperty("ModifiedDeliveryFailed"))
        {
            if (reader.isQuery())
                return outcome.isDeliveryFailed() + "";
            else
                outcome.setDeliveryFailed(reader.getBoolean());
        }else if (reader.isProperty("ModifiedUndeliverableHere"))
        {
            if (reader.isQuery())
                return outcome.isUndeliverableHere() + "";
            else
                outcome.setUndeliverableHere(reader.getBoolean());
        }else if (reader.isProperty("ModifiedMessageAnnotations"))
        {
            if (reader.isQuery())
                return outcome.getMessageAnnotations(simplifiedJsonFormat);
            else
                outcome.setMessageAnnotations(reader.getString());
        }else if (reader.isProperty("DefaultCreditThreshold"))
        {
            if (reader.isQuery())
                return defaultLinkSettings.getCreditThreshold() + "";
            else
                defaultLinkSettings.setCreditThreshold((long)reader.getInt());
        }else if (reader.isProperty("SimplifiedJSONFormat"))
        {
            if (reader.isQuery())
                return isSimplifiedJsonFormat() + "";
            else
                setSimplifiedJsonFormat(reader.getBoolean());
        }else if (reader.isProperty("GenerateMessageId"))
        {
            if (reader.isQuery())
                return generateMessageId + "";
            else
                generateMessageId = reader.getBoolean();
        }else if (reader.isProperty("AuthorizationIdentity"))
        {
            if (reader.isQuery())
                return authorizationIdentity;
            else
                authorizationIdentity = reader.getString();
        }else if (reader.isProperty("DecodeBinaryMessage"))
        {
            if (reader.isQuery())
                return isDecodeBinaryMessage() + "";
            else
                setDecodeBinaryMessage(reader.getBoolean());
        }else if (reader.isProperty("BinaryMessageEncoding"))
        {
            if (reader.isQuery())
                return getBinaryMessageEncoding();
            else
                setBinaryMessageEncoding(reader.getString());
        }else if (reader.isProperty("TerminusDurability"))
        {
            if (reader.isQuery())
                return terminusDurability + "";
            else
                terminusDurability = reader.getInt();
        }else if (reader.isProperty("MessageApplicationProperties"))
        {
            if (reader.isQuery())
                return messageApplicationProperties;
            else
                messageApplicationProperties = reader.getString();
        }else if (reader.isProperty("ReceivedMessageApplicationProperties") && reader.isQuery())
        {
            // The pairs alternate name and value. For example ["a","1","b","2"] becomes
            // "a=1\r\nb=2\r\n", and the final substring strips the trailing CRLF.
            String props[] = currentDelivery == null ? (new String[0]) : currentDelivery.getPairs();
            if (props.length == 0)
            {
                return "";
            } else
            {
                String buffer = "";
                for (int j = 0; j < props.length; j += 2)
                    buffer = buffer + props[j] + "=" + props[j + 1] + "\r\n";

                return ByteUtil.substring(buffer, 0, buffer.length() - 2);
            }
        }else if (reader.isProperty("MessageFilter"))
        {
            if (reader.isQuery())
                return messageFilter;
            else
                messageFilter = reader.getString();
        }else
        {
            return super.processConfig(reader);
        }
        // Result of every set, and of a set on the read-only ProtocolVersion.
        return "";
    }

    @Override
    public void reset()
    {
        // Resets configuration as well as protocol state, without sending any frames to the peer.
        initDefaults();
    }

    @Override
    protected void initDefaults()
    {
        // Fields not listed here, such as messageFilter, terminusDurability and the
        // binary-decoding options, keep their values across a reset.
        super.initDefaults();
        sentDeliveries.clear();
        receivedDeliveries.clear();
        userName = "";
        password = "";
        authorizationIdentity = "";
        currentDelivery = null;
        // A fresh template is created and bound back to this connection, so a template the caller
        // still holds is no longer the one used for sends.
        deliveryTemplate = new TypedValue();
        containerId = "";
        maxFrameSize = 0x7fffffffL;
        remoteMaxFrameSize = -1;
        maxLinkCountPerSession = 0x7fffffffL;
        maxSessionCount = 0xffff;
        remoteMaxSessionCount = -1;
        authScheme = 2;
        heartbeatInterval = -1;
        nextChannel = 0;
        nextLinkHandle = 0;
        expectingHeader = false;
        fetchTimeout = 60;
        defaultSettleMode = 0;
        outcome.reset();
        simplifiedJsonFormat = true;
        generateMessageId = false;
        remoteProduct = "";
        flowReceived = false;
        deliveryTemplate.setConnection(this);
        // Default plain port; onSslChanged switches between it and 5671 when SSL is toggled.
        setRemotePort(5672);
        setDefaultOptions(15);
        // Drops sessions, links and buffers locally; nothing is sent to the peer.
        resetState();
    }

    private void resetState()
    {
        // Called on reset and from fireDisconnected, so a later connect starts with no stale
        // bytes, sessions or links.
        inputBuffer.clear();
        outputBuffer.clear();
        defaultLinkSettings.reset();
        defaultSessionSettings.reset();
        links.clear();
        sessions.clear();
        // Both deadlines are set to now, so timing starts fresh on the next connection.
        receiveDeadline = System.currentTimeMillis();
        sendDeadline = System.currentTimeMillis();
        state = -1;
    }

    @Override
    public void dispose()
        throws ProtocolException
    {
        // A failure while closing is swallowed so that releaseResources still runs under the lock.
        synchronized (syncObject)
        {
            try
            {
                setConnected(false);
            }
            catch (ProtocolException protocolError) { }
            releaseResources();
        }
    }

    @Override
    public void connect()
    {
        // Reuses the stored host and port, which connect(host, port) also records for later
        // reconnects.
        connect(getRemoteHost(), getRemotePort());
    }

    @Override
    public void connect(String host, int port)
    {
        setRemoteHost(host);
        setRemotePort(port);
        performAction(0);
    }

    @Override
    public void disconnect()
        throws ProtocolException
    {
        // Runs the CLOSE exchange; performAction throws 1117 when not connected.
        performAction(6);
    }
    public void beginSession(String sessionName)
    {
        // The duplicate-name and session-limit checks happen inside performAction, under the lock.
        pendingSessionName = sessionName;
        performAction(1);
    }

    public void endSession(String sessionName)
    {
        // Only the session's existence is checked here; the END exchange runs in performAction.
        if (findSessionByName(sessionName) == null)
            throw new ProtocolException(202, "No session named '" + sessionName + "' exists.");
        pendingSessionName = sessionName;
        performAction(5);
    }

    public void createReceiverLink(String sessionName, String linkName, String address)
    {
        AmqpSession session = findSessionByName(sessionName);
        if (session == null)
            throw new ProtocolException(202, "No session named '" + sessionName + "' exists.");
        // Checks whether the name is taken on any session, not only on this one.
        if (findLinkByName(linkName) != null)
            throw new ProtocolException(202, "A link named '" + linkName + "' already exists.");
        // Compares the link count against the handle maximum the peer accepted in BEGIN.
        if (session.getLinkCount() > session.getHandleMax())
            throw new ProtocolException(603, "The maximum number of links for this session has been reached.");
        pendingSessionName = sessionName;
        pendingLinkName = linkName;
        pendingLinkAddress = address;
        performAction(2);
    }

    public void createSenderLink(String sessionName, String linkName, String address)
    {
        AmqpSession session = findSessionByName(sessionName);
        if (session == null)
            throw new ProtocolException(202, "No session named '" + sessionName + "' exists.");
        if (findLinkByName(linkName) != null)
            throw new ProtocolException(202, "A link named '" + linkName + "' already exists.");
        if (session.getLinkCount() > session.getHandleMax())
            throw new ProtocolException(603, "The maximum number of links for this session has been reached.");
        pendingSessionName = sessionName;
        pendingLinkName = linkName;
        pendingLinkAddress = address;
        performAction(3);
    }
    public void closeLink(String linkName)
    {
        if (findLinkByName(linkName) == null)
            throw new ProtocolException(202, "No link named '" + linkName + "' exists.");
        pendingLinkName = linkName;
        performAction(4);
    }

    public void sendMessage(String linkName)
    {
        AmqpLink link = findLinkByName(linkName);
        if (link == null)
            throw new ProtocolException(202, "No link named '" + linkName + "' exists.");
        // Role 0 marks a sender and state 3 an attached link, as set by performAction and
        // handleLinkFrame.
        if (link.getRole() != 0)
            throw new ProtocolException(202, "The specified link is a receiver link and cannot send messages.");
        if (link.getState() != 3)
            throw new ProtocolException(202, "The specified link is not attached.");

        // Code 135 is the code flushLeftover uses for "Operation would block"; the link supplies
        // its own reason text.
        if (!link.canSend())
            throw new ProtocolException(135, link.getBlockedReason());

        // Properties are parsed into the template on each send, so a change to
        // MessageApplicationProperties applies to the next message.
        deliveryTemplate.setPairsFromText(messageApplicationProperties);
        pendingLinkName = linkName;
        performAction(7);
    }
    public void fetchMessage(String linkName)
    {
        AmqpLink link = findLinkByName(linkName);
        if (link == null)
            throw new ProtocolException(202, "No link named '" + linkName + "' exists.");
        // Role 1 marks a receiver link.
        if (link.getRole() != 1)
            throw new ProtocolException(202, "The specified link is a sender link and cannot receive messages.");
        if (link.getState() != 3)
            throw new ProtocolException(202, "The specified link is not attached.");
        // Receive mode comes from defaultSettleMode when the link is created.
        if (link.getReceiveMode() != 1)
            throw new ProtocolException(202, "The specified receiver link is operating in rmAutomatic (0) mode; this method is only valid rmSyncGet (1) mode.");
        pendingLinkName = linkName;
        performAction(8);
    }

    public void resetMessage()
    {
        // reset() clears the template's connection, so it is bound again here.
        deliveryTemplate.reset();
        deliveryTemplate.setConnection(this);
    }

    @Override
    public void onSslChanged()
    {
        // Only the two default ports are swapped, so a custom port stays as it is.
        if (isSslEnabled() && getRemotePort() == 5672)
            setRemotePort(5671);
        if (!isSslEnabled() && getRemotePort() == 5671)
            setRemotePort(5672);
    }

    @Override
    public void onDataIn(byte data[], boolean isTextData)
    {
        // Bytes are queued first; anything that does not yet form a frame or header stays in
        // inputBuffer until the next call.
        inputBuffer.append(data);
        while (true)
        {
            AmqpFrame frame;
            try
            {
                // A parse that yields no frame falls through to the header check below.
                frame = AmqpFrame.parse(inputBuffer);
            }
            catch (Exception e)
            {
                // Parse failures become a ProtocolException, using the exception's own text when
                // describe returns nothing.
                String errorMessage = ProtocolException.describe(e);
                if (ByteUtil.isEmpty(errorMessage))
                    errorMessage = e.toString();
                throw new ProtocolException("Malformed AMQP message is received(" + errorMessage + ")");
            }
            if (frame != null)
            {
                handleFrame(frame);
                continue;
            }
            // Nothing more can be taken until more bytes arrive.
            if (!expectingHeader || inputBuffer.size() < 8)
                return;
            byte header[] = inputBuffer.peek(0, 8);
            // The AMQP header is accepted only in state 2, after this side has sent its own.
            if (ByteQueue.equalBytes(header, amqpHeader))
            {
                if (state != 2)
                {
                    setError(new ProtocolException(600, "Unexpected AMQP header."));
                    return;
                }
                state = 3;
                logEvent("Receive AMQP Header(['A', 'M', 'Q', 'P', 0, 1, 0, 0])", "Frame");
                logInfo("AMQP Header is exchanged.");
            } else
            {
                if (!ByteQueue.equalBytes(header, saslHeader))
                {
                    setError(new ProtocolException(600, "Invalid AMQP header."));
                    return;
                }
                // Getting the SASL header after sending the plain AMQP header means the peer
                // insists on SASL while authScheme was 0.
                if (state == 2)
                {
                    setError(new ProtocolException(602, "Authentication failed (possible AuthScheme mismatch)."));
                    return;
                }
                if (state != 14)
                {
                    setError(new ProtocolException(600, "Unexpected SASL header."));
                    return;
                }
                state = 15;
                logEvent("Receive SASL Header(['A', 'M', 'Q', 'P', 3, 1, 0, 0])", "Frame");
                logInfo("SASL Header is exchanged.");
            }
            // The header is consumed; if bytes remain, the loop parses them as frames.
            expectingHeader = false;
            inputBuffer.remove(0, 8);
            if (inputBuffer.size() == 0)
                break;
        }
    }

    public void notifyLinkReady(String linkName)
    {
        // Off the owner thread the event is queued and the caller blocks in dispatchEvents; on the
        // owner thread the listener is called directly. The same pattern is used by fireError and
        // the message notifications.
        if (ownerThread != null && ownerThread != MapUtil.currentThread())
        {
            pendingActions.setTableName(linkName);
            dispatchEvents();
        } else
        if (listener != null)
            listener.writeMarker(linkName, indexOfLink(linkName));
    }

    @Override
    public void fireConnected(int errorCode, String errorMessage)
    {
        // A success with code 0 and "OK" is passed on only once fully connected; any error code or
        // other message is passed on at once.
        if (listener != null)
            if (errorCode != 0 || !errorMessage.equals("OK") || isConnected())
                listener.writeCode(errorCode, errorMessage);
    }

    @Override
    public void fireConnectionStatus(String event, int code, String description, String extra)
    {
        if (listener != null)
            listener.writeEntry(event, code, description);
    }

    @Override
    public void fireDisconnected(int errorCode, String errorMessage)
    {
        // State is reset before the listener runs, so it sees no sessions or links.
        resetState();
        if (listener != null)
            listener.writeInfo(errorCode, errorMessage);
    }

    @Override
    public void fireError(int errorCode, String errorMessage)
    {
        if (ownerThread != null && ownerThread != MapUtil.currentThread())
        {
            pendingActions.setIndexedLabel(errorCode, errorMessage);
            dispatchEvents();
        } else
        if (listener != null)
            listener.writeError(errorCode, errorMessage);
    }

    @Override
    public void fireReadyToSend()
    {
        try
        {
            // If leftover bytes still cannot be written, links are not told they are ready.
            flushLeftover();
        }
        catch (ProtocolException protocolError)
        {
            return;
        }
        // Each link decides for itself whether it became ready to send and is notified by name.
        for (int link_num = 0; link_num < links.size(); link_num++)
        {
            AmqpLink link = (AmqpLink)links.get(link_num);
            if (link.checkReadyToSend(3))
                notifyLinkReady(link.getName());
        }

    }

    @Override
    public void fireLog(int rowIndex, String columnName, String columnValue)
    {
        // Log entries are passed on directly, without the owner-thread check the other
        // notifications use.
        if (listener != null)
            listener.writeAccessor(rowIndex, columnName, columnValue);
    }

    public void notifyMessageOutcome(String linkName, String messageLabel, String messageLabel2, int states[])
    {
        // Callers pass the session name first and the link name second, and the indexes are looked
        // up that way. handleLinkFrame reads states[0] after the call as the outcome the listener
        // chose.
        if (ownerThread != null && ownerThread != MapUtil.currentThread())
        {
            pendingActions.setIndexedTarget(linkName, messageLabel, messageLabel2, states);
            dispatchEvents();
        } else
        if (listener != null)
            listener.writeColumnData(linkName, indexOfSession(linkName), messageLabel, indexOfLink(messageLabel), messageLabel2, states);
    }

    public void notifyMessageSettled(String linkName, String messageLabel, String messageLabel2)
    {
        // Raised once a sent message needs no further tracking, whether the peer settled it or it
        // was sent presettled.
        if (ownerThread != null && ownerThread != MapUtil.currentThread())
        {
            pendingActions.setQualifiedTarget(linkName, messageLabel, messageLabel2);
            dispatchEvents();
        } else
        if (listener != null)
            listener.writeColumn(linkName, indexOfSession(linkName), messageLabel, indexOfLink(messageLabel), messageLabel2);
    }

    public void notifyMessageUpdate(String linkName, String messageLabel, String messageLabel2, int fromState, int toState)
    {
        // Callers pass 1 as fromState for outcomes reported by the peer and 0 for outcomes this
        // side sends.
        if (ownerThread != null && ownerThread != MapUtil.currentThread())
        {
            pendingActions.setRangeTarget(linkName, messageLabel, messageLabel2, fromState, toState);
            dispatchEvents();
        } else
        if (listener != null)
            listener.writeColumnRange(linkName, indexOfSession(linkName), messageLabel, indexOfLink(messageLabel), messageLabel2, fromState, toState);
    }

    @Override
    protected void dispatchEvents()
    {
        // Wakes threads waiting on syncObject, then polls until the queue is empty or an error has
        // been recorded.
        MapUtil.wakeAll(syncObject);
        while (currentError == null && !pendingActions.isNone())
            MapUtil.waitOn(syncObject, 20);
    }

    @Override
    public void doEvents()
        throws ProtocolException
    {
        // Lets queued work run, then takes care of resends, idle detection and heartbeats under
        // the lock.
        processEvents();
        synchronized (syncObject)
        {
            if (isConnected())
            {
                // Continues each link's unfinished delivery one frame at a time without blocking.
                for (int i = 0; i < links.size(); i++)
                {
                    TypedValue delivery = ((AmqpLink)links.get(i)).getPendingDelivery();
                    if (delivery != null)
                        sendNonBlocking(delivery);
                }

                // With a 30-second idle timeout, a peer silent for more than 31 seconds (see
                // handleFrame) gets a CLOSE carrying a resource-limit condition, then code 201 is
                // thrown.
                if (getIdleTimeout() > 0 && System.currentTimeMillis() > receiveDeadline)
                {
                    AmqpFrame closeFrame = buildCloseFrame();
                    ((BitFieldHolder)closeFrame.getBody()).setValue(new Symbol("amqp:resource-limited-exceeded", "Idle timeout; the AMQP peer has not been heard from in over " + getIdleTimeout() + " seconds."));
                    sendFrame(closeFrame);
                    throw new ProtocolException(201, "Idle timeout; the AMQP peer has not been heard from in over " + getIdleTimeout() + " seconds.");
                }
                // Keeps the peer from timing out this side when nothing else has been sent for
                // half its interval.
                if (heartbeatInterval > 0L && System.currentTimeMillis() >= sendDeadline)
                    sendFrame(buildEmptyFrame());
            }
        }
    }

    // Actions: 0 connect, 1 begin session, 2 receiver link, 3 sender link, 4 detach link,
    // 5 end session, 6 close, 7 send message, 8 fetch message.
    private void performAction(int action)
    {
        // Every blocking wait in the cases below loops on processEvents or doEvents and relies on
        // handleFrame, reached through incoming data, to change the state being watched.
        if (action != 0 && !isConnected())
            throw new ProtocolException(1117, "Action impossible while not connected.");
        synchronized (syncObject)
        {
            beginOperation();
            switch (action)
            {
            case 0:
                if (isConnected())
                    throw new ProtocolException(104, "Already connected. To reconnect, close the current connection first.");
                // While connecting, the timeout is the connect timeout if one is set, or 60 when
                // the timeout is 0; for example timeout 0 and connect timeout 0 give 60 during the
                // handshake and 0 again afterwards.
                int savedTimeout = getTimeout();
                if (getConnectTimeout() > 0)
                {
                    setTimeout(getConnectTimeout());
                } else if (getTimeout() == 0)
                {
                    setTimeout(60);
                }
                try
                {
                    // Opens the transport only; isConnected stays false until state 9.
                    super.setConnected(true);
                    state = 0;
                    expectingHeader = true;
                    // With SASL the state path is 14, 15, 17, 2 and 3; without SASL it is 2 and 3.
                    // Both end when the peer's AMQP header arrives.
                    if (authScheme == 0)
                    {
                        logEvent("Sending AMQP header: ['A', 'M', 'Q', 'P', 0, 1, 0, 0].", "Frame");
                        sendBytes(amqpHeader);
                        logInfo("AMQP header sent.");
                        state = 2;
                    } else
                    {
                        logEvent("Sending SASL header: ['A', 'M', 'Q', 'P', 3, 1, 0, 0].", "Frame");
                        sendBytes(saslHeader);
                        logInfo("SASL header sent.");
                        state = 14;
                    }
                    // The transport dropping ends the wait with 1120; otherwise the wait lasts
                    // until the header exchange finishes.
                    while (state != 3)
                    {
                        processEvents();
                        if (!super.isConnected())
                            throw new ProtocolException(1120, "Connection dropped by remote host.");
                    }

                    // OPEN is sent only after the headers match; the state then waits for the
                    // peer's OPEN, which sets 9.
                    sendFrame(buildOpenFrame());

                    state = 7;
                    while (!isConnected())
                    {
                        processEvents();
                        if (!super.isConnected())
                            throw new ProtocolException(1120, "Connection dropped by remote host.");
                    }

                    fireConnectionStatus("Connected to AMQP peer.", 0, "OK", "");
                    fireConnected(0, "OK");
                }
                catch (ProtocolException protocolError)
                {
                    // On any failure the transport is closed, the state returns to -1, a status
                    // event is raised and the error is rethrown.
                    try
                    {
                        super.setConnected(false);
                    }
                    catch (Exception disconnectError) {}
                    state = -1;
                    fireConnectionStatus("Disconnected from AMQP server.", protocolError.getCode(), protocolError.getMessage(), "");
                    throw protocolError;
                }
                finally
                {
                    // Restores the caller's timeout whether the connect succeeded or failed.
                    setTimeout(savedTimeout);
                }
                break;

            case 1:
                // Duplicate session names are refused because sessions are looked up by name
                // everywhere.
                if (findSessionByName(pendingSessionName) != null)
                {
                    throw new ProtocolException(202, "A session named '" + pendingSessionName + "' already exists.");
                }
                if (sessions.size() > remoteMaxSessionCount)
                {
                    throw new ProtocolException(603, "The maximum number of sessions has been reached.");
                }
                AmqpSession sess = new AmqpSession();
                sess.copySettings(defaultSessionSettings);
                sess.setName(pendingSessionName);
                // The channel is chosen before BEGIN is sent, because the peer's BEGIN reply names
                // it as its remote channel.
                sess.setChannel(nextChannelId());
                sendFrame(buildBeginFrame(sess));
                sess.setState(1);
                // The session is added before the wait so handleFrame can find it by local channel
                // when the reply comes.
                sessions.add(sess);
                while (sess.getState() != 3)
                    processEvents();
                break;

            case 2:
                // The session's existence was checked in createReceiverLink before this action
                // began.
                AmqpSession session = findSessionByName(pendingSessionName);
                AmqpLink link = new AmqpLink();
                link.copySettings(defaultLinkSettings);
                link.setChannel(session.getChannel());
                link.setName(pendingLinkName);
                link.setHandle(nextLinkHandle());
                link.setRole(1);
                link.setSourceAddress(pendingLinkAddress);
                link.setTerminusDurability(terminusDurability);
                // In receive mode 1 no credit is granted up front; fetchMessage grants one credit
                // at a time.
                if (defaultSettleMode == 1)
                {
                    link.setCredit(0L);
                }
                link.setReceiveMode(defaultSettleMode);
                link.setSession(session);
                // The link is registered before the attach so the peer's ATTACH reply can be
                // matched by name.
                links.add(link);
                session.addLink(link);
                attachLink(link, true);
                flowReceived = false;
                // The FLOW hands the link's initial credit to the peer after the attach completes.
                sendFrame(buildFlowFrame(session, link));
                // For that one peer product the call also waits for a FLOW back, using doEvents so
                // pending sends continue meanwhile.
                if (ByteUtil.contains(remoteProduct, "RabbitMQ"))
                {
                    while (!flowReceived)
                    {
                        doEvents();
                    }
                }
                break;

            case 3:
                // Sender links send no FLOW here; credit comes from the peer's FLOW.
                AmqpSession cSession = findSessionByName(pendingSessionName);
                AmqpLink cLink = new AmqpLink();
                cLink.copySettings(defaultLinkSettings);
                cLink.setChannel(cSession.getChannel());
                cLink.setName(pendingLinkName);
                cLink.setHandle(nextLinkHandle());
                cLink.setRole(0);
                cLink.setTargetAddress(pendingLinkAddress);
                cLink.setTerminusDurability(terminusDurability);
                cLink.setSession(cSession);
                links.add(cLink);
                cSession.addLink(cLink);
                attachLink(cLink, true);
                break;

            case 4:
                // State 4 means DETACH was sent; handleLinkFrame sets 6 when the peer's DETACH
                // arrives.
                AmqpLink deadLink = findLinkByName(pendingLinkName);
                sendFrame(buildDetachFrame(deadLink));
                deadLink.setState(4);
                while (deadLink.getState() != 6)
                {
                    processEvents();
                }
                removeLink(deadLink);
                break;

            case 5:
                AmqpSession deadSession = findSessionByName(pendingSessionName);
                sendFrame(buildEndFrame(deadSession.getChannel()));
                deadSession.setState(4);
                // For that one peer product the wait for the END reply is limited to the timeout;
                // for example a timeout of 30 gives a 30000 ms limit. Other peers are waited for
                // without limit.
                if (ByteUtil.contains(remoteProduct, "RabbitMQ"))
                {
                    long deadlineReal = System.currentTimeMillis() + (long)(getTimeout() * 1000);
                    while (deadSession.getState() != 5 && System.currentTimeMillis() < deadlineReal)
                        processEvents();
                } else
                {
                    while (deadSession.getState() != 5)
                    {
                        processEvents();
                    }
                }
                // The session and its links are removed whether or not the END reply came.
                removeSession(deadSession);
                break;

            case 6:
                // State 11 makes handleFrame wait for the peer's CLOSE, which sets 13.
                sendFrame(buildCloseFrame());
                for (state = 11; state != 13;)
                    processEvents();

                break;

            case 7:
                AmqpLink msgLink = findLinkByName(pendingLinkName);
                // The id is set on the template, so it stays there for later sends until replaced.
                if (generateMessageId)
                {
                    deliveryTemplate.setMessageId(generateHostName());
                }
                TypedValue delivery = new TypedValue();
                // Each send works on a copy, so the caller can change the template while earlier
                // messages are still in flight.
                delivery.copyFrom(deliveryTemplate);
                delivery.setSession(msgLink.getSession());
                delivery.setContext(msgLink);
                delivery.getSession().addDelivery(delivery);
                delivery.setEditState(1);
                sentDeliveries.add(delivery);
                // With a timeout the call waits for settlement; with timeout 0 one frame goes out
                // now and doEvents sends the rest.
                if (getTimeout() > 0)
                    sendBlocking(delivery);
                else
                    sendNonBlocking(delivery);
                break;

            case 8:
                // Grants exactly one credit without drain, so the peer sends at most one message.
                AmqpLink recvLink = findLinkByName(pendingLinkName);
                recvLink.setCredit(1L);
                recvLink.setDrain(false);
                sendFrame(buildFlowFrame(recvLink.getSession(), recvLink));
                // For example fetchTimeout 60 gives now plus 60000 ms; 0 gives the largest long,
                // so the wait has no limit.
                long deadline = fetchTimeout != 0 ? (System.currentTimeMillis() + (long)(fetchTimeout * 1000)) : 0x7fffffffffffffffL;
                while (System.currentTimeMillis() < deadline && recvLink.getCredit() > 0L)
                    doEvents();
                // With credit still unused, drain asks the peer to use it up or give it back; the
                // drain reply sets credit to 0 in handleLinkFrame.
                if (recvLink.getCredit() > 0L)
                {
                    recvLink.setDrain(true);
                    sendFrame(buildFlowFrame(recvLink.getSession(), recvLink));

                    while (recvLink.getCredit() > 0L)
                    {
                        doEvents();
                    }
                    // Thrown even after a message arrives during the drain, since a timeout is
                    // reported as soon as the deadline passes.
                    throw new ProtocolException(201, "Fetch message timeout; did not receive a message from the AMQP peer.");
                }
                break;
            }
        }
    }

    private void sendFrame(AmqpFrame frame)
    {
        synchronized (syncObject)
        {
            // Only one writer at a time; others poll until the current frame is out.
            while (sending)
                MapUtil.waitOn(syncObject, 20);
            // Leftover bytes from an earlier partial write go first, so frames reach the wire in
            // order.
            flushLeftover();
            sending = true;
            try
            {
                sendBytes(frame.toBytes());
            }
            catch (ProtocolException e)
            {
                // On a would-block result, every link is told it may no longer be able to send.
                if (e.getCode() == 135)
                {
                    for (int i = 0; i < links.size(); i++)
                        ((AmqpLink)links.get(i)).checkReadyToSend(2);

                }
                // If part of the frame went out, the rest is queued and the frame counts as sent;
                // for example with 400 of 1000 bytes written, bytes 400 to 999 go to outputBuffer.
                // With nothing written, the error is rethrown.
                if (e.getCode() == 135 && super.getBytesSent() > 0)
                {
                    byte bytes[] = frame.toBytes();
                    outputBuffer.append(bytes, getBytesSent(), bytes.length - getBytesSent());
                    logInfo("TCP would block. " + getBytesSent() + " out of " + bytes.length + " bytes sent successfully.");
                } else
                {
                    logEvent("Failed to send frame.", "Frame");
                    throw e;
                }
            }
            finally
            {
                sending = false;
            }
            // For example a peer interval of 60000 ms schedules the next heartbeat 30000 ms later.
            if (heartbeatInterval > 0L)
                sendDeadline = System.currentTimeMillis() + heartbeatInterval / 2L;
            logFrame(frame, true);
        }
    }

    private void flushLeftover()
    {
        // Does nothing when nothing is queued.
        if (outputBuffer.size() == 0)
            return;
        // In non-blocking mode (timeout 0) it fails at once, leaving the buffer as it is.
        if (getTimeout() == 0 && !super.isReadyToSend())
            throw new ProtocolException(135, "Operation would block.");
        byte bytes[] = outputBuffer.toByteArray();
        outputBuffer.clear();
        try
        {
            sendBytes(bytes);
            logInfo("Successfully sent all " + bytes.length + " leftover bytes.");
        }
        catch (ProtocolException sendError)
        {
            // A second partial write queues the new remainder, but the error is still thrown, so
            // callers see the frame as not yet flushed.
            if (sendError.getCode() == 135 && getBytesSent() > 0)
            {
                outputBuffer.append(bytes, getBytesSent(), bytes.length - getBytesSent());
                logInfo("Successfully sent " + getBytesSent() + " leftover bytes; " + outputBuffer.size() + " bytes still remain.");
            }
            throw sendError;
        }
    }

    private void handleFrame(AmqpFrame frame)
    {
        // The extra second gives a margin; for example an idle timeout of 30 gives now plus 31000
        // ms.
        if (getIdleTimeout() > 0)
            receiveDeadline = System.currentTimeMillis() + (long)((getIdleTimeout() + 1) * 1000);
        logFrame(frame, false);
        synchronized (syncObject)
        {
            try
            {
                switch (state)
                {
                // The peer's mechanism list must contain the one authScheme asks for before
                // SASL_INIT is sent.
                case 15:
                    expectFrame(frame, 64);
                    checkMechanism(((ArgumentValues)frame.getBody()).getValues());
                    sendFrame(buildSaslInitFrame());
                    state = 17;
                    break;

                case 17:
                    // Outcome code 0 means success; codes 1 to 4 are mapped to messages by
                    // saslErrorText.
                    expectFrame(frame, 68);
                    int saslCode = ((SaslCode)frame.getBody()).readSaslCode();
                    if (saslCode != 0)
                        throw new ProtocolException(602, saslErrorText(saslCode));
                    // Set before the header is sent so the peer's reply header is recognised in
                    // onDataIn.
                    expectingHeader = true;
                    sendBytes(amqpHeader);
                    state = 2;
                    break;

                case 7:
                    expectFrame(frame, 16);
                    PacketHeader header = (PacketHeader)frame.getBody();
                    // Each limit is the smaller of the two sides' values; for example a peer frame
                    // size of 65536 against the local 0x7fffffff gives 65536.
                    remoteMaxSessionCount = header.getFlags() > maxSessionCount ? maxSessionCount : header.getFlags();
                    remoteMaxFrameSize = header.getSequence() > maxFrameSize ? maxFrameSize : header.getSequence();
                    // Used as the peer's interval in milliseconds, matching buildOpenFrame, which
                    // sends the local idle timeout in milliseconds.
                    heartbeatInterval = header.getOffset();
                    Hashtable props = header.getOptions();
                    if (props != null && MapUtil.get(props, "product") != null)
                        remoteProduct = (String)MapUtil.get(props, "product");
                    state = 9;
                    break;

                case 9:
                    long frameType = frame.getType();
                    // BEGIN, END, ATTACH, DETACH, FLOW, DISPOSITION and TRANSFER all belong to a
                    // session.
                    if (frameType == 17L || frameType == 23L || frameType == 18L || frameType == 22L || frameType == 19L || frameType == 21L || frameType == 20L)
                    {
                        int localChannel = 0;
                        AmqpSession meSess = null;
                        // A BEGIN reply is matched through the local channel it names, since the
                        // session does not know the peer's channel yet; every other frame is
                        // matched by the peer's channel.
                        if (frameType == 17L)
                        {
                            localChannel = ((BeginFrame)frame.getBody()).getRemoteChannel();
                            meSess = findSessionByLocalChannel(localChannel);
                            if (meSess == null)
                            {
                                throw new ProtocolException(600, "No session with local channel Id '" + localChannel + "' exists.");
                            }
                        } else
                        {
                            localChannel = frame.getChannel();
                            meSess = findSessionByRemoteChannel(localChannel);
                            if (meSess == null)
                            {
                                throw new ProtocolException(600, "No session with remote channel Id '" + localChannel + "' exists.");
                            }
                        }
                        handleSessionFrame(meSess, frame);
                    } else if (frame.getType() == 24L)
                    {
                        // A CLOSE from the peer is answered, the transport dropped and all
                        // sessions and links cleared; a clean close ends in state 13, and a close
                        // with an error condition is raised as code 600.
                        sendFrame(buildCloseFrame());
                        super.setConnected(false);
                        sessions.clear();
                        links.clear();
                        Symbol err = ((BitFieldHolder)frame.getBody()).getValue();
                        if (err == null)
                        {
                            fireConnectionStatus("Disconnected from AMQP peer.", 0, "OK", "");
                            fireDisconnected(0, "OK");
                            state = 13;
                        } else
                        {
                            throw new ProtocolException(600, errorConditionText(err, 0));
                        }
                    } else if (frame.getType() == 0L)
                    {
                        // An empty frame from the peer is answered with one.
                        sendFrame(buildEmptyFrame());
                    }
                    break;

                // While closing, only the peer's CLOSE matters; other frames are ignored.
                case 11:
                    if (frame.getType() == 24L)
                    {
                        super.setConnected(false);
                        sessions.clear();
                        links.clear();
                        Symbol err = ((BitFieldHolder)frame.getBody()).getValue();
                        if (err == null)
                        {
                            fireConnectionStatus("Disconnected from AMQP peer.", 0, "OK", "");
                            fireDisconnected(0, "OK");
                            state = 13;
                        } else
                        {
                            throw new ProtocolException(600, errorConditionText(err, 0));
                        }
                    }
                    break;

                // After the close exchange, late frames are ignored.
                case 12:
                case 13:
                    break;

                // Frames arriving during the header phase, or in any other state without a case,
                // are a protocol error.
                default:
                    throw new ProtocolException(600, "AMQP protocol error.");
                }
            }
            catch (ProtocolException error)
            {
                // Errors are recorded instead of thrown, so they do not escape from onDataIn.
                setError(error);
            }
        }
    }

    private void handleSessionFrame(AmqpSession session, AmqpFrame frame)
    {
        // Session states: 1 after BEGIN is sent, 3 once the peer's BEGIN arrives, 4 after END is
        // sent, 5 once ended. Frames for sessions in any other state are dropped.
        switch (session.getState())
        {
        case 1:
            expectFrame(frame, 17);
            // The frame's channel is the peer's side of the session and is used later to route its
            // frames.
            session.setRemoteChannel(frame.getChannel());
            BeginFrame beginFields = (BeginFrame)frame.getBody();
            // The peer's next-outgoing-id becomes this side's next expected incoming id.
            session.setNextIncomingId(beginFields.getNextOutgoingId());
            session.setRemoteIncomingWindow(beginFields.getIncomingWindow());
            session.setRemoteOutgoingWindow(beginFields.getOutgoingWindow());
            // Keeps the smaller handle maximum, which createSenderLink and createReceiverLink
            // check.
            session.setHandleMax(beginFields.getHandleMax() <= session.getHandleMax() ? beginFields.getHandleMax() : session.getHandleMax());
            session.setState(3);
            break;

        // While waiting for the END reply, only END matters; an END that carries an error
        // condition is raised as code 600.
        case 4:
            if (frame.getType() != 23L)
                break;
            Symbol err = ((TaggedValue)frame.getBody()).getPrimitive();
            if (err != null)
            {
                throw new ProtocolException(600, errorConditionText(err, 1));
            } else
            {
                session.setState(5);
                break;
            }

        case 3:
            long frameType = frame.getType();
            // ATTACH replies are matched by link name and DETACH by the peer's handle, since the
            // peer's handle becomes known only from its ATTACH.
            if (frameType == 18L || frameType == 22L)
            {
                AmqpLink link = null;
                if (frameType == 18L)
                {
                    SettingsRecord attachFields = (SettingsRecord)frame.getBody();
                    link = findLinkByName(attachFields.getString());
                    if (link == null)
                    {
                        throw new ProtocolException(600, "No link with name '" + attachFields.getString() + "' exists.");
                    }
                }
                if (frameType == 22L)
                {
                    // The handle in DETACH is the peer's handle for the link.
                    long handle = ((SettingValue)frame.getBody()).getLongValue();
                    link = session.getLinkByRemoteHandle(handle);
                    if (link == null)
                    {
                        throw new ProtocolException(600, "No link with handle '" + handle + "' exists.");
                    }
                }
                handleLinkFrame(session, link, frame);
            } else if (frameType == 19L)
            {
                logInfo("Flow frame received; updating state for session '" + session.getName() + "'.");
                FlowFrame flow = (FlowFrame)frame.getBody();
                // Only the fields present in the frame are applied.
                if (flow.hasNextOutgoingId())
                    session.setNextIncomingId(flow.getNextOutgoingId());
                if (flow.hasOutgoingWindow())
                    session.setRemoteOutgoingWindow(flow.getOutgoingWindow());
                if (flow.hasNextIncomingId())
                {
                    // The peer's remaining incoming window is its next-incoming-id plus its window
                    // minus this side's next-outgoing-id; for example 10 + 100 - 15 = 95 more
                    // transfers allowed.
                    session.setRemoteIncomingWindow(flow.getNextIncomingId() + flow.getIncomingWindow() - session.getNextOutgoingId());
                    for (int m = 0; m < session.getLinkCount(); m++)
                    {
                        AmqpLink link = session.getLink(m);
                        if (link.checkReadyToSend(1))
                            notifyLinkReady(link.getName());
                    }

                    // A FLOW that names a handle also carries link credit, handled by the link.
                    if (flow.hasHandle())
                    {
                        AmqpLink link = session.getLinkByRemoteHandle(flow.getHandle());
                        handleLinkFrame(session, link, frame);
                    }
                } else
                {
                    throw new ProtocolException(600, "Malformed flow frame received; the 'next-incoming-id' field is missing.");
                }
            } else if (frameType == 21L)
            {
                // With the second flag set, the range runs from getSequence() to getLength();
                // otherwise it is that single id. For example 5 to 7 covers 5, 6 and 7.
                DispositionFrame dispFields = (DispositionFrame)frame.getBody();
                long firstTransferId = dispFields.getSequence();
                long lastTransferId = dispFields.isSecondFlag() ? dispFields.getLength() : firstTransferId;
                AmqpLink dispLink = null;
                for (long transferId = firstTransferId; transferId <= lastTransferId; transferId++)
                {
                    TypedValue msg = session.getDelivery(transferId);
                    if (msg == null)
                        msg = findReceivedDeliveryById(transferId);
                    if (msg == null)
                    {
                        // Reported through fireError and the frame dropped, since handleFrame's
                        // catch does not see this path.
                        fireError(600, "Malformed disposition frame received.");
                        return;
                    }
                    // The first delivery's link handles the whole range once.
                    if (dispLink == null)
                        dispLink = msg.getContext();
                }
                handleLinkFrame(session, dispLink, frame);

            } else if (frameType == 20L)
            {
                // The handle in TRANSFER is the peer's handle for the link.
                TransferFrame transFields = (TransferFrame)frame.getBody();
                AmqpLink link = session.getLinkByRemoteHandle(transFields.getHandle());
                handleLinkFrame(session, link, frame);
            } else if (frameType == 23L)
            {
                // A peer-initiated END is answered first, then the session is dropped and any
                // error condition raised.
                sendFrame(buildEndFrame(session.getChannel()));
                Symbol endError = ((TaggedValue)frame.getBody()).getPrimitive();
                session.setState(5);
                removeSession(session);
                if (endError != null)
                {
                    throw new ProtocolException(600, errorConditionText(endError, 1));
                }
            }
            break;

        default:
            return;
        }
    }

    private void handleLinkFrame(AmqpSession session, AmqpLink link, AmqpFrame frame)
    {
        // Link states: 1 after ATTACH is sent, 3 once attached, 4 after DETACH is sent, 6 once
        // detached. Frames for links in any other state are dropped.
        switch (link.getState())
        {
        case 1:
            expectFrame(frame, 18);
            SettingsRecord attachFields = (SettingsRecord)frame.getBody();
            if (!link.getName().equals(attachFields.getString()))
            {
                throw new ProtocolException(600, "Malformed attach frame; the local and remote link names do not match.");
            }
            link.setRemoteHandle(attachFields.getLong());
            // buildAttachFrame sends true for a receiver, so a peer flag equal to this link's role
            // means both ends claimed the same role.
            if ((attachFields.getBoolean() ? 1 : 0) == link.getRole())
            {
                throw new ProtocolException(600, "Malformed attach frame; the local and remote link roles are the same.");
            }
            // When the peer's attach sets that field, the link keeps the smaller of the peer's
            // value and its own max message size.
            if (attachFields.isFlagTen())
                link.setMaxMessageSize(attachFields.getLongEnd() > link.getMaxMessageSize() ? link.getMaxMessageSize() : attachFields.getLongEnd());
            // A receiver takes on the settle modes and delivery count that the peer sender
            // announces in its attach.
            if (link.getRole() == 1)
            {
                if (attachFields.isFlagThree())
                    link.setSenderSettleMode(attachFields.getInt());
                if (attachFields.isFlagFour())
                    link.setReceiverSettleMode(attachFields.getIntCount());
                if (attachFields.isFlagNine())
                    link.setDeliveryCount((long)(int)attachFields.getLongStart());
            } else
            {
                // A sender needs the peer to confirm a target; without one the attach counts as
                // failed.
                if (!attachFields.hasTarget())
                {
                    throw new ProtocolException(600, "Remote queue does not exist");
                }
            }
            link.setState(3);
            break;

        // While waiting for the DETACH reply, only DETACH matters; an error condition is raised as
        // code 600.
        case 4:
            if (frame.getType() != 22L)
                break;
            Symbol err = ((SettingValue)frame.getBody()).getRecord();
            if (err != null)
            {
                throw new ProtocolException(600, errorConditionText(err, 2));
            } else
            {
                link.setState(6);
                break;
            }

        case 3:
            long frameType = frame.getType();
            if (frameType == 19L)
            {
                logInfo("Flow frame received; updating state for link '" + link.getName() + "'.");
                FlowFrame flow = (FlowFrame)frame.getBody();
                // Marks that the peer sent a link FLOW, which receiver link creation may be
                // waiting on.
                flowReceived = true;
                if (link.getRole() == 0)
                {
                    if (flow.hasLinkCredit())
                        link.setCredit(flow.getDeliveryCount() + flow.getLinkCredit() - link.getDeliveryCount());
                    link.setDrain(flow.isDrain());
                } else
                {
                    if (flow.hasDeliveryCount())
                        link.setDeliveryCount(flow.getDeliveryCount());
                    if (flow.hasLinkCredit())
                        link.setCredit(flow.getLinkCredit());
                    if (flow.hasAvailable())
                        link.setAvailable(flow.getAvailable());
                    // A drain reply means the peer gave up all remaining credit; fetchMessage's
                    // drain wait depends on this.
                    if (flow.isDrain())
                        link.setCredit(0L);
                }
                if (link.checkReadyToSend(0))
                    notifyLinkReady(link.getName());
            } else
            if (frameType == 21L)
            {
                // The first branch is for a sender link, the second for a receiver link.
                DispositionFrame disp = (DispositionFrame)frame.getBody();
                long firstTransferId = disp.getSequence();
                long lastTransferId = disp.isSecondFlag() ? disp.getLength() : firstTransferId;
                DeliveryOutcomeMessage outcome = disp.getOutcome();
                if (link.getRole() == 0)
                {
                    for (long transferId = firstTransferId; transferId <= lastTransferId; transferId++)
                    {
                        TypedValue msg = session.getDelivery(transferId);
                        // buildDispositionFrame stores the settled flag with setActive, so
                        // isActive reads the peer's settled flag here.
                        if (disp.isActive())
                            msg.setState(2);
                        session.removeDelivery(transferId);
                        // The shared outcome holds the peer's outcome only while the update
                        // notification runs.
                        this.outcome.copyFrom(outcome);
                        notifyMessageUpdate(session.getName(), link.getName(), msg.getMessageId(), 1, outcome.getOutcome());
                        this.outcome.reset();
                        // Removing the message from sentDeliveries ends sendBlocking's wait for
                        // settlement.
                        sentDeliveries.remove(msg);
                        notifyMessageSettled(session.getName(), link.getName(), msg.getMessageId());
                    }

                } else
                {
                    // Settles messages this side had left unsettled and hands each to the listener
                    // as currentDelivery.
                    for (long transferId = firstTransferId; transferId <= lastTransferId; transferId++)
                    {
                        TypedValue msg = findReceivedDeliveryById(transferId);
                        msg.setSettled(true);
                        currentDelivery = msg;
                        receivedDeliveries.remove(msg);
                        this.outcome.copyFrom(outcome);
                        notifyMessageUpdate(session.getName(), link.getName(), msg.getMessageId(), 1, outcome.getOutcome());
                        this.outcome.reset();
                        notifyMessageOutcome(session.getName(), link.getName(), msg.getMessageId(), new int[1]);
                    }

                }
            } else
            if (frameType == 20L)
            {
                TransferFrame trans = (TransferFrame)frame.getBody();
                // The session's incoming window is updated for every frame, but the link's
                // delivery count only on the final frame of a message.
                session.onTransferReceived();
                if (!trans.hasMore())
                    link.countReceivedDelivery();
                // A TRANSFER that continues a multi-frame message may omit the delivery id; -1
                // then matches the newest delivery on this link.
                TypedValue msg = findReceivedDelivery(link.getHandle(), trans.hasDeliveryId() ? trans.getDeliveryId() : -1L);
                if (msg == null)
                {
                    msg = new TypedValue();
                    msg.setEditState(2);
                    msg.setConnection(this);
                    msg.setSession(session);
                    msg.setContext(link);
                    msg.setDeliveryId(trans.getDeliveryId());
                    receivedDeliveries.add(msg);
                }
                msg.addChild(frame);
                // The settled flag may be set on any frame of the message.
                if (trans.isSettled())
                    msg.setRemoteSettled(true);
                if (!trans.hasMore())
                {
                    // Both checks run only once the message is complete, comparing the sender's
                    // declared mode with what arrived.
                    if (msg.isRemoteSettled() && link.getSenderSettleMode() == 0)
                        throw new ProtocolException(600, "Sender's settle mode is 'unsettled', but a settled message was received.");
                    if (!msg.isRemoteSettled() && link.getSenderSettleMode() == 1)
                        throw new ProtocolException(600, "Sender's settle mode is 'settled', but an unsettled message was received.");
                    // Under sender settle mode 2 the transfer's own receiver settle mode decides;
                    // otherwise the link's does.
                    int localState = link.getSenderSettleMode() == 2 ? trans.getReceiverSettleMode() : link.getReceiverSettleMode();
                    msg.parse();
                    // Mode 0: the message is handed to the listener at once and, if not already
                    // settled by the peer, settled with the outcome the listener wrote into
                    // states[0], which defaults to 0.
                    if (localState == 0)
                    {
                        msg.setSettled(msg.isRemoteSettled());
                        currentDelivery = msg;
                        receivedDeliveries.remove(msg);
                        int states[] = new int[1];
                        outcome.reset();
                        outcome.setEditable(true);
                        notifyMessageOutcome(session.getName(), link.getName(), msg.getMessageId(), states);
                        if (!msg.isRemoteSettled() && link.getSenderSettleMode() != 1)
                        {
                            // Only values 0 to 3 are accepted as outcomes.
                            if (states[0] < 0 || states[0] > 3)
                                throw new ProtocolException(202, "Invalid message state '" + states[0] + "'.");
                            outcome.setOutcome(states[0]);
                            sendFrame(buildDispositionFrame(1, msg.getDeliveryId(), true, session.getChannel(), outcome));
                            notifyMessageUpdate(session.getName(), link.getName(), msg.getMessageId(), 0, outcome.getOutcome());
                            this.outcome.reset();
                        }
                    } else
                    {
                        // Otherwise an unsettled disposition is sent and the message stays in
                        // receivedDeliveries until the peer's DISPOSITION settles it.
                        outcome.reset();
                        sendFrame(buildDispositionFrame(1, msg.getDeliveryId(), false, session.getChannel(), outcome));
                        notifyMessageUpdate(session.getName(), link.getName(), msg.getMessageId(), 0, outcome.getOutcome());
                    }
                }
                // Window and credit are refilled automatically only in receive mode 0;
                // fetchMessage manages credit itself.
                if (link.getReceiveMode() != 0)
                    return;
                // A session-only FLOW (null link) restores both windows to the defaults.
                if (session.getIncomingWindow() <= 0L)
                {
                    logInfo("Incoming window has dropped below threshold; sending a flow frame to update it to " + defaultSessionSettings.getIncomingWindow() + ".");
                    session.setIncomingWindow(defaultSessionSettings.getIncomingWindow());
                    session.setOutgoingWindow(defaultSessionSettings.getOutgoingWindow());
                    sendFrame(buildFlowFrame(session, null));
                }
                // For example with a threshold of 10, credit falling to 10 restores the link's
                // default credit and sends a link FLOW.
                if (link.getCredit() <= link.getCreditThreshold())
                {
                    logInfo("Link credit has dropped below threshold; sending a flow frame to update it to " + defaultLinkSettings.getCredit() + ".");
                    link.setCredit(link.getDefaultCredit());
                    sendFrame(buildFlowFrame(session, link));
                }
                return;
            } else
            if (frameType == 22L)
            {
                // A peer-initiated DETACH is answered and the link removed before any error
                // condition is raised.
                sendFrame(buildDetachFrame(link));
                link.setState(6);
                removeLink(link);
                Symbol detachError = ((SettingValue)frame.getBody()).getRecord();
                if (detachError != null)
                    throw new ProtocolException(600, errorConditionText(detachError, 2));
            }
            break;

        default:
            return;
        }
    }

    private AmqpFrame nextTransferFrame(TypedValue delivery)
    {
        // Returns the newest frame that was built but never sent, so a frame whose write failed
        // outright is sent again before a new chunk is cut.
        for (int frame_num = delivery.getChildCount() - 1; frame_num >= 0; frame_num--)
        {
            AmqpFrame frame = delivery.getChild(frame_num);
            if (frame.getSendState() == 0)
                return frame;
        }

        // Returns null once every byte has been cut into frames and sent.
        if (delivery.getRemaining() <= 0L)
        {
            return null;
        } else
        {
            AmqpSession session = delivery.getSession();
            AmqpLink link = delivery.getContext();
            // Chunks use the link's max message size, capped at 64 below the peer's frame size;
            // for example 1000000 with a 65536 frame size gives chunks of 65472 bytes.
            int len = (int)link.getMaxMessageSize();
            if (remoteMaxFrameSize > 0L && (long)len > remoteMaxFrameSize)
                len = (int)remoteMaxFrameSize - 64;
            byte bytes[] = delivery.getRemaining() <= (long)len ? new byte[(int)delivery.getRemaining()] : new byte[len];
            if (delivery.getOffset() == 0 && delivery.getValueType() != 16 && (!ByteUtil.isEmpty(delivery.getContentType()) || !ByteUtil.isEmpty(delivery.getContentEncoding())))
                fireError(202, "Warning: ContentType and ContentEncoding are ignored when message's ValueType is mvtBinary (16).");
            delivery.readBytes(bytes, len);
            AmqpFrame frame = buildTransferFrame(link, bytes);
            TransferFrame transFields = (TransferFrame)frame.getBody();
            transFields.setDeliveryId(delivery.getDeliveryId());
            // More is set while bytes remain, so only the final chunk leaves it clear.
            transFields.setMore(delivery.getRemaining() > 0L);
            // Under sender settle mode 2 each message chooses settlement through its presettled
            // flag.
            if (link.getSenderSettleMode() == 2)
                transFields.setSettled(delivery.isPresettled());
            delivery.addChild(frame);
            frame.setDelivery(delivery);
            frame.setLink(link);
            frame.setSession(session);
            return frame;
        }
    }

    private void sendBlocking(TypedValue delivery)
    {
        // Sends every frame, waiting for credit or window when needed, then waits for settlement
        // unless the message was presettled.
        logInfo("Starting blocking send for message with delivery Id '" + delivery.getDeliveryId() + "'.");
        AmqpSession session = delivery.getSession();
        AmqpLink link = delivery.getContext();
        try
        {
            // Marked pending so doEvents can continue the delivery and abortSend can clear it.
            link.setPendingDelivery(delivery);
            for (AmqpFrame frame = nextTransferFrame(delivery); frame != null; frame = nextTransferFrame(delivery))
            {
                if (!link.canSend())
                {
                    if (session.getRemoteIncomingWindow() <= 0L)
                    {
                        logInfo("Outgoing window for session '" + session.getName() + "' has been consumed, waiting...");
                    }
                    if (link.getCredit() <= 0L)
                    {
                        logInfo("All credit for link '" + link.getName() + "' has been consumed, waiting...");
                    }

                    // Links that can send without credit skip the wait; the others loop on
                    // processEvents until a FLOW restores credit or window.
                    if (!link.canSendWithoutCredit())
                        while (!link.canSend())
                            processEvents();
                }
                sendFrame(frame);
                frame.setSendState(1);
                session.onTransferSent();
            }

            link.countSentDelivery();
            delivery.setState(1);
            // Presettled messages are finished as soon as the last frame is out; for the others
            // the wait below lasts until the peer's DISPOSITION removes the message.
            if (delivery.getContext().getSenderSettleMode() == 1 || delivery.getContext().getSenderSettleMode() == 2 && delivery.isPresettled())
            {
                delivery.getSession().removeDelivery(delivery.getDeliveryId());
                sentDeliveries.remove(delivery);
                notifyMessageSettled(session.getName(), link.getName(), delivery.getMessageId());
            } else
            {
                // Without a DISPOSITION from the peer this loop does not end.
                for (; sentDeliveries.indexOf(delivery) >= 0; processEvents());
            }
            link.setPendingDelivery((TypedValue)null);
            logInfo("Successfully sent message with delivery Id '" + delivery.getDeliveryId() + "'.");
        }
        catch (ProtocolException sendError)
        {
            // Any failure unregisters the message before the error reaches the caller.
            abortSend(delivery);
            throw sendError;
        }
    }

    private void sendNonBlocking(TypedValue delivery)
    {
        // Sends one frame per call; doEvents calls it again for the link's pending delivery until
        // every byte is out.
        logInfo("Starting non-blocking send for message with delivery Id '" + delivery.getDeliveryId() + "'.");
        AmqpSession session = delivery.getSession();
        AmqpLink link = delivery.getContext();
        // A blocked link leaves the delivery as it is, to be tried again later.
        if (!link.canSend() && !link.canSendWithoutCredit())
        {
            logInfo(link.getBlockedReason());
            return;
        }
        // If this frame fails to send, nextTransferFrame hands it back on the next attempt,
        // because its send state stays 0.
        AmqpFrame frame = nextTransferFrame(delivery);
        link.setPendingDelivery(delivery);
        link.checkReadyToSend(4);
        try
        {
            sendFrame(frame);
            frame.setSendState(1);
        }
        catch (ProtocolException error)
        {
            // Would-block is not an error here; the delivery stays pending and is retried.
            if (error.getCode() == 135)
            {
                return;
            } else
            {
                abortSend(delivery);
                throw error;
            }
        }
        // Completion work runs only after the final chunk.
        if (delivery.getRemaining() <= 0L)
        {
            link.countSentDelivery();
            delivery.setState(1);
            link.setPendingDelivery((TypedValue)null);
            if (link.checkReadyToSend(5))
                notifyLinkReady(link.getName());
            if (link.getSenderSettleMode() == 1 || link.getSenderSettleMode() == 2 && delivery.isPresettled())
            {
                session.removeDelivery(delivery.getDeliveryId());
                sentDeliveries.remove(delivery);
                notifyMessageSettled(session.getName(), link.getName(), delivery.getMessageId());
            }
        }
        // The session count goes up once for each frame sent.
        session.onTransferSent();
        logInfo("Successfully sent message with delivery Id '" + delivery.getDeliveryId() + "'.");
    }

    private void abortSend(TypedValue delivery)
    {
        // A message larger than one chunk is sent in several frames, so an aborted frame is sent
        // to tell the peer to discard the parts it has.
        if (delivery.getBytes().length > delivery.getContext().getMaxMessageSize())
        {
            AmqpFrame frame = nextTransferFrame(delivery);
            ((TransferFrame)frame.getBody()).setAborted(true);
            sendFrame(frame);
        }
        sentDeliveries.remove(delivery);
        delivery.getContext().setPendingDelivery((TypedValue)null);
        delivery.getSession().removeDelivery(delivery.getDeliveryId());
    }

    private void logFrame(AmqpFrame frame, boolean outgoing)
    {
        // Frames are logged only at log level 3 or higher, with a hex dump of the encoded bytes.
        if (getLogLevel() < 3)
        {
            return;
        } else
        {
            TextBuffer buffer = new TextBuffer();
            long frameType = frame.getType();
            buffer.appendFormat("[AMQP] %s packet type (%d) %s.\r\n", outgoing ? "Outgoing" : "Incoming", Integer.valueOf((int)frameType), frameTypeName(frameType));
            // SASL_INIT carries the credentials, so its bytes are not dumped
            if (frameType != 65L)
            {
                byte[] bytes = frame.toBytes();
                buffer.appendHex(bytes, 0, bytes.length);
            }
            fireLog(3, buffer.getText(), "Frame");
            return;
        }
    }

    private void logInfo(String message)
    {
        // Info messages need level 1, and frame events from logEvent need level 3.
        logIfEnabled(1, message, "Info");
    }

    private void logEvent(String message, String eventType)
    {
        logIfEnabled(3, message, eventType);
    }

    private void logIfEnabled(int logLevel, String message, String eventType)
    {
        // A message is emitted when its level is at most the configured LogLevel; for example at
        // level 2 info lines appear but frame events do not.
        if (logLevel > getLogLevel())
        {
            return;
        } else
        {
            fireLog(logLevel, message, eventType);
            return;
        }
    }

    public static String frameTypeName(long frameType)
    {
        // Names used in log lines and expectFrame errors; other codes are shown with their number.
        if (frameType == 0L)
            return "EMPTY";
        if (frameType == 16L)
            return "OPEN";
        if (frameType == 17L)
            return "BEGIN";
        if (frameType == 18L)
            return "ATTACH";
        if (frameType == 20L)
            return "TRANSFER";
        if (frameType == 19L)
            return "FLOW";
        if (frameType == 21L)
            return "DISPOSITION";
        if (frameType == 22L)
            return "DETACH";
        if (frameType == 24L)
            return "CLOSE";
        if (frameType == 23L)
            return "END";
        if (frameType == 64L)
            return "SASL_MECHANISM";
        if (frameType == 66L)
            return "SASL_CHALLENGE";
        if (frameType == 65L)
            return "SASL_INIT";
        if (frameType == 67L)
            return "SASL_RESPONSE";
        if (frameType == 68L)
            return "SASL_OUTCOME";
        else
            return "UNKNOWN FRAME (" + frameType + ")";
    }

    public static void expectFrame(AmqpFrame frame, int expectedFrameType)
    {
        // Throws 600 naming both the expected and the actual frame type.
        if (frame.getType() != (long)expectedFrameType)
        {
            String errorMessage = "Expected a " + frameTypeName(expectedFrameType) + " frame, but received a " + frameTypeName(frame.getType()) + " frame instead.";
            throw new ProtocolException(600, errorMessage);
        } else
        {
            return;
        }
    }

    private void checkMechanism(String mechs[])
    {
        // A missing mechanism list is treated the same as an empty one: authentication cannot go
        // on.
        if (mechs == null)
            throw new ProtocolException(600, "AMQP peer doesn't support any SASL mechanisms.");
        // ANONYMOUS (scheme 1), EXTERNAL (scheme 3) and PLAIN are checked against the peer's
        // list. The match ignores case.
        String requiredMech = authScheme == 1 ? "ANONYMOUS" : authScheme == 3 ? "EXTERNAL" : "PLAIN";
        boolean supported = false;
        // The peer's names are upper-cased before comparing, so for example "plain" matches PLAIN.
        for (int i = 0; i < mechs.length; i++)
            if (mechs[i].toUpperCase().equals(requiredMech))
            {
                supported = true;
                break;
            }

        if (!supported)
            throw new ProtocolException(600, "AMQP peer doesn't support the '" + requiredMech + "' SASL mechanism.");
        else
            return;
    }

    private String generateContainerId()
    {
        // Millisecond time joined with the object's hash code; used only when containerId is
        // empty, and stored so later OPENs reuse it.
        return System.currentTimeMillis() + "" + hashCode();
    }

    private String generateHostName()
    {
        // Used as the message id when GenerateMessageId is on.
        return ByteUtil.generateId();
    }

    private AmqpFrame buildSaslInitFrame()
    {
        MessageWriter writer = new MessageWriter();
        // Every SASL_INIT carries the remote host; the mechanism and initial response follow only
        // for authScheme 1 to 3.
        writer.writeKey(getRemoteHost());
        if (authScheme == 1)
        {
            writer.writeString("ANONYMOUS");
            writer.writeBlob(ByteUtil.toBytes("ANONYMOUS"));
        } else
        if (authScheme == 2)
        {
            writer.writeString("PLAIN");
            writer.writeBlob(ByteUtil.toBytes(new LookupKeyBuilder().buildLookupKey(userName, password, authorizationIdentity)));
        } else
        if (authScheme == 3)
        {
            writer.writeString("EXTERNAL");
            writer.writeBlob(SettingsBase.EMPTY_BYTES);
        }
        AmqpFrame frame = new AmqpFrame();
        frame.setFrameType(1);
        frame.setBody(writer);
        return frame;
    }

    private AmqpFrame buildOpenFrame()
    {
        PacketHeader openFields = new PacketHeader();
        // The generated id is written back to containerId, so getContainerId shows it afterwards.
        if (containerId.equals(""))
            containerId = generateContainerId();
        openFields.setLabel(containerId);
        openFields.setCode(getRemoteHost());
        openFields.setSequence(maxFrameSize);
        openFields.setFlags(maxSessionCount);
        // Idle timeout seconds are sent as milliseconds; for example 30 becomes 30000.
        openFields.setOffset(getIdleTimeout() * 1000);
        AmqpFrame frame = new AmqpFrame();
        frame.setBody(openFields);
        return frame;
    }

    private AmqpFrame buildCloseFrame()
    {
        // A CLOSE with no error condition; doEvents adds one for idle timeouts.
        BitFieldHolder closeFields = new BitFieldHolder();
        AmqpFrame frame = new AmqpFrame();
        frame.setBody(closeFields);
        return frame;
    }

    private AmqpFrame buildEmptyFrame()
    {
        // An empty frame serves as the heartbeat and as the reply to the peer's heartbeat.
        return new AmqpFrame();
    }

    private AmqpFrame buildBeginFrame(AmqpSession session)
    {
        BeginFrame beginFields = new BeginFrame();
        beginFields.setNextOutgoingId(session.getNextOutgoingId());
        beginFields.setIncomingWindow(session.getIncomingWindow());
        beginFields.setOutgoingWindow(session.getOutgoingWindow());
        // Advertises maxLinkCountPerSession as the handle maximum; the peer's reply may lower it.
        beginFields.setHandleMax(maxLinkCountPerSession);
        AmqpFrame frame = new AmqpFrame();
        frame.setBody(beginFields);
        frame.setChannel(session.getChannel());
        return frame;
    }

    private AmqpFrame buildEndFrame(int channelId)
    {
        // END with no error condition.
        TaggedValue endFields = new TaggedValue();
        AmqpFrame frame = new AmqpFrame();
        frame.setBody(endFields);
        frame.setChannel(channelId);
        return frame;
    }

    private AmqpFrame buildAttachFrame(AmqpLink link)
    {
        SettingsRecord attachFields = new SettingsRecord();
        attachFields.setString(link.getName());
        attachFields.setLong(link.getHandle());
        // True marks a receiver, matching the role check in handleLinkFrame.
        attachFields.setBoolean(link.getRole() == 1);
        attachFields.setInt(link.getSenderSettleMode());
        attachFields.setIntFour(link.getReceiverSettleMode());
        SelectorBuilder source = new SelectorBuilder();
        source.addSelector(link.getSourceAddress());
        DnsResourceRecord target = new DnsResourceRecord();
        target.setText(link.getTargetAddress());
        // The durability goes on the source when a source address is set, otherwise on the target.
        if (link.getTerminusDurability() != 0)
            if (!ByteUtil.isEmpty(link.getSourceAddress()))
                source.addLimit(link.getTerminusDurability());
            else
                target.setNumber(link.getTerminusDurability());
        // A message filter is applied only to receiver links.
        if (!ByteUtil.isEmpty(messageFilter) && link.getRole() == 1)
            source.addFilter(messageFilter);
        attachFields.setSelector(source);
        attachFields.setResourceRecord(target);
        attachFields.setLongTen(link.getMaxMessageSize());
        attachFields.setLongNine(link.getInitialDeliveryCount());
        AmqpFrame frame = new AmqpFrame();
        frame.setBody(attachFields);
        frame.setChannel(link.getSession().getChannel());
        return frame;
    }

    private AmqpFrame buildDetachFrame(AmqpLink link)
    {
        SettingValue detachFields = new SettingValue();
        // DETACH with the flag set to true.
        detachFields.setBooleanValue(true);
        detachFields.setLongValue(link.getHandle());
        AmqpFrame frame = new AmqpFrame();
        frame.setBody(detachFields);
        frame.setChannel(link.getSession().getChannel());
        return frame;
    }

    private AmqpFrame buildTransferFrame(AmqpLink link, byte bytes[])
    {
        AmqpFrame frame = new AmqpFrame();
        TransferFrame transferFields = new TransferFrame();
        transferFields.setHandle(link.getHandle());
        // The delivery tag is the link's current delivery count as four bytes.
        transferFields.setDeliveryTag(ByteUtil.toBytes(link.getDeliveryCount(), 4));
        // Only sender settle mode 1 marks transfers settled here; nextTransferFrame may change
        // this under mode 2.
        transferFields.setSettled(link.getSenderSettleMode() == 1);
        transferFields.setReceiverSettleMode(link.getReceiverSettleMode());
        frame.setBody(transferFields);
        frame.setPayload(bytes);
        frame.setChannel(link.getSession().getChannel());
        return frame;
    }

    private AmqpFrame buildFlowFrame(AmqpSession session, AmqpLink link)
    {
        AmqpFrame frame = new AmqpFrame();
        FlowFrame flowFields = new FlowFrame();
        flowFields.setNextIncomingId(session.getNextIncomingId());
        flowFields.setIncomingWindow(session.getIncomingWindow());
        flowFields.setNextOutgoingId(session.getNextOutgoingId());
        flowFields.setOutgoingWindow(session.getOutgoingWindow());
        // With a null link the FLOW carries only session window fields.
        if (link != null)
        {
            flowFields.setHandle(link.getHandle());
            flowFields.setDeliveryCount(link.getDeliveryCount());
            flowFields.setLinkCredit(link.getCredit());
            flowFields.setDrain(link.isDrain());
        }
        frame.setBody(flowFields);
        frame.setChannel(session.getChannel());
        return frame;
    }

    private AmqpFrame buildDispositionFrame(int role, long firstDeliveryId, boolean settled, int channelId, DeliveryOutcomeMessage outcome)
    {
        AmqpFrame frame = new AmqpFrame();
        DispositionFrame dispFields = new DispositionFrame();
        // Role 1 sets the first flag; only the first delivery id is sent, so each disposition
        // covers one message.
        dispFields.setFirstFlag(role == 1);
        dispFields.setSequence(firstDeliveryId);
        dispFields.setActive(settled);
        dispFields.setOutcome(outcome);
        frame.setBody(dispFields);
        frame.setChannel(channelId);
        return frame;
    }

    private AmqpSession findSessionByName(String name)
    {
        // Linear scan that returns the first session with the name, or null.
        for (int i = 0; i < sessions.size(); i++)
        {
            AmqpSession session = (AmqpSession)sessions.get(i);
            if (session.getName().equals(name))
                return session;
        }

        return null;
    }

    private AmqpSession findSessionByRemoteChannel(int channelId)
    {
        for (int i = 0; i < sessions.size(); i++)
        {
            AmqpSession session = (AmqpSession)sessions.get(i);
            if (session.getRemoteChannel() == channelId)
                return session;
        }

        return null;
    }

    private AmqpSession findSessionByLocalChannel(int channelId)
    {
        for (int i = 0; i < sessions.size(); i++)
        {
            AmqpSession session = (AmqpSession)sessions.get(i);
            if (session.getChannel() == channelId)
                return session;
        }

        return null;
    }

    private AmqpLink findLinkByName(String name)
    {
        for (int i = 0; i < links.size(); i++)
        {
            AmqpLink link = (AmqpLink)links.get(i);
            if (link.getName().equals(name))
                return link;
        }

        return null;
    }

    private AmqpLink findLinkByHandle(long handle)
    {
        for (int i = 0; i < links.size(); i++)
        {
            AmqpLink link = (AmqpLink)links.get(i);
            if (link.getHandle() == handle)
                return link;
        }

        return null;
    }

    private TypedValue findReceivedDelivery(long tag, long id)
    {
        // Scans newest first, so a negative id returns the latest delivery for the handle, which
        // continues a multi-frame message.
        for (int i = receivedDeliveries.size() - 1; i >= 0; i--)
        {
            TypedValue msg = (TypedValue)receivedDeliveries.get(i);
            if (msg.getContext().getHandle() != tag)
                continue;

            if (id < 0L)
                return msg;
            // The delivery id is read from the message's first transfer frame.
            if (((TransferFrame)msg.getChild(0).getBody()).getDeliveryId() == id)
                return msg;
        }

        return null;
    }

    private TypedValue findReceivedDeliveryById(long id)
    {
        // Same newest-first scan without the handle filter; used for dispositions, which carry
        // only delivery ids.
        for (int i = receivedDeliveries.size() - 1; i >= 0; i--)
        {
            TypedValue msg = (TypedValue)receivedDeliveries.get(i);
            if (((TransferFrame)msg.getChild(0).getBody()).getDeliveryId() == id)
                return msg;
        }

        return null;
    }

    private String saslErrorText(int auth_code)
    {
        // Maps SASL outcome codes 1 to 4; any other nonzero code gives the generic text.
        switch (auth_code)
        {
        case 1:
            return "Connection authentication failed due to an unspecified problem with the supplied credentials.";

        case 2:
            return "Connection authentication failed due to a system error.";

        case 3:
            return "Connection authentication failed due to a system error that is unlikely to be corrected without intervention.";

        case 4:
            return "Connection authentication failed due to a transient system error.";
        }
        return "Unknown SASL code.";
    }

    private String errorConditionText(Symbol err, int context)
    {
        // Unknown condition names are kept but labelled; for example "x:y" becomes "UNKNOWN ERROR
        // CONDITION 'x:y'".
        String condition = err.getName();
        if (!isKnownCondition(context, condition))
            condition = "UNKNOWN ERROR CONDITION '" + condition + "'";
        String result = "Condition: " + condition;
        if (err.hasDescription())
            result = result + "\r\nDescription: " + err.getDescription();
        if (err.hasInfo())
        {
            result = result + "\r\nInfo:";
            Hashtable info = err.getOptions();
            for (EnumerationIterator enu = MapUtil.keys(info); enu.hasNext();) {
                Object key = enu.next();
                result = result + "\r\n\t" + key + " : " + MapUtil.get(info, key);
            }

        }
        return result;
    }

    private boolean isKnownCondition(int context, String condition)
    {
        // Conditions accepted in every context, whatever frame carried them.
        if ("amqp:internal-error".equals(condition) || "amqp:not-found".equals(condition) || "amqp:unauthorized-access".equals(condition) || "amqp:decode-error".equals(condition) || "amqp:resource-limited-exceeded".equals(condition) || "amqp:not-allowed".equals(condition) || "amqp:invalid-field".equals(condition) || "amqp:not-implemented".equals(condition) || "amqp:resource-locked".equals(condition) || "amqp:precondition-failed".equals(condition) || "amqp:resource-deleted".equals(condition) || "amqp:illegal-state".equals(condition) || "amqp:frame-size-too-small".equals(condition))
            return true;
        // Callers pass 0 for CLOSE, 1 for END and 2 for DETACH errors, and each context adds its
        // own set of names.
        if (context == 0)
        {
            if ("amqp:connection:forced".equals(condition) || "amqp:connection:framing-error".equals(condition) || "amqp:connection:redirect".equals(condition))
                return true;
        } else
        if (context == 1)
        {
            if ("amqp:session:window-violation".equals(condition) || "amqp:session:errant-link".equals(condition) || "amqp:session:handle-in-use".equals(condition) || "amqp:session:unattached-handle".equals(condition))
                return true;
        } else
        if (context == 2 && ("amqp:link:detach-forced".equals(condition) || "amqp:link:transfer-limit-exceeded".equals(condition) || "amqp:link:message-size-exceeded".equals(condition) || "amqp:link:redirect".equals(condition) || "amqp:link:stolen".equals(condition)))
            return true;
        return false;
    }
    private int nextChannelId()
    {
        // Searches for a free channel from nextChannel onward, wrapping at 0xffff; for example
        // with 0 and 1 in use and nextChannel 0, it returns 2.
        int startChannel = nextChannel;
        do
        {
            if (findSessionByLocalChannel(nextChannel) == null)
                return nextChannel;
            // A full cycle without a free channel gives error 603.
            nextChannel = (nextChannel + 1) % 0xffff;
        } while (nextChannel != startChannel);
        throw new ProtocolException(603, "The maximum number of channels has been reached.");
    }
    private long nextLinkHandle()
    {
        // Same search as nextChannelId over link handles, wrapping at 0xffffffff.
        long startHandle = nextLinkHandle;
        do
        {
            if (findLinkByHandle(nextLinkHandle) == null)
                return nextLinkHandle;
            nextLinkHandle = (nextLinkHandle + 1L) % 0xffffffffL;
        } while (nextLinkHandle != startHandle);
        throw new ProtocolException(603, "The maximum number of link handles has been reached.");
    }

    private int indexOfLink(String linkName)
    {
        // Returns -1 when no link has the name.
        for (int i = 0; i < links.size(); i++)
            if (((AmqpLink)links.get(i)).getName().equals(linkName))
                return i;

        return -1;
    }

    private int indexOfSession(String sessionName)
    {
        for (int i = 0; i < sessions.size(); i++)
            if (((AmqpSession)sessions.get(i)).getName().equals(sessionName))
                return i;

        return -1;
    }

    private boolean attachLink(AmqpLink link, boolean cleanupOnError)
    {
        // Sends ATTACH and waits for handleFrame to move the link to state 3.
        try
        {
            sendFrame(buildAttachFrame(link));
            link.setState(1);
            while (link.getState() != 3)
            {
                processEvents();
            }
        }
        catch (Exception e)
        {
            // On failure the link can be unregistered from its session and the connection, so a
            // retry with the same name is not refused as a duplicate.
            if (cleanupOnError)
            {
                if (link.getSession() != null)
                {
                    link.getSession().removeLink(link);
                    link.setSession((AmqpSession)null);
                }
                links.remove(link);
            }
            // Any exception, including an interrupted wait, is wrapped before being rethrown.
            throw new ProtocolException(e);
        }
        return true;
    }

    private void removeSession(AmqpSession session)
    {
        // The session's links lose their session reference and leave the connection list; the
        // session's own link list is not cleared.
        sessions.remove(session);
        for (int i = 0; i < session.getLinkCount(); i++)
        {
            session.getLink(i).setSession((AmqpSession)null);
            links.remove(session.getLink(i));
        }

    }

    private void removeLink(AmqpLink link)
    {
        // The link leaves both the connection list and its session, then drops its session
        // reference.
        links.remove(link);
        link.getSession().removeLink(link);
        link.setSession((AmqpSession)null);
    }
}
