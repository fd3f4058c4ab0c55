package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class KeyGripCalculatorTest {

	private static String grip(int curveId, String publicKey) {
		AsymmetricKey key = new AsymmetricKey();
		key.curveId = curveId;
		key.encodedPublic = ByteUtil.decodeHex(publicKey.getBytes(StandardCharsets.US_ASCII));
		TextBuffer out = new TextBuffer();
		KeyGripCalculator.computeKeyGrip(key, out);
		return out.getText();
	}

	// The keys of a gpg 2.2 key pair, with the key grips gpg gave them.
	@Test
	void ed25519AndCurve25519KeysGetTheKeyGripsGpgGivesThem() {
		assertEquals("AA25828DF61E9F15A1A5C1C13A89B01AE76F84E2",
				grip(3, "3CF687231C979F676BEA70E47F467E0C8FB4562EE7D6D925F97A9A48C1A17578"));
		assertEquals("2DF82F8E3633853EFC3FD9E953E09A5C2D0D2926",
				grip(5, "B20B6C57ECE7276CB682DE98880D82CF53E7FDEEF749B5453C241CE2AFB00463"));
	}
}
