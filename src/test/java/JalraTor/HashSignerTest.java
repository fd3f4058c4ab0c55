package JalraTor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class HashSignerTest {

	/**
	 * A PKCS #12 store made by keytool (JDK 17) with the password "changeit": one 1024-bit DSA key
	 * and its self-signed certificate under the alias "signer".
	 */
	private static final byte[] STORE = Base64.getDecoder().decode(
			"MIIGVAIBAzCCBf4GCSqGSIb3DQEHAaCCBe8EggXrMIIF5zCCAj4GCSqGSIb3DQEHAaCCAi8EggIrMIICJzCCAiMGCyqGSIb3" +
			"DQEMCgECoIIB0DCCAcwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFCwtdvx7+IU6XRrtpMBRJxoZjV6qAgInEAIB" +
			"IDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQuoSlksdQGpLDiHNWRH8/HwSCAWBmnWsCIv9eqaLGMx/TcVDzxU+kbNsi" +
			"IN1kBobhLqj4jz0FwcRsp2/ip5j81WwGFqIWvQYuxSmd+qlZrJ04g6sU/5jFilK5E7tpVdI3DfMvUgqqNRUXUQHVzEiTvJdp" +
			"3A4OAsdJ65wuGfdqCPyrJxxvCj+5KH6/4DO0K144RaDgP0opEg36xwXdSGGBPrPmU/CncmDQBuBTa08V9wWbk7ZZJPhlOIVc" +
			"3mXwbFiFrgpCZheyLpDoxnE3ktOgYyZO2MNEXT0Wc6PCIgBzQlRcFjfks/Cd/hCrX85BtAGkhZklLFBgPln+XffP4QMEsGYL" +
			"GJwoRR1kh/kZ5qjUjgVQNhFM1TLuXh2K1gvV71zHjNhJ8D/Fhi7pxIq4f5uYXHP7+g3TEfh8GOvQgHLAOqvagQzUvuLQRPHh" +
			"BHSok1SQLhV6Lku4lvaZ6S+Vs3eMB5nui+1kBmEL6PqqZzg+AtgMPNfGMUAwGwYJKoZIhvcNAQkUMQ4eDABzAGkAZwBuAGUA" +
			"cjAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3NDc0MzU2MTM4MIIDoQYJKoZIhvcNAQcGoIIDkjCCA44CAQAwggOHBgkqhkiG" +
			"9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFOreBIgAsLyHZ4uVKYun8sUgtZqxAgInEAIBIDAMBggqhkiG" +
			"9w0CCQUAMB0GCWCGSAFlAwQBKgQQD6cWMH8g/oR4G8a0jG0CqoCCAxDOwMCrfOrB0WaJLGU8cc4FqHRJ0JYK8IUjs4oKS2PQ" +
			"8jn4UAwVx8reUYL1emzIIQYrrNW3cl0eSY6QYFJlvSbrpazC57eeWficvnyxrXhdn1pF1sM0gAFpHA7T+hihpO4zkRQ5VWr6" +
			"USrTBQk0l9PVUln/ZF8BJd+htJigkeAeSxjYYZR1VrXL2zI2R6KQM450nZri9LzDGJxATVpAJAYaHfn5Y2Wpnzxoj1UbJsWu" +
			"mJSTU7pRklIBhcYkTTpZzZb/HsS2ELKrpg9XMsO6IIlQUdo7QtSAT6hzLec4NbxmCSw5dw7fUZTpng4JCJ6WIodtcDcxxJcB" +
			"IXPLnqdno82q/zhFUe/KVB6FtYl2/Gx34n0yz5jVsiXWoavbpqnp4LMNZ4M1b1Wh/5Nm8ufUHkS/I6Gu+tlYgZ6sLSQzmm5g" +
			"gQtxU0SGa5K5rQ2LiY3iA6z2sZK64bCWlHaSmiVJFiJ60Zs/VFP3aPWRB9Hi6GhX82q6jErAwHs/WDhCrthMWVrhduoivPAy" +
			"JH41pgsOci+2YCtkzRTNntp0acHBvV9+G3P91KVz4YhYFs0O6LcdUyG86YiN35icrT4BaYpzCvRl71zllzh7if+ChBPwZuPu" +
			"qP1rredh9Nrxg7nKXduA9ITOaL/50+8BODP+3N+siNkFBZMEmylATisyFZisBeFZwtBJbRBDU99QWMrvCN/gTAeZYdekLz2D" +
			"LR0SnWKcjuXjqYGUiwcPgltV9it62ZlS7C+aD5pnoOtUDLGlCR4nDnG9PA9NrhGEvaP1HQ4dLk2Hll3H3/dEvWABM7l5NZso" +
			"Na4B9m46rvcO8L4SbkX7GbifsbiuRHzXrg50oEzLbaFoYBC9G9HwloTTGmZ3YXvlQSb4uae5dQb+3xW3jzv++OCttU00jJUc" +
			"CWFkhbMej7q2pGd1sA8bb8GMbFhTYdgSGVpRmZd7kbTWkEbwP/6fXVh/aqenn9CfM9C0m6r7gvALn9EhPwzlNVX9Jn+Esa/V" +
			"G45w4dOjynw3TOBiIlx3WZlgjDNYY3Aa2HojVJfI6pc8ME0wMTANBglghkgBZQMEAgEFAAQgpcmm3t2DujaZ4EsZdxKWJXGg" +
			"Hfdo/migAHXsRoUc1PMEFNV2hGs7Gxs3X1pAPHzlXjRw6whfAgInEA==");

	@Test
	void aCertificateAloneSignsWithItsPrivateKey() throws Exception {
		Certificate2 certificate = new Certificate2(3, STORE, "changeit", "*", "changeit");
		byte[] data = "hello".getBytes(StandardCharsets.US_ASCII);
		HashSigner signer = new HashSigner(null, new Object());
		signer.setCertificate(certificate);
		signer.setInputData(data);
		signer.sign();

		Signature jdk = Signature.getInstance("SHA256withDSAinP1363Format");
		jdk.initVerify(certificate.getPublicKey());
		jdk.update(data);
		assertTrue(jdk.verify(signer.getHashSignature()));
	}

	@Test
	void aSignatureMadeInBase64ModeVerifies() throws Exception {
		Certificate2 certificate = new Certificate2(3, STORE, "changeit", "*", "changeit");
		HashSigner signer = new HashSigner(null, new Object());
		signer.setBase64Encoded(true);
		signer.setCertificate(certificate);
		signer.setInputData("hello".getBytes(StandardCharsets.US_ASCII));
		signer.sign();
		byte[] signature = signer.getHashSignature();

		HashSigner verifier = new HashSigner(null, new Object());
		verifier.setBase64Encoded(true);
		verifier.setSignerCertificate(certificate);
		verifier.setInputData("hello".getBytes(StandardCharsets.US_ASCII));
		verifier.setHashSignature(signature);
		assertTrue(verifier.verify());
	}
}
