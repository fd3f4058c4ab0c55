package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class Pkcs12ReaderTest {

	/**
	 * A PKCS #12 store made by keytool (JDK 17) with the password "changeit": one RSA key and its
	 * self-signed certificate under the alias "sinkkey", both encrypted with PBES2 (AES-256-CBC).
	 */
	private static final byte[] STORE = Base64.getDecoder().decode(
			"MIIGxgIBAzCCBnAGCSqGSIb3DQEHAaCCBmEEggZdMIIGWTCCA2AGCSqGSIb3DQEHAaCCA1EEggNNMIIDSTCCA0UGCyqGSIb3" +
			"DQEMCgECoIIC8DCCAuwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFFx8Bj4LTIW9zzTdVekoi4H0b2EUAgInEAIB" +
			"IDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQDiep0LOS/5zvgX9iFyqu7ASCAoAAUAqu2fGDc9a0c3I8SG3KuHsMR9fl" +
			"h9VnEkwLXNQcBT0LagfotyT95g11/PId3QTZpM7IdMeJHQp4NNfGjYr+Su3xJtjt0LOw1tKlU0kV0ABLvKH+a0JQpjQ6DGQN" +
			"dxswrOrhX/qcvWdq9SVvXnNuTcOpsUJdwbtASN75EAn07AAmMZR9oF9Duue4MYkZ5ze8Hhkr61rJN+ls/+sWqG2CiWnAONlq" +
			"s1TAHQzhcHrszFnT8LQacmoAOBwmAYgkKIgsVOZG0wR+lB1nSWpDY50SzOOSD6Z4QmW1HEOMbqasfdF7aNd9pGVwN+VG6tv3" +
			"bjfNU7g7jslLE9RMXkbffOXGVtsZfYtOtzLJDZN6KWFkjZzFtrQONtbJKKViBzQ4rV9gh8gR7AECaYf8/mECbqE6praHLfj+" +
			"NzSzEFlDw1w36DV3pwu2bIcTQPzM8owloKu2v9fxWzKok40gDEIW5TYagVPgFQpoB41vdzezuExte/qxQekuhlNrRhE0bdim" +
			"3OPvilGn+WdamaLvn1xRS6lOOyjGuc76VRXpIEEALlnhHi3zrZdD2V4vTz2FnZUzzLu4UsoJvs42FV1Dhd4S2zfQjfOu6oPE" +
			"MbBAjrtaw16Nqj8ZpzC4NuXoiOvvy2UxgetHt86OK6LzXO7v1IQp4+jRnwNx8RdN8lpNSolWfzf1zVopm04cqFLruPFQ4+b7" +
			"huRKb7+6I3O7RUfO6xej8VeHjsXzd2i2UabCaK0jvMVcHoQ1ZrE5HqkaVuTIdJLSnQX3d6uVwu7DlFQBXJ/yZN3NoiYQQCfg" +
			"9Gw6CDY3aR3em6LLYdqhMe5b/LjHwdomq2Wy5aoD0xkVXoLe3jyWEeMoMUIwHQYJKoZIhvcNAQkUMRAeDgBzAGkAbgBrAGsA" +
			"ZQB5MCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTcxMjM3NTg4MDEwggLxBgkqhkiG9w0BBwagggLiMIIC3gIBADCCAtcGCSqG" +
			"SIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUGG8rOTLcqp/FG2X+6ClMpaiOCeYCAicQAgEgMAwGCCqG" +
			"SIb3DQIJBQAwHQYJYIZIAWUDBAEqBBBphfakNjEL2nyNcPuGQhZcgIICYAJwCb79txriNJ5HhAjA0LPyb4aPcVKRE2EyeX6I" +
			"MY0fTIsjGVA/b3AWSuDP1KjTJCgPJSapcP/+Wre1v/+RRo8fe36CP4zUVpK7Wj2lHCmvpZTAvrIQNZR3NyjAh6OxaYWh2/aV" +
			"xc50QzbDdsWcVRYJjeDbEARJhJT18/RkjWuTUlf1SCv0uUWsYdHcL/tCF8rGOsXKwyH9pXRlF0HC7iTGqNUL6p1Jr8djQ+Yx" +
			"KzMo0g+9Pbo/szyKKvH9KOmLCphgiI8GBUg16q5rJosMD35jsV01pW0FIR/Ry+dwPiJM5HuxstUzAYiEBPec4ZbrP+rXzYoG" +
			"Y8HBL0J/UX+dDcxctTea+OsxXgTI8WuRgaolesbSvTA7lA+ehAWIJNbtJ1S9qbuf5m+2X11HBiDKF8T5xUrAEy7JclHheP+H" +
			"yLxE/QdM/BE9gPG2MFVT2HfkKyHEfnivHo2WHaRCSOUOYkfDhRC22eOfHj0QF50x3vG0E3Q++v7096ID6RrqtCqASc8tRt8Z" +
			"FFGDB25V+KtY6LNqOQNxfT16MGq+eNAuSYMPdJdNfFHW/+vvH3QfoXQzlHJ0XPZUcmwNKt0qCJ00T1wlkDpFosdwJiIrCrQO" +
			"NuByY0vyQ+Mi4Gkd4yT+rFJLMUUNbHxC8v3NG7Z/1KHSyAl/KSucF0DyfAwF5o2Gb2ktNCsFBlIO8MXTrqyT+TNjO4b54Zgs" +
			"Sb39pw9O7mdlIivDdP7MvGWsfFRTnvl3bny0TtEWWJp5Jn3pFQKrhtdXKDZbnTb9t5rnjVlyhOEK8QEzRN2Eu0wW+4evhWXm" +
			"plRHME0wMTANBglghkgBZQMEAgEFAAQgGMJvDILjzFr0+calVFzqV2LhXgtcaNxWbPis8viNr7oEFG7lBiWAZe/QH5GisfWk" +
			"2+zArZyKAgInEA==");

	@Test
	void storeGivesItsCertificateAndTheKeyWithTheSameKeyId() throws Exception {
		Pkcs12Reader reader = new Pkcs12Reader();
		reader.load(STORE, "changeit");
		assertEquals(1, reader.certificates.size());
		assertEquals("sinkkey", reader.certificateAliases.get(0));
		assertEquals(reader.certificateKeyIds, reader.keyIds);
		String pem = reader.getPrivateKeyById((String) reader.certificateKeyIds.get(0));
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		KeyStore jdk = KeyStore.getInstance("PKCS12");
		jdk.load(new ByteArrayInputStream(STORE), "changeit".toCharArray());
		assertArrayEquals(jdk.getKey("sinkkey", "changeit".toCharArray()).getEncoded(), der);
	}

	@Test
	void wrongPasswordIsRefused() {
		ProtocolException error = assertThrows(ProtocolException.class, () -> new Pkcs12Reader().load(STORE, "wrong"));
		assertEquals(271, error.getCode());
	}
}
