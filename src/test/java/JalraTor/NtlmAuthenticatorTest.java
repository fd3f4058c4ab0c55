package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class NtlmAuthenticatorTest {

	// The server challenge of the MS-NLMP examples, in a CHALLENGE message asking for Unicode.
	private static byte[] challenge() {
		byte[] message = new byte[48];
		System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.ISO_8859_1), 0, message, 0, 8);
		message[8] = 2;
		message[20] = 0x01;
		message[21] = (byte) 0x82;
		byte[] server = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef };
		System.arraycopy(server, 0, message, 24, 8);
		return message;
	}

	private static int le(byte[] data, int offset, int count) {
		int value = 0;
		for (int i = count - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}

	private static byte[] field(byte[] message, int at) {
		int offset = le(message, at + 4, 4);
		return Arrays.copyOfRange(message, offset, offset + le(message, at, 2));
	}

	private static byte[] hex(String text) {
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	private NtlmAuthenticator authenticator() {
		NtlmAuthenticator ntlm = new NtlmAuthenticator(null, new Object());
		ntlm.setUser("Domain\\User");
		ntlm.setPassword("Password");
		return ntlm;
	}

	@Test
	void answersTheChallengeWithTheNtlmV1ResponsesOfTheSpecification() {
		NtlmAuthenticator ntlm = authenticator();
		ntlm.generateNegotiate();
		byte[] negotiate = Base64.getMimeDecoder().decode(ntlm.getNegotiateMessage());
		assertEquals(1, le(negotiate, 8, 4));
		ntlm.setChallenge(Base64.getEncoder().encode(challenge()));
		ntlm.generateAuthenticate();
		byte[] message = Base64.getMimeDecoder().decode(ntlm.getAuthenticateMessage());
		assertEquals(3, le(message, 8, 4));
		assertArrayEquals(hex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13"), field(message, 12));
		assertArrayEquals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"), field(message, 20));
		assertEquals("Domain", new String(field(message, 28), StandardCharsets.UTF_16LE));
		assertEquals("User", new String(field(message, 36), StandardCharsets.UTF_16LE));
	}

	@Test
	void withoutAnLmResponseNtlmV1SendsTheNtResponseTwice() {
		NtlmAuthenticator ntlm = authenticator();
		ntlm.applyConfigProperty("m_ntlmNoLMResponseNTLMv1=true");
		ntlm.setChallenge(Base64.getEncoder().encode(challenge()));
		ntlm.generateAuthenticate();
		byte[] message = Base64.getMimeDecoder().decode(ntlm.getAuthenticateMessage());
		assertArrayEquals(field(message, 20), field(message, 12));
	}

	@Test
	void ntlmV2ProvesTheKeyOverTheBlobItSends() throws Exception {
		NtlmAuthenticator ntlm = authenticator();
		ntlm.setLmResponseMode(2);
		ntlm.setChallenge(Base64.getEncoder().encode(challenge()));
		ntlm.generateAuthenticate();
		byte[] response = field(Base64.getMimeDecoder().decode(ntlm.getAuthenticateMessage()), 20);
		// NTOWFv2 of the specification's user, domain and password.
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacMD5");
		mac.init(new javax.crypto.spec.SecretKeySpec(hex("0c868a403bfd7a93a3001ef22ef02e3f"), "HmacMD5"));
		mac.update(Arrays.copyOfRange(challenge(), 24, 32));
		mac.update(Arrays.copyOfRange(response, 16, response.length));
		assertArrayEquals(mac.doFinal(), Arrays.copyOf(response, 16));
	}

	@Test
	void aChallengeThatIsNotNtlmIsRefused() {
		NtlmAuthenticator ntlm = authenticator();
		ntlm.setChallenge(Base64.getEncoder().encode(new byte[40]));
		assertThrows(ProtocolException.class, ntlm::generateAuthenticate);
	}
}
