package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.junit.jupiter.api.Test;

class EcKeyEncoderTest {

	@Test
	void writesScalarCurveAndPublicPoint() throws Exception {
		AsymmetricKey key = AsymmetricKey.forCurve(1);
		EcKeyEncoder encoder = new EcKeyEncoder();
		encoder.key = key;

		ECPrivateKey parsed = ECPrivateKey.getInstance(encoder.encode());
		assertEquals(new BigInteger(1, key.privateKey), parsed.getKey());
		assertEquals(SECObjectIdentifiers.secp384r1, parsed.getParametersObject());
		assertArrayEquals(key.encodePublic(false), parsed.getPublicKey().getOctets());
	}
}
