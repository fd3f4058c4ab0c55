/*
 * Holds raw RSA key numbers and turns them into platform key objects through a KeyFactory.
 * generateKeys builds a public key when the public exponent is known and a private key when the
 * private exponent is known, in full CRT form when both primes are known too.
 */
package JalraTor;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

class RsaKeyData extends AbstractKeyHolder {
    public BigInteger modulus = null;
    public BigInteger publicExponent = null;
    public BigInteger privateExponent = null;
    public BigInteger prime1 = null;
    public BigInteger prime2 = null;
    public BigInteger primeExponent1 = null;
    public BigInteger primeExponent2 = null;
    public BigInteger crtCoefficient = null;

    public RsaKeyData() {
        this.keySize = 1;
    }

    public void generateKeys(String provider) throws ProtocolException {
        if (this.modulus == null) {
            throw new ProtocolException(280, "RSA key data contained no modulus.");
        } else if (this.publicExponent == null && this.privateExponent == null) {
            throw new ProtocolException(280, "RSA key data contained no public or private values.");
        } else {
            try {
                KeyFactory factory = this.getKeyFactory("RSA", provider);
                if (this.publicExponent != null) {
                    this.publicKey = factory.generatePublic(new RSAPublicKeySpec(this.modulus, this.publicExponent));
                }

                if (this.privateExponent != null) {
                    // The CRT form needs the public exponent and both primes; missing values are
                    // derived as d mod (p-1), d mod (q-1) and q^-1 mod p. For example, p = 61, q =
                    // 53, d = 2753 gives 53, 49 and 38, since 53 x 38 = 2014 = 33 x 61 + 1.
                    if (this.publicExponent != null && this.prime1 != null && this.prime2 != null) {
                        if (this.primeExponent1 == null) {
                            this.primeExponent1 = this.privateExponent.mod(this.prime1.subtract(BigInteger.ONE));
                        }

                        if (this.primeExponent2 == null) {
                            this.primeExponent2 = this.privateExponent.mod(this.prime2.subtract(BigInteger.ONE));
                        }

                        if (this.crtCoefficient == null) {
                            this.crtCoefficient = this.prime2.modInverse(this.prime1);
                        }

                        this.privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(this.modulus, this.publicExponent, this.privateExponent, this.prime1, this.prime2, this.primeExponent1, this.primeExponent2, this.crtCoefficient));
                    } else {
                        this.privateKey = factory.generatePrivate(new RSAPrivateKeySpec(this.modulus, this.privateExponent));
                    }
                }

            } catch (Exception e) {
                // Any failure, such as a modInverse with no inverse or a spec the factory rejects,
                // is reported as this same exception.
                throw new ProtocolException(280, "Could not validate RSA key data.");
            }
        }
    }

    @Override
    public int getAlgorithmId() {
        // Returns the modulus size in bits, or 0 before a modulus is set.
        return this.modulus != null ? this.modulus.bitLength() : 0;
    }
}
