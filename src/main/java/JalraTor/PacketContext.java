package JalraTor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.luminis.tls.NewSessionTicket;
import net.luminis.tls.ProtectionKeysType;
import net.luminis.tls.TlsConstants.CipherSuite;
import net.luminis.tls.TlsConstants.NamedGroup;
import net.luminis.tls.engine.ClientMessageSender;
import net.luminis.tls.engine.TlsClientEngine;
import net.luminis.tls.engine.TlsClientEngineFactory;
import net.luminis.tls.engine.TlsMessageParser;
import net.luminis.tls.engine.TlsStatusEventHandler;
import net.luminis.tls.extension.ApplicationLayerProtocolNegotiationExtension;
import net.luminis.tls.extension.Extension;
import net.luminis.tls.extension.UnknownExtension;
import net.luminis.tls.handshake.CertificateMessage;
import net.luminis.tls.handshake.CertificateVerifyMessage;
import net.luminis.tls.handshake.ClientHello;
import net.luminis.tls.handshake.FinishedMessage;

/**
 * The TLS 1.3 session of a QUIC client connection (RFC 9001): the handshake runs in agent15's
 * client engine over the CRYPTO streams, and the packet protection keys of each level (Initial,
 * 0-RTT, Handshake, 1-RTT and its key updates) are derived from its secrets.
 */
class PacketContext implements ClientMessageSender, TlsStatusEventHandler {
	private static final byte[] INITIAL_SALT = ByteUtil.decodeHex(ByteUtil.toBytes("38762cf7f55934b34d179ae6a4c80cadccbb7f0a"));
	private static final byte[] RETRY_KEY = ByteUtil.decodeHex(ByteUtil.toBytes("be0c690b9f66575a1d766b54e368c84e"));
	private static final byte[] RETRY_NONCE = ByteUtil.decodeHex(ByteUtil.toBytes("461599d35d632bf2239825bb"));
	private static final int TRANSPORT_PARAMETERS_EXTENSION = 0x39;

	private QuicConnection connection;
	private String serverName = null;
	private String alpn = null;

	private TlsClientEngine engine = null;
	private TlsMessageParser parser = new TlsMessageParser();
	private byte[] clientHello = null;
	private byte[] pendingCrypto = SettingsBase.EMPTY_BYTES;
	private byte[] pendingFlight = SettingsBase.EMPTY_BYTES;
	private TransportParameters peerParams = null;

	private TlsRecordCipher initialWrite = null;
	private TlsRecordCipher initialRead = null;
	private TlsRecordCipher earlyKeys = null;
	private TlsRecordCipher handshakeWrite = null;
	private TlsRecordCipher handshakeRead = null;
	private TlsRecordCipher appWrite = null;
	private TlsRecordCipher appRead = null;
	private TlsRecordCipher oldAppRead = null;
	private boolean handshakeSecrets = false;
	private boolean appSecrets = false;

	private int keyPhase = 0;
	private boolean keyUpdateInProgress = false;
	private long keyUpdatePacketNumber = 0;
	private long oldKeysExpiry = 0;

	public PacketContext(QuicConnection connection) {
		this.connection = connection;
	}

	public void reset() {
		engine = null;
		parser = new TlsMessageParser();
		clientHello = null;
		pendingCrypto = SettingsBase.EMPTY_BYTES;
		pendingFlight = SettingsBase.EMPTY_BYTES;
		peerParams = null;
		initialWrite = null;
		initialRead = null;
		earlyKeys = null;
		handshakeWrite = null;
		handshakeRead = null;
		appWrite = null;
		appRead = null;
		oldAppRead = null;
		handshakeSecrets = false;
		appSecrets = false;
		keyPhase = 0;
		keyUpdateInProgress = false;
		keyUpdatePacketNumber = 0;
		oldKeysExpiry = 0;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setAlpn(String alpn) {
		this.alpn = alpn;
	}

	/**
	 * The ClientHello, with the local transport parameters in its quic_transport_parameters
	 * extension. A second call (after a Retry) returns the same ClientHello.
	 */
	public byte[] startHandshake(TransportParameters localParams) {
		if (clientHello != null) {
			return clientHello;
		}
		final byte[] encoded = localParams.encode();
		engine = TlsClientEngineFactory.createClientEngine(this, this);
		engine.setCompatibilityMode(false);
		engine.addSupportedCiphers(Arrays.asList(CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384,
				CipherSuite.TLS_CHACHA20_POLY1305_SHA256));
		engine.setServerName(serverName != null && serverName.length() > 0 ? serverName : connection.getRemoteHost());
		if (alpn != null && alpn.length() > 0) {
			engine.add(new ApplicationLayerProtocolNegotiationExtension(alpn));
		}
		engine.setTrustManager(new X509TrustManager() {
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				checkCertificate(chain, authType);
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("A QUIC client checks no client certificates.");
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		});
		engine.add(new Extension() {
			@Override
			public byte[] getBytes() {
				byte[] header = { 0, (byte) TRANSPORT_PARAMETERS_EXTENSION, (byte) (encoded.length >> 8), (byte) encoded.length };
				return ByteUtil.concat(header, encoded);
			}
		});
		try {
			engine.startHandshake(NamedGroup.secp256r1);
		} catch (IOException e) {
			throw new ProtocolException(e);
		}
		return clientHello;
	}

	/**
	 * The server's chain is checked against the JDK's trusted certificates; the connection's
	 * onCertificateCheck sees the outcome and may accept a chain that failed, or refuse one that
	 * passed.
	 */
	private void checkCertificate(X509Certificate[] chain, String authType) throws CertificateException {
		CertificateException error = null;
		String status = "Certificate is trusted.";
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			error = e;
			status = e.getMessage();
		} catch (GeneralSecurityException e) {
			error = new CertificateException(e);
			status = e.getMessage();
		}
		boolean[] accept = { error == null };
		connection.onCertificateCheck(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
				chain[0].getIssuerX500Principal().getName(), status, accept);
		if (!accept[0]) {
			throw error != null ? error : new CertificateException("Server not trusted by the user");
		}
	}

	/**
	 * The Initial keys, from the Destination Connection ID of the client's first Initial packet
	 * (RFC 9001, section 5.2).
	 */
	public void setInitialConnectionId(byte[] connectionId) {
		try {
			byte[] initialSecret = extract(INITIAL_SALT, connectionId);
			byte[] clientSecret = CipherParams.expandLabel(3, initialSecret, ByteUtil.toBytes("client in"), SettingsBase.EMPTY_BYTES, 32, TlsConstants.HKDF_LABEL_PREFIX);
			byte[] serverSecret = CipherParams.expandLabel(3, initialSecret, ByteUtil.toBytes("server in"), SettingsBase.EMPTY_BYTES, 32, TlsConstants.HKDF_LABEL_PREFIX);
			initialWrite = TlsRecordCipher.createCipher(clientSecret, null);
			initialRead = TlsRecordCipher.createCipher(serverSecret, null);
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
	}

	private static byte[] extract(byte[] salt, byte[] keyMaterial) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(salt, "HmacSHA256"));
		return mac.doFinal(keyMaterial);
	}

	/**
	 * The Retry Integrity Tag (RFC 9001, section 5.8): AES-128-GCM over nothing, with the Retry
	 * pseudo-packet (the original Destination Connection ID, length-prefixed, and the Retry packet
	 * up to its tag) as the associated data.
	 */
	public byte[] computeRetryIntegrityTag(byte[] originalConnectionId, byte[] retryData) {
		try {
			byte[] pseudoPacket = ByteUtil.concat(ByteUtil.concat(new byte[] { (byte) originalConnectionId.length }, originalConnectionId), retryData);
			CipherParams aead = TlsRecordCipher.aes128GcmSuite();
			aead.setKey(RETRY_KEY, SettingsBase.EMPTY_BYTES);
			aead.initAead(RETRY_NONCE, pseudoPacket, null);
			return aead.process(SettingsBase.EMPTY_BYTES);
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
	}

	/**
	 * Hands the complete handshake messages in the CRYPTO data to the engine; a message split over
	 * CRYPTO frames waits for its rest.
	 */
	public void processCryptoData(byte[] data) {
		pendingCrypto = ByteUtil.concat(pendingCrypto, data);
		ByteBuffer buffer = ByteBuffer.wrap(pendingCrypto);
		try {
			while (buffer.remaining() >= 4) {
				int start = buffer.position();
				int length = ((buffer.get(start + 1) & 0xFF) << 16) | ((buffer.get(start + 2) & 0xFF) << 8) | (buffer.get(start + 3) & 0xFF);
				if (buffer.remaining() < 4 + length) {
					break;
				}
				int type = buffer.get(start) & 0xFF;
				ProtectionKeysType level = type == 2 ? ProtectionKeysType.None : (type == 4 ? ProtectionKeysType.Application : ProtectionKeysType.Handshake);
				parser.parseAndProcessHandshakeMessage(buffer, engine, level);
				buffer.position(start + 4 + length);
			}
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
		pendingCrypto = ByteUtil.copy(pendingCrypto, buffer.position(), buffer.remaining());
	}

	public TransportParameters getPeerParameters() {
		return peerParams;
	}

	public Hashtable getNegotiatedInfo() {
		if (engine == null || !handshakeSecrets) {
			return null;
		}
		CipherSuite suite = engine.getSelectedCipher();
		Hashtable info = new Hashtable();
		info.put("SSLNegotiatedVersion", "TLS 1.3");
		info.put("SSLNegotiatedCipherSuite", suite.name());
		info.put("SSLNegotiatedCipher", suite == CipherSuite.TLS_CHACHA20_POLY1305_SHA256 ? "CHACHA20" : "AES");
		info.put("SSLNegotiatedKeySize", suite == CipherSuite.TLS_AES_128_GCM_SHA256 ? "128" : "256");
		info.put("SSLNegotiatedKeyExchange", "ECDHE");
		info.put("SSLNegotiatedKeyExchangeSize", "256");
		return info;
	}

	private CipherParams selectedSuite() throws Exception {
		CipherSuite suite = engine.getSelectedCipher();
		if (suite == CipherSuite.TLS_AES_256_GCM_SHA384) {
			return TlsRecordCipher.aes256GcmSuite();
		}
		if (suite == CipherSuite.TLS_CHACHA20_POLY1305_SHA256) {
			return TlsRecordCipher.chacha20Suite();
		}
		return TlsRecordCipher.aes128GcmSuite();
	}

	public TlsRecordCipher getWriteKeys() {
		return initialWrite;
	}

	public TlsRecordCipher getReadKeys() {
		return initialRead;
	}

	public TlsRecordCipher getWriteState() {
		if (earlyKeys == null) {
			throw new ProtocolException("No 0-RTT keys: no session is resumed.");
		}
		return earlyKeys;
	}

	public TlsRecordCipher getReadState() {
		return getWriteState();
	}

	public boolean hasHandshakeKeys() {
		return handshakeSecrets;
	}

	public void computeHandshakeKeys() throws Exception {
		if (handshakeWrite != null) {
			return;
		}
		if (!handshakeSecrets) {
			throw new ProtocolException("The handshake secrets are not known yet.");
		}
		CipherParams suite = selectedSuite();
		handshakeWrite = TlsRecordCipher.createCipher(engine.getClientHandshakeTrafficSecret(), suite);
		handshakeRead = TlsRecordCipher.createCipher(engine.getServerHandshakeTrafficSecret(), suite);
	}

	public TlsRecordCipher getEncryptionKeys() {
		return handshakeWrite;
	}

	public TlsRecordCipher getDecryptionKeys() {
		return handshakeRead;
	}

	public boolean hasAppKeys() {
		return appSecrets;
	}

	public void computeAppKeys() throws Exception {
		if (appWrite != null) {
			return;
		}
		if (!appSecrets) {
			throw new ProtocolException("The application secrets are not known yet.");
		}
		CipherParams suite = selectedSuite();
		appWrite = TlsRecordCipher.createCipher(engine.getClientApplicationTrafficSecret(), suite);
		appRead = TlsRecordCipher.createCipher(engine.getServerApplicationTrafficSecret(), suite);
	}

	public TlsRecordCipher getWriteCipher() {
		return appWrite;
	}

	public TlsRecordCipher getReadCipher() {
		return appRead;
	}

	public TlsRecordCipher getOldReadCipher() {
		return oldAppRead;
	}

	public int getKeyPhase() {
		return keyPhase;
	}

	/**
	 * The next generation of 1-RTT keys (RFC 9001, section 6); the old read keys stay until
	 * discardOldKeys, for packets sent before the update.
	 */
	public void updateKeys() throws Exception {
		oldAppRead = appRead;
		appRead = TlsRecordCipher.nextGeneration(appRead);
		appWrite = TlsRecordCipher.nextGeneration(appWrite);
	}

	/**
	 * The phase that the peer's packet number switched to; the old keys are kept for three probe
	 * timeouts.
	 */
	public void setKeyPhase(long packetNumber, int phase) {
		keyPhase = phase;
		keyUpdatePacketNumber = packetNumber;
		keyUpdateInProgress = true;
		long maxAckDelay = peerParams == null ? 0 : peerParams.maxAckDelay;
		oldKeysExpiry = System.currentTimeMillis() + 3 * connection.getRttEstimator().getProbeTimeout(maxAckDelay);
	}

	public boolean isKeyUpdateInProgress() {
		return keyUpdateInProgress;
	}

	public long getKeyUpdatePacketNumber() {
		return keyUpdatePacketNumber;
	}

	public long getOldKeysExpiry() {
		return oldKeysExpiry;
	}

	public void discardOldKeys() {
		oldAppRead = null;
		keyUpdateInProgress = false;
	}

	/**
	 * A received packet that waits for an ACK wakes the sender, so that the ACK goes out without
	 * waiting for the pacing delay.
	 */
	public void markAckPending(int level, boolean immediate, boolean pending) {
		if (immediate || pending) {
			connection.dispatchEvents();
		}
	}

	@Override
	public void send(ClientHello message) {
		clientHello = message.getBytes();
	}

	/**
	 * The client's Handshake flight goes out as one CRYPTO frame: a Certificate and
	 * CertificateVerify asked for by the server wait for the Finished that ends it.
	 */
	@Override
	public void send(FinishedMessage message) {
		byte[] flight = ByteUtil.concat(pendingFlight, message.getBytes());
		pendingFlight = SettingsBase.EMPTY_BYTES;
		connection.isTextSafe(flight);
	}

	@Override
	public void send(CertificateMessage message) {
		pendingFlight = ByteUtil.concat(pendingFlight, message.getBytes());
	}

	@Override
	public void send(CertificateVerifyMessage message) {
		pendingFlight = ByteUtil.concat(pendingFlight, message.getBytes());
	}

	@Override
	public void earlySecretsKnown() {
		try {
			earlyKeys = TlsRecordCipher.createCipher(engine.getClientEarlyTrafficSecret(), selectedSuite());
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
	}

	@Override
	public void handshakeSecretsKnown() {
		handshakeSecrets = true;
	}

	@Override
	public void handshakeFinished() {
		appSecrets = true;
		connection.onHandshakeConfirmed();
	}

	@Override
	public void newSessionTicketReceived(NewSessionTicket ticket) {
	}

	@Override
	public void extensionsReceived(List<Extension> extensions) {
		for (Extension extension : extensions) {
			if (extension instanceof UnknownExtension && ((UnknownExtension) extension).getType() == TRANSPORT_PARAMETERS_EXTENSION) {
				TransportParameters params = new TransportParameters();
				byte[] data = ((UnknownExtension) extension).getData();
				params.decode(ByteUtil.copy(data, 4, data.length - 4));
				peerParams = params;
			}
		}
	}

	@Override
	public boolean isEarlyDataAccepted() {
		return false;
	}
}
