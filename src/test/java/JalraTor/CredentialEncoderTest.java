package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CredentialEncoderTest {

	@Test
	void passwordsAreStoredAsMySqlNativeHashes() {
		CredentialEncoder encoder = new CredentialEncoder(null);
		assertEquals("*2470C0C06DEE42FD1618BB99005ADCA2EC9D1E19", encoder.encode("password"));
		assertEquals("", encoder.encode(""));
	}
}
