package JalraTor;

import java.io.ByteArrayInputStream;

/**
 * The class provides high-level wrapper methods for the signing.
 *
 */
public class SignatureUtil {

    /**
     * Signs the data using the given certificate and the specified Hash algorithm.
     * The variable output length flag is off and the output length is 0.
     *
     * @param           certificate The certificate of interest containing the private key.
     * @param           data        the data to sign
     * @param           algorithm   the hash algorithm
     * @return The signature.
     */
    public static byte[] sign(Certificate2 certificate, byte[] data, String algorithm) {
        // The default is a fixed output length with length 0.
        return signWithOptions(certificate, data, algorithm, false, 0);
    }

    /**
     * Signs the data using the given certificate and the specified Hash algorithm.
     *
     * @param           cert                  The certificate of interest containing the private key.
     * @param           data                  the data to sign
     * @param           digest                the hash algorithm
     * @param           variableOutputLength  if true, a variable output length is used, otherwise a fixed one.
     * @param           outputLength          the output length.
     * @return The signature.
     */
    public static byte[] signWithOptions(Certificate2 cert, byte[] data, String digest, boolean variableOutputLength, int outputLength) {
        if (!cert.hasPrivateKey()) {
            throw new ProtocolException("Signing Error: Cannot get the private key from the certificate.");
        }
        KeyEncoding key = cert.getKeyEncoding();
        // For EdDSA keys the curve type sets the hash and the digest argument is ignored: 0 is
        // SHA256, 1 SHA384, 2 SHA512. Other values keep the given digest.
        if (key.isEddsa()) {
            if (key.eddsaKey.curveId == 0) {
                digest = "SHA256";
            } else if (key.eddsaKey.curveId == 1) {
                digest = "SHA384";
            } else if (key.eddsaKey.curveId == 2) {
                digest = "SHA512";
            }
        }
        return signWithKey(key, data, digest, variableOutputLength, outputLength);
    }

    /**
     * Signs the data using the given private key.
     * For some key types the hash algorithm is chosen by the key itself.
     *
     * @param           key                   the private key
     * @param           data                  the data to sign
     * @param           digestOrOutputLength  the hash algorithm
     * @param           variableOutputLength  if true, a variable output length is used, otherwise a fixed one.
     * @param           outputLength          the output length.
     * @return The signature.
     */
    public static byte[] signWithKey(KeyEncoding key, byte[] data, String digestOrOutputLength, boolean variableOutputLength, int outputLength) {
        // A null key is rejected here, but verifyWithKey does not check for one.
        if (key == null || !key.hasPrivateKey()) {
            throw new ProtocolException("Signing Error: Cannot get the private key from the certificate.");
        }
        // This repeats the curve mapping so direct callers of signWithKey get the same digest.
        if (key.isEddsa()) {
            if (key.eddsaKey.curveId == 0) {
                digestOrOutputLength = "SHA256";
            } else if (key.eddsaKey.curveId == 1) {
                digestOrOutputLength = "SHA384";
            } else if (key.eddsaKey.curveId == 2) {
                digestOrOutputLength = "SHA512";
            }
        }
        CryptoFacade crypto = new CryptoFacade();
        try {
            if (key.isRsa()) {
                crypto.initRsaKey(key.rsaKey);
                // The hash is taken once here unless both variable length and the FIPS setting are
                // on; only then is the raw data streamed.
                if (!variableOutputLength || !SettingsBase.useFipsCompliantApi) {
                    byte[] hash = CryptoFacade.digestOnce(digestOrOutputLength, data);
                    return crypto.rsaSignWithPadding(hash, digestOrOutputLength, variableOutputLength, digestOrOutputLength, -1);
                }
                return crypto.rsaSignStream(new ByteArrayInputStream(data), digestOrOutputLength, true, -1);
            } else if (key.isDsa()) {
                crypto.initDsaKey(key.dsaKey);
                byte[] hash = CryptoFacade.digestOnce(digestOrOutputLength, data);
                // The hash algorithm is passed again because the signer needs it as well as the
                // hash.
                return crypto.dsaSignWithMode(hash, digestOrOutputLength, outputLength);
            } else if (key.isEddsa()) {
                crypto.initEddsaKey(key.eddsaKey);
                byte[] hash = CryptoFacade.digestOnce(digestOrOutputLength, data);
                return crypto.eddsaSignWithContext(hash, outputLength);
            } else if (key.hasRawSigningKey()) {
                crypto.initRawSigningKey(key.rawSigningKey);
                // Raw signing keys sign the data itself, not a hash.
                return crypto.eddsaSignDefault(data);
            }
            // Keys of no known type end here.
            throw new ProtocolException("Unsupported private key algorithm.");
        } catch (CryptoException e) {
            // CryptoException is wrapped, so callers see only ProtocolException.
            throw new ProtocolException(e);
        }
    }

    /**
     * Verifies the data signature using the given certificate and the specified Hash
     * algorithm.
     *
     * @param           certificate  The certificate of interest.
     * @param           signature    the signature
     * @param           data         the signed data
     * @param           digest       the hash algorithm
     * @return true if signature is OK, else false.
     */
    public static boolean verify(Certificate2 certificate, byte[] signature, byte[] data, String digest) {
        return verifyWithOptions(certificate, signature, data, digest, false);
    }

    /**
     * Verifies the data signature using the given certificate and the specified Hash
     * algorithm.
     *
     * @param           cert    The certificate of interest.
     * @param           sig     the signature
     * @param           data    the signed data
     * @param           digest  the hash algorithm
     * @param           pseo    if true, a variable output length is used
     * @return true if signature is OK, else false.
     */
    public static boolean verifyWithOptions(Certificate2 cert, byte[] sig, byte[] data, String digest, boolean pseo) {
        try {
            // Any exception, including a missing key, gives false rather than an error.
            return verifyWithKey(cert.getKeyEncoding(), sig, data, digest, pseo);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Verifies the data signature using the given public key.
     *
     * @param           key                   the public key
     * @param           sig                   the signature
     * @param           data                  the signed data
     * @param           digest                the hash algorithm
     * @param           variableLengthOutput  if true, a variable output length is used
     * @return true if signature is OK, else false.
     */
    public static boolean verifyWithKey(KeyEncoding key, byte[] sig, byte[] data, String digest, boolean variableLengthOutput) {
        // The curve type overrides the digest, as in signing, so both sides use the same hash.
        if (key.isEddsa()) {
            if (key.eddsaKey.curveId == 0) {
                digest = "SHA256";
            } else if (key.eddsaKey.curveId == 1) {
                digest = "SHA384";
            } else if (key.eddsaKey.curveId == 2) {
                digest = "SHA512";
            }
        }
        CryptoFacade crypto = new CryptoFacade();
        try {
            if (key.isRsa()) {
                crypto.initRsaKey(key.rsaKey);
                // This branch condition must match signWithKey, or signatures will not verify.
                if (!variableLengthOutput || !SettingsBase.useFipsCompliantApi) {
                    byte[] hash = CryptoFacade.digestOnce(digest, data);
                    return crypto.rsaVerifyWithPadding(sig, hash, digest, variableLengthOutput, digest, -1, true);
                }
                return crypto.rsaVerifyStream(sig, new ByteArrayInputStream(data), digest, true, -1);
            } else if (key.isDsa()) {
                crypto.initDsaKey(key.dsaKey);
                byte[] hash = CryptoFacade.digestOnce(digest, data);
                return crypto.dsaVerify(sig, hash, digest);
            } else if (key.isEddsa()) {
                // The hash is taken before the key is initialized; the order does not change the
                // result.
                byte[] hash = CryptoFacade.digestOnce(digest, data);
                crypto.initEddsaKey(key.eddsaKey);
                return crypto.eddsaVerify(hash, sig);
            } else if (key.hasRawSigningKey()) {
                crypto.initRawSigningKey(key.rawSigningKey);
                return crypto.eddsaVerifyDefault(data, sig);
            }
        } catch (Exception e) {
        }
        // Unknown key types and any exception give false.
        return false;
    }
}
