package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import net.luminis.tls.NewSessionTicket;
import net.luminis.tls.ProtectionKeysType;
import net.luminis.tls.engine.ServerMessageSender;
import net.luminis.tls.engine.TlsMessageParser;
import net.luminis.tls.engine.TlsServerEngine;
import net.luminis.tls.engine.TlsServerEngineFactory;
import net.luminis.tls.engine.TlsStatusEventHandler;
import net.luminis.tls.extension.Extension;
import net.luminis.tls.handshake.CertificateMessage;
import net.luminis.tls.handshake.CertificateVerifyMessage;
import net.luminis.tls.handshake.EncryptedExtensions;
import net.luminis.tls.handshake.FinishedMessage;
import net.luminis.tls.handshake.NewSessionTicketMessage;
import net.luminis.tls.handshake.ServerHello;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * The QUIC packet protection of RFC 9001, Appendix A.
 */
class PacketContextTest {

	private static byte[] hex(String s) {
		return ByteUtil.decodeHex(ByteUtil.toBytes(s));
	}

	@Test
	void derivesTheInitialKeysFromTheConnectionId() throws Exception {
		PacketContext context = new PacketContext(null);
		context.setInitialConnectionId(hex("8394c8f03e515708"));
		TlsRecordCipher client = context.getWriteKeys();
		assertArrayEquals(hex("1f369613dd76d5467730efcbe3b1a22d"), client.clientKey);
		assertArrayEquals(hex("fa044b2f42a3fd3b46fb255c"), client.iv);
		assertArrayEquals(hex("9f50449e04a0e810283a1e9933adedd2"), client.headerKey);
		byte[] mask = client.decryptRecord(hex("d1b1c98dd7689fb8ec11d242b123dc9b"));
		assertArrayEquals(hex("437b9aec36"), ByteUtil.copy(mask, 0, 5));
		TlsRecordCipher server = context.getReadKeys();
		assertArrayEquals(hex("cf3a5331653c364c88f0f379b6067e37"), server.clientKey);
		assertArrayEquals(hex("0ac1493ca1905853b0bba03e"), server.iv);
		assertArrayEquals(hex("c206b8d9b9f0f37644430b490eeaa314"), server.headerKey);
	}

	@Test
	void opensTheServersInitialPacket() {
		PacketContext context = new PacketContext(null);
		context.setInitialConnectionId(hex("8394c8f03e515708"));
		byte[] packet = hex("cf000000010008f067a5502a4262b5004075c0d95a482cd0991cd25b0aac406a"
				+ "5816b6394100f37a1c69797554780bb38cc5a99f5ede4cf73c3ec2493a1839b3"
				+ "dbcba3f6ea46c5b7684df3548e7ddeb9c3bf9c73cc3f3bded74b562bfb19fb84"
				+ "022f8ef4cdd93795d77d06edbb7aaf2f58891850abbdca3d20398c276456cbc4"
				+ "2158407dd074ee");
		QuicPacket read = QuicPacket.read(new VarIntBuffer(packet), context);
		assertTrue(read instanceof InitialPacket);
		assertEquals(1L, read.getNumericValue());
		assertTrue(read.getItems().get(1) instanceof CryptoFrame);
	}

	@Test
	void computesTheRetryIntegrityTag() {
		PacketContext context = new PacketContext(null);
		byte[] packet = hex("ff000000010008f067a5502a4262b5746f6b656e04a265ba2eff4d829058fb3f0f2496ba");
		RetryPacket retry = (RetryPacket) QuicPacket.read(new VarIntBuffer(packet), context);
		assertArrayEquals(retry.getIntegrityTag(), context.computeRetryIntegrityTag(hex("8394c8f03e515708"), retry.getIntegrityData()));
	}

	/**
	 * A client connection that keeps what its TLS session hands it, and decides on the server
	 * certificate as its owner would.
	 */
	static class ClientConnection extends QuicConnection {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		boolean confirmed = false;
		boolean acceptCertificate;
		String checkedSubject = null;

		ClientConnection(boolean acceptCertificate) {
			super(null, new Object(), null);
			setRemoteHost("quic.test");
			this.acceptCertificate = acceptCertificate;
		}

		@Override
		public void isTextSafe(byte[] content) {
			sent.write(content, 0, content.length);
		}

		@Override
		public void onHandshakeConfirmed() {
			confirmed = true;
		}

		@Override
		public void onCertificateCheck(byte[] derData, String subject, String issuer, String status, boolean[] accept) {
			checkedSubject = subject;
			accept[0] = acceptCertificate;
		}
	}

	/**
	 * A TLS 1.3 server over agent15's server engine, whose flights are kept per encryption level.
	 */
	static class Server implements ServerMessageSender, TlsStatusEventHandler {
		ByteArrayOutputStream initial = new ByteArrayOutputStream();
		ByteArrayOutputStream handshake = new ByteArrayOutputStream();
		TlsServerEngine engine;
		boolean finished = false;

		Server() throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			X500Principal name = new X500Principal("CN=quic.test");
			X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					BigInteger.ONE, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name,
					keys.getPublic()).addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false,
							new GeneralNames(new GeneralName(GeneralName.dNSName, "quic.test")))
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry("server", keys.getPrivate(), "secret".toCharArray(), new java.security.cert.Certificate[] { certificate });
			engine = new TlsServerEngineFactory(store, "server", "secret".toCharArray()).createServerEngine(this, this);
			final byte[] params = hex("04048000ffff");
			engine.addServerExtensions(new Extension() {
				@Override
				public byte[] getBytes() {
					return ByteUtil.concat(new byte[] { 0, 0x39, 0, (byte) params.length }, params);
				}
			});
		}

		void receive(byte[] data, ProtectionKeysType level) throws Exception {
			new TlsMessageParser().parseAndProcessHandshakeMessage(ByteBuffer.wrap(data), engine, level);
		}

		public void send(ServerHello message) {
			initial.write(message.getBytes(), 0, message.getBytes().length);
		}

		public void send(EncryptedExtensions message) {
			handshake.write(message.getBytes(), 0, message.getBytes().length);
		}

		public void send(CertificateMessage message) {
			handshake.write(message.getBytes(), 0, message.getBytes().length);
		}

		public void send(CertificateVerifyMessage message) {
			handshake.write(message.getBytes(), 0, message.getBytes().length);
		}

		public void send(FinishedMessage message) {
			handshake.write(message.getBytes(), 0, message.getBytes().length);
		}

		public void send(NewSessionTicketMessage message) {
		}

		public void earlySecretsKnown() {
		}

		public void handshakeSecretsKnown() {
		}

		public void handshakeFinished() {
			finished = true;
		}

		public void newSessionTicketReceived(NewSessionTicket ticket) {
		}

		public void extensionsReceived(List<Extension> extensions) {
			engine.setSelectedApplicationLayerProtocol("h3");
		}

		public boolean isEarlyDataAccepted() {
			return false;
		}
	}

	@Test
	void runsTheHandshakeAndDerivesTheServersKeys() throws Exception {
		Server server = new Server();
		ClientConnection connection = new ClientConnection(true);
		PacketContext context = connection.getTlsSession();
		context.setAlpn("h3");
		server.receive(context.startHandshake(new TransportParameters()), ProtectionKeysType.None);

		context.processCryptoData(server.initial.toByteArray());
		assertTrue(context.hasHandshakeKeys());
		context.computeHandshakeKeys();
		assertArrayEquals(server.engine.getServerHandshakeTrafficSecret(), context.getDecryptionKeys().secret);
		assertArrayEquals(server.engine.getClientHandshakeTrafficSecret(), context.getEncryptionKeys().secret);

		byte[] flight = server.handshake.toByteArray();
		context.processCryptoData(ByteUtil.copy(flight, 0, 100));
		assertTrue(!context.hasAppKeys());
		context.processCryptoData(ByteUtil.copy(flight, 100, flight.length - 100));
		assertEquals("CN=quic.test", connection.checkedSubject);
		assertTrue(connection.confirmed);
		assertNotNull(context.getPeerParameters());
		assertEquals(65535, context.getPeerParameters().initialMaxData);

		server.receive(connection.sent.toByteArray(), ProtectionKeysType.Handshake);
		assertTrue(server.finished);
		context.computeAppKeys();
		assertArrayEquals(server.engine.getServerApplicationTrafficSecret(), context.getReadCipher().secret);
		assertArrayEquals(server.engine.getClientApplicationTrafficSecret(), context.getWriteCipher().secret);
	}

	@Test
	void stopsTheHandshakeWhenTheOwnerRefusesTheCertificate() throws Exception {
		Server server = new Server();
		ClientConnection connection = new ClientConnection(false);
		PacketContext context = connection.getTlsSession();
		context.setAlpn("h3");
		server.receive(context.startHandshake(new TransportParameters()), ProtectionKeysType.None);
		context.processCryptoData(server.initial.toByteArray());
		assertThrows(ProtocolException.class, () -> context.processCryptoData(server.handshake.toByteArray()));
		assertTrue(!context.hasAppKeys());
		assertEquals(0, connection.sent.size());
	}
}
