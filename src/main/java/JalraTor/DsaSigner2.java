/*
 * Implements DSA signing and verification with BigInteger arithmetic, keeping p (prime), q
 * (subprime), g (generator), x (private key) and y (public key) as fields. These values come from
 * setParameters, or are generated by generateParameters or generateFipsParameters when
 * getParameters finds no generator. sign needs g and x; verify needs g and either y or x. sign
 * writes r followed by s, each at q's byte length, or a DER sequence when the format is 1, and
 * verify accepts either layout. reset clears the key fields, so the next getParameters generates
 * new values.
 */
package JalraTor;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class DsaSigner2 extends SignatureBase {
    private static BigInteger two = BigInteger.valueOf(2L);
    /**
     * Set in the static block; FIPS seed values are reduced modulo this so that they stay within
     * 160 bits before hashing.
     */
    private static BigInteger twoPow160;
    /**
     * Number of p candidates tried for the current q in the FIPS search; the search gives up on a
     * seed at 4096.
     */
    private int counter = 0;
    /**
     * Hash used only by the FIPS search; at least 20 bytes of its output are read on each call.
     */
    private ByteTransform digest;
    private BigInteger prime = null;
    private BigInteger subprime = null;
    private BigInteger generator = null;
    private BigInteger publicKey = null;
    private BigInteger privateKey = null;
    private BigInteger seed = null;
    /**
     * When true, setParameters rejects a p whose bit length the key schedule does not allow.
     */
    private boolean validateKeySize = false;
    /**
     * 0 gives raw r-then-s signatures, 1 gives DER, and any other value makes sign throw.
     */
    private int signatureFormat = 0;

    public DsaSigner2() {
        this(false);
    }

    public DsaSigner2(boolean validateKeySize) {
        this.digest = new Sha1Digest2();
        this.validateKeySize = validateKeySize;
        // The schedule covers the range that generateParameters accepts, 512 to 4096 bits in steps
        // of 64; 1024 is the size used when parameters are generated.
        this.keySchedule = new KeySize[]{new KeySize(512, 4096, 64)};
        this.keySize = 1024;
    }

    public void setSignatureFormat(int signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public byte[] sign(byte[] hashValue) throws CryptoException {
        if (hashValue == null) {
            throw new NullParameterException("rgbHash");
        } else if (this.generator == null) {
            throw new CryptoException("DSA parameters not set.");
        } else if (this.privateKey == null) {
            throw new CryptoException("Cannot sign without a private key.");
        } else {
            // r and s are each encoded at q's byte length, for example 20 bytes for a 160-bit q
            // and 32 bytes for a 256-bit q, so a raw signature is 40 or 64 bytes.
            int length = this.subprime.bitLength() / 8;
            // Retry until 0 < k < q and both r and s fill exactly the expected length
            while (true) {
                // k is drawn from as many random bytes as q has, then rejected if it is zero or
                // not below q.
                byte[] nonceBytes = CryptoUtils.randomBytes(length);
                BigInteger nonce = new BigInteger(1, nonceBytes);
                if (!nonce.equals(BigInteger.ZERO) && nonce.compareTo(this.subprime) < 0) {
                    // The hash bytes are read as an unsigned big-endian integer.
                    BigInteger hash = new BigInteger(1, hashValue);
                    BigInteger r = this.generator.modPow(nonce, this.prime).mod(this.subprime);
                    // s = k^-1 (H + x r) mod q, the DSA signing equation, with r = (g^k mod p) mod
                    // q.
                    BigInteger s = nonce.modInverse(this.subprime).multiply(hash.add(this.privateKey.multiply(r))).mod(this.subprime);
                    byte[] rBytes = CryptoUtils.toByteArray(r);
                    byte[] sBytes = CryptoUtils.toByteArray(s);
                    // When either encoding differs from length, the loop draws a fresh k, so raw
                    // signatures always split evenly at length.
                    if (rBytes.length == length && sBytes.length == length) {
                        byte[] signature;
                        if (this.signatureFormat == 0) {
                            signature = new byte[rBytes.length + sBytes.length];
                            System.arraycopy(rBytes, 0, signature, 0, rBytes.length);
                            System.arraycopy(sBytes, 0, signature, rBytes.length, sBytes.length);
                        } else {
                            if (this.signatureFormat != 1) {
                                throw new CryptoException("Unknown signature format");
                            }
                            signature = CryptoUtils.encodeDerSignature(rBytes, sBytes);
                        }
                        return signature;
                    }
                }
            }
        }
    }

    /**
     * Non-seeded generation: picks q and p with findPrime, derives g, then draws x and computes y.
     */
    private void generateParameters() throws CryptoException {
        Random random = new SecureRandom();
        int subprimeBits = 0;
        // Only legal sizes set subprimeBits; for example, keySize 1024 gives a 160-bit q and 2048
        // gives a 256-bit q.
        if (this.keySize >= 512 && this.keySize <= 4096 && this.keySize % 64 == 0) {
            subprimeBits = this.keySize < 2048 ? 160 : 256;
        }

        // These bounds make q exactly subprimeBits bits and p exactly keySize bits; for 1024, p
        // lies between 2^1023 and 2^1024 - 1.
        BigInteger subprimeMin = two.pow(subprimeBits - 1);
        BigInteger subprimeMax = two.pow(subprimeBits).subtract(BigInteger.ONE);
        BigInteger primeMin = two.pow(this.keySize - 1);
        BigInteger primeMax = two.pow(this.keySize).subtract(BigInteger.ONE);

        // A null p from findPrime restarts the search with a new q.
        do {
            this.subprime = CryptoUtils.findPrime(subprimeMin, subprimeMax, BigInteger.ZERO, BigInteger.ONE, random);
            this.prime = CryptoUtils.findPrime(primeMin, primeMax, BigInteger.ONE, this.subprime, random);
        } while(this.prime == null);

        // g = h^((p-1)/q) mod p for h = 2, 3, and so on, taking the first result above 1.
        BigInteger candidate = two;
        BigInteger exponent = this.prime.subtract(BigInteger.ONE).divide(this.subprime);

        while(candidate.compareTo(this.prime.subtract(BigInteger.ONE)) < 0) {
            this.generator = candidate.modPow(exponent, this.prime);
            if (this.generator.compareTo(BigInteger.ONE) > 0) {
                break;
            }

            candidate = candidate.add(BigInteger.ONE);
        }

        // x is redrawn until 0 < x < q; because q has its top bit set, at least half of the draws
        // land below q.
        this.privateKey = new BigInteger(subprimeBits, random);

        while(this.privateKey.compareTo(BigInteger.ZERO) <= 0 || this.privateKey.compareTo(this.subprime) >= 0) {
            this.privateKey = new BigInteger(subprimeBits, random);
        }

        this.publicKey = this.generator.modPow(this.privateKey, this.prime);
    }

    /**
     * Seed-based search in the style of FIPS 186: q comes from hashes of a random 160-bit seed,
     * then up to 4096 candidates for p are built from hashes of later seed offsets, and a failure
     * at either step draws a new seed.
     */
    private void generateFipsParameters() throws CryptoException {
        Random random = new SecureRandom();
        byte[] seedBytes = new byte[20];
        boolean found = false;

        while(!found) {
            while(true) {
                random.nextBytes(seedBytes);
                this.seed = new BigInteger(1, seedBytes);
                BigInteger nextSeed = this.seed.add(BigInteger.ONE);
                // seed + 1 wraps modulo 2^160 before hashing.
                BigInteger reducedSeed = nextSeed.mod(twoPow160);
                byte[] nextSeedBytes = CryptoUtils.toByteArray(reducedSeed);
                byte[] seedHash = this.digest.transform(seedBytes);
                byte[] nextSeedHash = this.digest.transform(nextSeedBytes);
                byte[] subprimeBytes = new byte[20];

                for(int i = 0; i < subprimeBytes.length; ++i) {
                    // q starts as hash(seed) XOR hash(seed + 1).
                    subprimeBytes[i] = (byte)(seedHash[i] ^ nextSeedHash[i]);
                }

                // Setting the top bit of the first byte and the low bit of the last makes q an odd
                // 160-bit number.
                subprimeBytes[0] = (byte)(subprimeBytes[0] | 128);
                subprimeBytes[19] = (byte)(subprimeBytes[19] | 1);
                this.subprime = new BigInteger(1, subprimeBytes);
                // A q that fails the probable-prime test loops back to draw a new seed.
                if (this.subprime.isProbablePrime(20)) {
                    // Offset of the first seed value used for p; each failed candidate advances it
                    // by lastBlock + 1, the number of seeds that candidate used.
                    int offset = 2;
                    // p is built from lastBlock + 1 hash blocks of 160 bits; for keySize 1024,
                    // lastBlock is 6 and remainingBits is 63, so the last block contributes its
                    // low 63 bits at bit 960.
                    int lastBlock = (this.keySize - 1) / 160;
                    int remainingBits = (this.keySize - 1) % 160;
                    BigInteger accumulated = null;
                    this.counter = 0;

                    search:
                    while(this.counter < 4096) {
                        int block = 0;

                        while(true) {
                            if (block > lastBlock) {
                                // X = W + 2^(keySize-1) sets the top bit, and p = X - ((X mod 2q)
                                // - 1) makes p ≡ 1 mod 2q, so q divides p - 1.
                                BigInteger candidate = accumulated.add(two.pow(this.keySize - 1));
                                this.prime = candidate.subtract(candidate.mod(two.multiply(this.subprime)).subtract(BigInteger.ONE));
                                // The subtraction can drop p below 2^(keySize-1), so p must still
                                // have keySize bits as well as pass the probable-prime test.
                                if (this.prime.compareTo(two.pow(this.keySize - 1)) >= 0 && this.prime.isProbablePrime(10)) {
                                    found = true;
                                    break search;
                                }

                                // After a failed candidate, skip the seeds just used and count the
                                // attempt; at 4096 the search loop ends with found still false,
                                // and a new seed is drawn.
                                offset = offset + lastBlock + 1;
                                ++this.counter;
                                break;
                            }

                            // Block seed = seed + offset + block, reduced modulo 2^160 before
                            // hashing.
                            BigInteger blockSeed = this.seed.add(BigInteger.valueOf((long)offset));
                            blockSeed = blockSeed.add(BigInteger.valueOf((long)block));
                            BigInteger reducedBlockSeed = blockSeed.mod(twoPow160);
                            byte[] blockSeedBytes = CryptoUtils.toByteArray(reducedBlockSeed);
                            BigInteger blockHash = new BigInteger(1, this.digest.transform(blockSeedBytes));
                            // Block 0 is taken as is, middle blocks are shifted up by 160 bits per
                            // block index, and the last block is first cut to remainingBits.
                            if (block == 0) {
                                accumulated = blockHash;
                            } else if (block == lastBlock) {
                                accumulated = accumulated.add(blockHash.mod(two.pow(remainingBits)).multiply(two.pow(block * 160)));
                            } else {
                                accumulated = accumulated.add(blockHash.multiply(two.pow(block * 160)));
                            }

                            ++block;
                        }
                    }

                    // Leaves the seed loop once p is found; otherwise the inner loop draws another
                    // seed.
                    if (found) {
                        break;
                    }
                }
            }
        }

        // g is derived the same way as in generateParameters.
        BigInteger candidate = two;
        BigInteger exponent = this.prime.subtract(BigInteger.ONE).divide(this.subprime);

        while(candidate.compareTo(this.prime.subtract(BigInteger.ONE)) < 0) {
            this.generator = candidate.modPow(exponent, this.prime);
            if (this.generator.compareTo(BigInteger.ONE) > 0) {
                break;
            }

            candidate = candidate.add(BigInteger.ONE);
        }

        // x is 160 random bits, redrawn until 0 < x < q, matching the 160-bit q.
        this.privateKey = new BigInteger(160, random);

        while(this.privateKey.compareTo(BigInteger.ZERO) <= 0 || this.privateKey.compareTo(this.subprime) >= 0) {
            this.privateKey = new BigInteger(160, random);
        }

        this.publicKey = this.generator.modPow(this.privateKey, this.prime);
    }

    /**
     * Generates parameters with the non-seeded method the first time they are requested while no
     * generator is set; x is included only on request.
     */
    public DsaKey getParameters(boolean includePrivate) throws CryptoException {
        if (this.generator == null) {
            this.generateParameters();
        }

        DsaKey params = new DsaKey();
        params.prime = CryptoUtils.toByteArray(this.prime);
        params.subprime = CryptoUtils.toByteArray(this.subprime);
        params.generator = CryptoUtils.toByteArray(this.generator);
        // y can be null after setParameters was given only x.
        if (this.publicKey != null) {
            params.publicY = CryptoUtils.toByteArray(this.publicKey);
        }

        if (includePrivate) {
            params.privateX = CryptoUtils.toByteArray(this.privateKey);
        }

        return params;
    }

    /**
     * With useFips, the seeded search runs first, so the call below finds a generator and keeps
     * those values; without useFips, this behaves like the one-argument form.
     */
    public DsaKey getParameters(boolean includePrivate, boolean useFips) throws CryptoException {
        if (this.generator == null && useFips) {
            this.generateFipsParameters();
        }

        return this.getParameters(includePrivate);
    }

    /**
     * Accepts p, q and g with at least one of y and x; p or q is rejected when intValue() is 0,
     * which includes a zero value.
     */
    public void setParameters(DsaKey params) throws CryptoException {
        if (params.prime != null) {
            BigInteger primeValue = new BigInteger(1, params.prime);
            if (primeValue.intValue() != 0 && params.subprime != null) {
                BigInteger subprimeValue = new BigInteger(1, params.subprime);
                if (subprimeValue.intValue() != 0 && params.generator != null && (params.publicY != null || params.privateX != null)) {
                    if (this.validateKeySize && !KeySize.isLegal(this.keySchedule, primeValue.bitLength())) {
                        throw KeySize.invalidSize(this.keySchedule);
                    }

                    // keySize follows p's bit length, for example 1024 for a 1024-bit p; a y or x
                    // missing from params leaves that field's previous value in place.
                    this.keySize = primeValue.bitLength();
                    this.prime = primeValue;
                    this.subprime = subprimeValue;
                    this.generator = new BigInteger(1, params.generator);
                    if (params.publicY != null) {
                        this.publicKey = new BigInteger(1, params.publicY);
                    }

                    if (params.privateX != null) {
                        this.privateKey = new BigInteger(1, params.privateX);
                    }

                } else {
                    throw new CryptoException("Specified DSA parameters are invalid.");
                }
            } else {
                throw new CryptoException("Specified DSA parameters are invalid.");
            }
        } else {
            throw new CryptoException("Specified DSA parameters are invalid.");
        }
    }

    /**
     * Only checks that the algorithm is one of the listed names or identifiers, then signs the
     * given hash bytes unchanged.
     */
    public byte[] signWithAlgorithm(byte[] hashValue, String algorithm) throws CryptoException {
        if (hashValue == null) {
            throw new NullParameterException("rgbHash");
        } else if (algorithm != null && (algorithm.equals("SHA1") || algorithm.equals("1.3.14.3.2.26") || algorithm.equals("SHA256") || algorithm.equals("2.16.840.1.101.3.4.2.1") || algorithm.equals("SHA384") || algorithm.equals("2.16.840.1.101.3.4.2.2") || algorithm.equals("SHA512") || algorithm.equals("2.16.840.1.101.3.4.2.3") || algorithm.equals("SHA224") || algorithm.equals("2.16.840.1.101.3.4.2.4") || algorithm.equals("RIPEMD160"))) {
            return this.sign(hashValue);
        } else {
            throw new CryptoException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");
        }
    }

    /**
     * Same algorithm check as signWithAlgorithm, followed by a plain verify of the given hash.
     */
    public boolean verifyWithAlgorithm(byte[] hashValue, String algorithm, byte[] signature) throws CryptoException {
        if (hashValue == null) {
            throw new NullParameterException("rgbHash");
        } else if (algorithm != null && (algorithm.equals("SHA1") || algorithm.equals("1.3.14.3.2.26") || algorithm.equals("SHA256") || algorithm.equals("2.16.840.1.101.3.4.2.1") || algorithm.equals("SHA384") || algorithm.equals("2.16.840.1.101.3.4.2.2") || algorithm.equals("SHA512") || algorithm.equals("2.16.840.1.101.3.4.2.3") || algorithm.equals("SHA224") || algorithm.equals("2.16.840.1.101.3.4.2.4") || algorithm.equals("RIPEMD160"))) {
            return this.verify(hashValue, signature);
        } else {
            throw new CryptoException("DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160.");
        }
    }

    public boolean verify(byte[] hashValue, byte[] signature) throws CryptoException {
        if (hashValue == null) {
            throw new NullParameterException("rgbHash");
        } else if (signature == null) {
            throw new NullParameterException("rgbSignature");
        } else if (this.generator == null) {
            throw new CryptoException("DSA parameters not set.");
        } else if (signature.length < hashValue.length) {
            return false;
        } else {
            byte[] rBytes;
            byte[] sBytes;
            if (isDerEncoded(signature)) {
                // Layout read here: sequence tag, sequence length, INTEGER tag, r length, r,
                // INTEGER tag, s length, s, with single-byte lengths only.
                int sequenceLength = signature[1] & 0xff;
                int pos = 3;
                int rLength = signature[pos++] & 0xff;
                if (rLength <= 0) {
                    return false;
                }

                rBytes = new byte[rLength];
                System.arraycopy(signature, pos, rBytes, 0, rBytes.length);
                pos += rBytes.length + 1;
                int sLength = signature[pos++] & 0xff;
                if (sLength <= 0) {
                    return false;
                }

                sBytes = new byte[sLength];
                System.arraycopy(signature, pos, sBytes, 0, sBytes.length);
                // The sequence length must equal both contents plus their two tag bytes and two
                // length bytes; for example, a 21-byte r and a 20-byte s need 45.
                if (sequenceLength != sBytes.length + rBytes.length + 4) {
                    return false;
                }
            } else {
                // In raw form r takes the first q-length bytes and s takes all the rest.
                int rLength = this.subprime.bitLength() / 8;
                // For example, a 40-byte signature with a 160-bit q splits into 20 bytes for r and
                // 20 bytes for s.
                int sLength = signature.length - rLength;
                if (sLength <= 0) {
                    return false;
                }

                rBytes = new byte[rLength];
                System.arraycopy(signature, 0, rBytes, 0, rLength);
                sBytes = new byte[sLength];
                System.arraycopy(signature, rLength, sBytes, 0, sLength);

            }

            BigInteger r = new BigInteger(1, rBytes);
            BigInteger s = new BigInteger(1, sBytes);
            // r and s must both lie strictly between 0 and q.
            if (BigInteger.ZERO.compareTo(r) < 0 && this.subprime.compareTo(r) > 0) {
                if (BigInteger.ZERO.compareTo(s) < 0 && this.subprime.compareTo(s) > 0) {
                    BigInteger hash = new BigInteger(1, hashValue);
                    // w = s^-1 mod q, u1 = H w mod q and u2 = r w mod q; the signature is valid
                    // when (g^u1 y^u2 mod p) mod q equals r.
                    BigInteger sInverse = s.modInverse(this.subprime);
                    BigInteger result = hash.multiply(sInverse);
                    BigInteger u1 = result.mod(this.subprime);
                    BigInteger u2 = r.multiply(sInverse);
                    u2 = u2.mod(this.subprime);
                    result = this.generator.modPow(u1, this.prime);
                    // Without a stored y, y is recomputed from x.
                    BigInteger publicPart = (this.publicKey != null ? this.publicKey : this.generator.modPow(this.privateKey, this.prime)).modPow(u2, this.prime);
                    result = result.multiply(publicPart);
                    result = result.mod(this.prime);
                    result = result.mod(this.subprime);
                    return result.equals(r);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Clears parameters and keys so the next getParameters generates new ones; keySize,
     * signatureFormat and validateKeySize are kept.
     */
    public void reset() {
        this.counter = 0;
        this.digest = new Sha1Digest2();
        this.prime = null;
        this.subprime = null;
        this.generator = null;
        this.publicKey = null;
        this.privateKey = null;
        this.seed = null;
    }

    // Checks for a DER SEQUENCE holding two INTEGERs
    private static boolean isDerEncoded(byte[] data) {
        // Six bytes is the minimum for a tag and a length byte each for the sequence and both
        // integers.
        if (data != null && data.length >= 6) {
            int pos = 0;
            if (data[pos++] != 48) {
                return false;
            } else if (pos + (data[pos++] & 0xff) > data.length) {
                return false;
            } else if (data[pos++] != 2) {
                return false;
            } else {
                // Skips r's length byte and r itself to reach the second INTEGER tag.
                pos += (data[pos] & 0xff) + 1;
                if (pos >= data.length) {
                    return false;
                } else if (data[pos++] != 2) {
                    return false;
                } else if (pos >= data.length) {
                    return false;
                } else {
                    // Checks only that s's length byte is in the array and that s's contents fit;
                    // verify checks the full layout again.
                    return pos + (data[pos] & 0xff) < data.length;
                }
            }
        } else {
            return false;
        }
    }

    static {
        // Runs after the initializer of two, which is declared earlier, so two is already set.
        twoPow160 = two.pow(160);
    }
}
