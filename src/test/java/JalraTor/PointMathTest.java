package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.Test;

class PointMathTest {

	private static final BigInteger K = new BigInteger("123456789012345678901234567890");

	private static FieldElement fe(BigInteger v) {
		FieldElement f = new FieldElement();
		f.set(v);
		return f;
	}

	/** k times the base point of P-256, and that point added to the base point, as Bouncy Castle has them. */
	@Test
	void primeFieldMultiplyAndAdd() {
		X9ECParameters p = ECNamedCurveTable.getByName("secp256r1");
		FieldElement gx = fe(p.getG().getAffineXCoord().toBigInteger());
		FieldElement gy = fe(p.getG().getAffineYCoord().toBigInteger());
		FieldElement m = fe(p.getCurve().getField().getCharacteristic());
		FieldElement a = fe(p.getCurve().getA().toBigInteger());
		FieldElement x = new FieldElement();
		FieldElement y = new FieldElement();
		PointMath.ladder25519(gx, gy, m, a, fe(K), 1, x, y);
		ECPoint q = p.getG().multiply(K).normalize();
		assertEquals(q.getAffineXCoord().toBigInteger(), x.value);
		assertEquals(q.getAffineYCoord().toBigInteger(), y.value);

		FieldElement sx = new FieldElement();
		FieldElement sy = new FieldElement();
		PointMath.combine(gx, gy, x, y, m, a, 1, sx, sy);
		assertEquals(p.getG().add(q).normalize().getAffineXCoord().toBigInteger(), sx.value);
	}

	/** k times the base point of sect163r2, over the binary field of its reduction polynomial. */
	@Test
	void binaryFieldMultiply() {
		X9ECParameters p = ECNamedCurveTable.getByName("sect163r2");
		ECCurve.F2m c = (ECCurve.F2m)p.getCurve();
		BigInteger poly = BigInteger.ONE.shiftLeft(c.getM()).or(BigInteger.ONE.shiftLeft(c.getK1()))
				.or(BigInteger.ONE.shiftLeft(c.getK2())).or(BigInteger.ONE.shiftLeft(c.getK3())).or(BigInteger.ONE);
		FieldElement x = new FieldElement();
		FieldElement y = new FieldElement();
		PointMath.ladder448(fe(p.getG().getAffineXCoord().toBigInteger()), fe(p.getG().getAffineYCoord().toBigInteger()),
				fe(c.getA().toBigInteger()), fe(c.getB().toBigInteger()), fe(poly), fe(K), 2, x, y);
		ECPoint q = p.getG().multiply(K).normalize();
		assertEquals(q.getAffineXCoord().toBigInteger(), x.value);
		assertEquals(q.getAffineYCoord().toBigInteger(), y.value);
	}
}
