package JalraTor;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;

/**
 * Writes an EC private key as the DER ECPrivateKey of RFC 5915: the private scalar, the named
 * curve, and the public point when the key holds one.
 */
class EcKeyEncoder {
	public AsymmetricKey key;

	public byte[] encode() {
		if (key == null || key.privateKey == null)
			throw new ProtocolException(102, "No private key to encode.");
		if (key.isEdwards() || key.isMontgomery())
			throw new ProtocolException(101, "Only Weierstrass curve keys are written as ECPrivateKey.");
		String name = AsymmetricKey.getCurveName(key.curveId);
		ASN1ObjectIdentifier oid = ECNamedCurveTable.getOID(name);
		if (oid == null)
			throw new ProtocolException(101, "Invalid EC curve: \"" + name + "\".");
		DERBitString publicKey = key.hasPublic() ? new DERBitString(key.encodePublic(false)) : null;
		try {
			return new ECPrivateKey(key.getFieldSize() * 8, new BigInteger(1, key.privateKey), publicKey, oid).getEncoded("DER");
		}
		catch (IOException ex) {
			throw new ProtocolException(ex);
		}
	}
}
