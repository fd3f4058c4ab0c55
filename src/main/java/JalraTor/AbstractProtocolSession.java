/*
 * Runs one client session of a packet-based server protocol. It sends an opening handshake, then
 * turns incoming bytes into packets and routes each packet either to authentication or to query
 * execution, depending on the authentication state. The constructor builds a result sink, a packet
 * reader that reports into that sink, and a raw writer, all tied to the session key and host.
 * initializeContext must be called before flush, and flush before write: flush reads the context,
 * and write uses the authentication processor that flush creates. After a successful login the
 * session pair and connection context are set, and later packets go to the subclass's
 * executeQuery.
 */
package JalraTor;

import java.nio.charset.Charset;

abstract class AbstractProtocolSession implements ByteSink4 {
    /**
     * Lock shared by all sessions so that concurrent constructors never take the same connection
     * id.
     */
    private static Object sequenceLock = new Object();
    /**
     * Largest id handed out, 2^24 - 1 = 16777215; nextConnectionId wraps back to 1 after reaching
     * it.
     */
    private static final int MAX_CONNECTION_ID = (1 << 24) - 1;

    private static int lastConnectionId = 0;

    /**
     * Read from the settings in initializeContext; it sets the packet reader's version and is used
     * to parse the header peeked at in write.
     */
    private long seed;

    /**
     * Null until the first flush; its state decides whether a packet is treated as authentication
     * or as a command.
     */
    private AuthenticationProcessor authProc;

    private final BinaryPacketReader packetReader;

    protected final ResultSink callback;

    protected final RawWriter writer;

    private ServerConnectionBase host;

    protected final String sessionKey;

    protected ProviderSettings context;

    private int connectionId;

    protected ConnectionPair session;

    protected TraceLogger2 traceLog;

    /**
     * Set only after authentication succeeds, which is why write and executeCommand check it for
     * null.
     */
    protected ConnectionContext3 dbHandle;

    public AbstractProtocolSession(ServerConnectionBase host, String sessionKey, TraceLogger2 traceLog) {
        this.host = host;
        this.traceLog = traceLog;
        this.connectionId = nextConnectionId();
        this.sessionKey = sessionKey;
        this.callback = new SessionResultSink(this.sessionKey, this.host);
        this.packetReader = new BinaryPacketReader(this.callback);
        this.writer = new SessionRawWriter(this.sessionKey, this.host, this.callback);
    }

    public ConnectionPair getSession() {
        return session;
    }

    public void initializeContext(ProviderSettings context) {
        this.context = context;
        // Gives the session fresh local settings whose listener ignores every change, then copies
        // the global values in, so per-session edits do not reach the global settings.
        this.context.localSettings = new ConfigKeys(new NoOpListener());
        this.context.localSettings.inheritFrom(this.context.globalSettings);

        // Uses the codec's default seed when no seed key is configured.
        seed = this.context.localSettings.getLong(ConfigKeys.SEED_KEY, MessageCodec2.DEFAULT_SEED);
        packetReader.setVersion(seed);
    }

    /**
     * Sends the initial handshake, once per session.
     */
    @Override
    public void flush() {
        // Repeated calls do nothing; only the first call builds the processor and sends the
        // handshake.
        if (authProc!=null) {
            return;
        }

        authProc = new AuthenticationProcessor(this.sessionKey, context, host);
        // The cast requires the host to be a MySqlRemotingServer; it sits outside the try, so a
        // ClassCastException propagates to the caller.
        authProc.setServerInfo(((MySqlRemotingServer) host).getServerInfo());
        authProc.setLogger(traceLog);

        try {
            // A failure here is only logged; authProc stays set, so a later flush does not retry
            // the handshake.
            byte[] buffer = authProc.createHandshake(0, connectionId, false, context.authSettings);
            host.send(this.sessionKey, buffer, 0, buffer.length);
        } catch (Exception ex) {
            String errorText = StringUtils3.getExceptionMessage(ex);
            traceLog.log(0, sessionKey, errorText);
        }
    }

    /**
     * Notification event indicating the incidence of bytes to a stream.
     *
     * @param buffer the source buffer.
     * @param offset the offset into the buffer.
     * @param length the number of bytes.
     */
    @Override
    public void write(byte[] buffer, int offset, int length) {
        int remaining = length;
        int position = 0;

        // While the server waits for the handshake response, the header is peeked at. A packet
        // whose payload length is 36 or 8 is consumed and authenticated here, before the general
        // loop runs.
        if (authProc.getState() == AuthState.SentScramble) {
            try {
                // A handshake packet of 36 or 8 bytes is handled before the regular packets.
                PacketHeader2 peek = null;
                if ((buffer.length >= 36) || (buffer.length >= 8)) {
                    peek = PacketHeader2.parseHeader(buffer, seed);
                }
                if ((peek != null) && (
                        (peek.payloadLength == 36) ||
                                (peek.payloadLength == 8)
                )
                    ) {
                    // Only payloadLength bytes from the start are fed, and position and remaining
                    // then skip them. For example, with a 50-byte write and a payload length of
                    // 36, 14 bytes are left, starting at position 36.
                    packetReader.feed(buffer, 0, peek.payloadLength);
                    remaining -= peek.payloadLength;
                    position += peek.payloadLength;

                    peek = packetReader.readPacket();

                    host.logPacket(this.sessionKey, peek.payload, 0, peek.payload.length);

                    boolean[] closeConnection = new boolean[]{false};
                    // authenticate may set closeConnection[0]; advance pushes its reply to the
                    // writer.
                    authenticate(peek, closeConnection).advance();
                    if (closeConnection[0]) {
                        if (host.isAllowedSession(sessionKey)) {
                            host.closeSession(sessionKey);
                        }
                        return;
                    }
                }
            } catch (Exception ex) {
                String errorText = ExceptionText.getMessage(ex);
                traceLog.log(0, sessionKey, StringUtils3.describe(ex));
                // Any failure on this path sends one error packet with the sequence that follows
                // 0, then returns without closing the session.
                byte[] message = MessageCodec2.encodeError(PacketHeader2.nextSequence((byte) 0), SqlErrorCode.CONNECTION_LOST.withMessage(errorText), CharsetInfo.DEFAULT_CHARSET);
                new BytesSource(message, writer).advance();
                return;
            }
        }

        // The handshake path above may already have consumed the whole write.
        if (remaining == 0)
            return;

        try {
            // A ChannelException closes the session without logging; any other exception is logged
            // first. Each close is guarded by isAllowedSession.
            packetReader.feed(buffer, position, remaining);
        } catch (ChannelException ex) {
            if (host.isAllowedSession(sessionKey)) {
                host.closeSession(sessionKey);
            }
            return;
        } catch (Exception ex) {
            traceLog.log(0, sessionKey, StringUtils3.describe(ex));
            if (host.isAllowedSession(sessionKey)) {
                host.closeSession(sessionKey);
            }
            return;
        }

        // Drains every complete packet fed so far; readPacket returns null when only a partial
        // packet is buffered.
        while(true) {
            PacketHeader2 packet = null;

            try {
                packet = packetReader.readPacket();
            } catch (Exception ex) {
                traceLog.log(0, sessionKey, StringUtils3.describe(ex));

                if (host.isAllowedSession(sessionKey)) {
                    host.closeSession(sessionKey);
                }
                return;
            }

            // Wait for more data.
            if (null == packet)
                break;



            host.logPacket(this.sessionKey, packet.payload, 0, packet.payload.length);

            // A one-element array lets authenticate or executeCommand signal back to this loop
            // that the session must close.
            boolean[] closeConnection = new boolean[]{false};
            CommandResult sinkResults = null;
            long start = System.currentTimeMillis();
            // The handle is marked Busy only for the command; the finally block resets it to Idle
            // and stamps the activity time, even when the command throws.
            if (dbHandle != null)
                dbHandle.setState(ConnectionState.Busy);
            try {
                sinkResults = executeCommand(packet, closeConnection);
                sinkResults.advance();
            } catch (RuntimeException ex) {
                String message = ExceptionText.getMessage(ex);
                byte[] errorMessage = MessageCodec2.encodeError(PacketHeader2.nextSequence((byte) 0), SqlErrorCode.CONNECTION_LOST.withMessage(message), CharsetInfo.DEFAULT_CHARSET);
                // Send the response to the client.
                new BytesSource(errorMessage, this.writer).advance();

                // A RuntimeException from a command sends an error packet and forces the session
                // to close after this packet.
                closeConnection[0] = true;
                traceLog.log(0, sessionKey, StringUtils3.describe(ex));
            } finally {
                if (dbHandle != null) {
                    dbHandle.setLastActivity(System.currentTimeMillis());
                    dbHandle.setState(ConnectionState.Idle);
                }
            }
            long end;
            if (sinkResults != null) {
                end = System.currentTimeMillis();
                // The result's position serves as the result count; it is logged only when it is
                // non-negative and the session stays open.
                long count = sinkResults.position();
                if (count >= 0) {
                    if (!closeConnection[0]) {
                        traceLog.log(2, sessionKey, ErrorFactory4.format("The {0} was successful: {1} results ({2} ms).", new Object[]{"operation", count, (end - start) }));
                    }
                }
            }
            // Goes on to the next buffered packet unless a close was requested; in that case the
            // session is closed and any bytes left in the reader are not processed.
            if (!closeConnection[0]) {
                continue;
            }

            if (host.isAllowedSession(sessionKey)) {
                host.closeSession(sessionKey);
            }
            break;
        }
    }


    /**
     * Returns ids from 1 to MAX_CONNECTION_ID and never 0. For example, after 16777215 the counter
     * resets to 0 and the next id is 1.
     */
    private static int nextConnectionId() {
        int result;
        synchronized (sequenceLock) {
            if (lastConnectionId >= MAX_CONNECTION_ID) {
                lastConnectionId = 0;
            }
            lastConnectionId = lastConnectionId + 1;
            result = lastConnectionId;
        }
        return result;
    }

    /**
     * Runs a parsed request once the session is authenticated; the caller advances the returned
     * result to send the output.
     */
    protected abstract CommandResult executeQuery(Request2 query);

    /**
     * Performs client authentication
     * @param closeConnection
     */
    protected CommandResult authenticate(PacketHeader2 header, boolean[] closeConnection) {
        // The reply stays empty when the state is neither SentScramble nor AuthSwitch.
        byte [] handshake = new byte [0];

        if (authProc.getState() == AuthState.SentScramble) {
            handshake = authProc.processHandshakeResponse(header.payload, context.localSettings, callback);
        } else {
            if (authProc.getState() == AuthState.AuthSwitch) {
                handshake = authProc.processAuthSwitch(header.payload);
            }
        }

        // Until the processor reports Authenticated, only its reply is sent, and the next packet
        // continues the exchange.
        if (authProc.getState() != AuthState.Authenticated) {
            // Authentication still in progress: send the handshake reply.
            return new BytesSource(handshake, this.writer);
        }

        this.session = new ConnectionPair();

        String defaultUserName = authProc.getUserName();
        // Resolves the authenticated user name to a catalog node and creates the session's
        // connection, owned by the client's remote host.
        BaseDescriptor connection = context.cache.getNode(defaultUserName);
        this.session.currentUser = connection.createConnection();
        this.session.currentUser.setOwner(host.getRemoteHost((Object) sessionKey));

        // Without an authorizer the context is built with no statistics; with one, the authorizer
        // must first accept the node label and auth response.
        if (context.authorizer == null) {
            dbHandle = new SessionConnectionContext(session, context, sessionKey, host, writer, null);
            dbHandle.setSequence(header.sequenceId);
            dbHandle.setCatalog(context.cache);

            boolean isDbPresent = authProc.getDatabase() != null;
            if (isDbPresent) {
                // An unknown database returns an error result before addSession runs, and
                // closeConnection is left false.
                boolean dbExists = dbHandle.databaseExists(authProc.getDatabase());
                if (dbExists == false) {
                    String error = ErrorFactory4.format("Unknown database '{0}'.", new Object[]{authProc.getDatabase()});
                    traceLog.log(0, sessionKey, error);
                    return new ErrorResult(dbHandle, new SqlErrorCode(1049, "42000", error));
                }
                session.currentDatabase = context.cache.getItem(authProc.getDatabase());
            }
        } else {
            try {
                context.authorizer.authorize(sessionKey, connection.getLabel(), authProc.getAuthResponse());
            } catch (Exception ex) {
                SqlErrorCode errorCode = SqlErrorCode.ACCESS_DENIED.withMessage(ExceptionText.getMessage(ex));
                traceLog.log(0, sessionKey, errorCode.getMessage());
                // The error packet's sequence follows the client packet's sequence id, and the
                // session is then flagged for closing.
                byte[] accessDeniedMessage = MessageCodec2.encodeError(PacketHeader2.nextSequence(header.sequenceId), errorCode, CharsetInfo.DEFAULT_CHARSET);

                // Send the response to the client.
                closeConnection[0] = true;

                return new BytesSource(accessDeniedMessage, this.writer);
            }

            // This cast requires the host to also be a SessionHandler.
            dbHandle = new SessionConnectionContext(this.session, context, sessionKey, host, this.writer, ((SessionHandler) host).getStatistics());
            dbHandle.setSequence(header.sequenceId);

            dbHandle.setCatalog(context.cache);

            boolean hasDb = authProc.getDatabase() != null;
            if (hasDb) {
                boolean dbExists = dbHandle.databaseExists(authProc.getDatabase());
                if (dbExists == false) {
                    String error = ErrorFactory4.format("Unknown database '{0}'.", new Object[]{authProc.getDatabase()});
                    traceLog.log(0, sessionKey, error);
                    return new ErrorResult(dbHandle, new SqlErrorCode(1049, "42000", error));
                }
                this.session.currentDatabase = context.cache.getItem(authProc.getDatabase());
            }
        }
        // Reached only when every check above passed; registers the connection context under this
        // session key.
        this.host.addSession(sessionKey, dbHandle);

        return new BytesSource(handshake, this.writer);
    }

    private CommandResult executeCommand(PacketHeader2 packet, boolean[] closeConnection) {
        if (authProc.getState() == AuthState.Authenticated) {
            Request2 query;
            // Uses the session context's charset when one exists, otherwise the default charset.
            Charset characterSet = dbHandle != null ?
                    dbHandle.getCharset() : CharsetInfo.DEFAULT_CHARSET;

            try
            {
                query = Request2.parse(packet.payload, characterSet);
            } catch (PacketException ex) {
                traceLog.log(0, sessionKey, ErrorFactory4.format("The query failed: '{0}'.", new Object[]{StringUtils3.describe(ex)}));
                byte[] newPacket = MessageCodec2.encodeError(PacketHeader2.nextSequence(packet.sequenceId), SqlErrorCode.CONNECTION_LOST.withMessage(ErrorFactory4.format("The query failed: '{0}'.", new Object[]{ExceptionText.getMessage(ex)})), characterSet);
                return new BytesSource(newPacket, this.writer);
            }

            return executeQuery(query);
        } else {
            return authenticate(packet, closeConnection);
        }
    }

    /**
     * Change listener that discards every key/value notification; it is used for the session's
     * local settings.
     */
    public class NoOpListener implements NameValueCallback {
        protected NoOpListener() {
        }

        @Override
        public void accept(String k, String v) {
        }
    }

}
