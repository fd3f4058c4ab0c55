package JalraTor;

import java.util.Arrays;

/**
 * Holds an elliptic curve key as plain bytes: the curve id, the public point (x, y) and the
 * private value w. Each part is kept as its own copy, so later changes to the source key or the
 * caller's buffer do not reach it.
 */
public class EcKeyPair {
	private static final byte[] EMPTY = new byte[0];

	private int curve;
	private byte[] x = EMPTY;
	private byte[] y = EMPTY;
	private byte[] w = EMPTY;

	public int getCurve() {
		return curve;
	}

	public void setCurve(int curve) {
		this.curve = curve;
	}

	public byte[] getX() {
		return x;
	}

	public void setX(byte[] data, int offset, int length) {
		x = Arrays.copyOfRange(data, offset, offset + length);
	}

	public byte[] getY() {
		return y;
	}

	public void setY(byte[] data, int offset, int length) {
		y = Arrays.copyOfRange(data, offset, offset + length);
	}

	public byte[] getW() {
		return w;
	}

	public void setW(byte[] data, int offset, int length) {
		w = Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * True when neither a public point nor a private value is held.
	 */
	public boolean isEmpty() {
		return x.length == 0 && y.length == 0 && w.length == 0;
	}

	/**
	 * True when the private value w is absent, so the pair can verify and encrypt to, but not sign
	 * or decrypt.
	 */
	public boolean isPublicMissing() {
		return w.length == 0;
	}

	public void clear() {
		curve = 0;
		x = EMPTY;
		y = EMPTY;
		w = EMPTY;
	}

	public void copyFrom(EcKeyPair other) {
		curve = other.curve;
		x = other.x.clone();
		y = other.y.clone();
		w = other.w.clone();
	}

	/**
	 * Takes the curve and public point of key, and its private value only when withPrivate is
	 * true; otherwise any private value held before is dropped.
	 */
	public void copyFrom(AsymmetricKey key, boolean withPrivate) {
		curve = key.curveId;
		x = copyOf(key.publicX);
		y = copyOf(key.publicY);
		w = withPrivate ? copyOf(key.privateKey) : EMPTY;
	}

	/**
	 * Loads the curve and public point into key, and the private value only when withPrivate is
	 * true and one is held.
	 */
	public void copyTo(AsymmetricKey key, boolean withPrivate) {
		key.curveId = curve;
		key.publicX = x.length == 0 ? null : x.clone();
		key.publicY = y.length == 0 ? null : y.clone();
		if (withPrivate && w.length > 0) {
			key.privateKey = w.clone();
		}
	}

	private static byte[] copyOf(byte[] data) {
		return data == null ? EMPTY : data.clone();
	}
}
