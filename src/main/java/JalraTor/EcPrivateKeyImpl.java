/*
 * Presents an elliptic-curve private scalar, its public point coordinates and curve parameters as
 * a JDK ECPrivateKey. Encoding copies these values into an AsymmetricKey handed to EcKeyEncoder.
 */
package JalraTor;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

class EcPrivateKeyImpl implements ECPrivateKey {
	protected BigInteger s = null;
	protected BigInteger x = null;
	protected BigInteger y = null;
	private String curveName;
	private ECParameterSpec params;

	public EcPrivateKeyImpl(BigInteger s, BigInteger x, BigInteger y, ECParameterSpec params, String curveName) {
		this.s = s;
		this.x = x;
		this.y = y;
		this.params = params;
		this.curveName = curveName;
	}

	@Override
	public BigInteger getS() {
		return s;
	}

	@Override
	public String getAlgorithm() {
		return "ECC";
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public byte[] getEncoded() {
		EcKeyEncoder encoder = new EcKeyEncoder();
		encoder.key = new AsymmetricKey();
		// The curve name is set first because each of the three conversions below reads
		// getFieldSize from this same key.
		encoder.key.setCurveName(this.curveName);
		// toByteArray is two's-complement, so a 256-bit scalar with its top bit set gives 33
		// bytes, and a small value gives fewer than the field width; each value is passed through
		// toFixedLength with the field size.
		encoder.key.privateKey = AsymmetricKey.toFixedLength(this.s.toByteArray(), encoder.key.getFieldSize());
		encoder.key.publicX = AsymmetricKey.toFixedLength(this.x.toByteArray(), encoder.key.getFieldSize());
		encoder.key.publicY = AsymmetricKey.toFixedLength(this.y.toByteArray(), encoder.key.getFieldSize());
		return encoder.encode();
	}

	@Override
	public ECParameterSpec getParams() {
		return this.params;
	}

}
