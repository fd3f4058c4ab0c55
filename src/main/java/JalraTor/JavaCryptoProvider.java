/*
 * Creates crypto primitives by algorithm name, checking each name against the registry's list for
 * that kind. It throws CryptoException for any name it does not support. Hash, keyed hash and
 * random names are lowercased before matching.
 */
package JalraTor;

class JavaCryptoProvider extends CryptoProviderRegistry {
    public JavaCryptoProvider() {
    }

    @Override
    public String getProviderName() {
        return "Contoso Java Platform Crypto Provider";
    }

    @Override
    public AbstractKeyParameters createAsymmetric(String algorithmName) throws CryptoException {
        // Accepts names in the asymmetric list plus "ecdh" and "ecdsa", compared exactly as given,
        // so "ECDH" passes only if the list holds it.
        if(!this.getAsymmetricAlgorithms().contains(algorithmName) && !algorithmName.equals("ecdh") && !algorithmName.equals("ecdsa")) {
            throw new CryptoException("Could not create asymmetric algorithm: \"" + algorithmName + "\" not supported.");
        } else {
            return new AsymmetricAlgorithm(algorithmName, null);
        }
    }

    @Override
    public ByteTransform createHash(String algName) throws CryptoException {
        // For example, "SHA256" lowercases to "sha256", passes the list check and becomes
        // "sha-256"; list names without a mapping pass through lowercased.
        String cannonicalName = algName.toLowerCase();
        if(this.getHashAlgorithms().contains(cannonicalName)) {
            if("sha224".equals(cannonicalName)) {
                cannonicalName = "sha-224";
            } else if("sha256".equals(cannonicalName)) {
                cannonicalName = "sha-256";
            } else if("sha384".equals(cannonicalName)) {
                cannonicalName = "sha-384";
            } else if("sha512".equals(cannonicalName)) {
                cannonicalName = "sha-512";
            }

            return new DigestAlgorithm(cannonicalName, null);
        } else {
            throw new CryptoException("Could not create hash algorithm: \"" + algName + "\" not supported.");
        }
    }

    @Override
    public ByteTransform createSigningHash(String algName) throws CryptoException {
        // Signing hashes accept the same names and use the same mapping as createHash.
        return this.createHash(algName);
    }

    @Override
    public ByteContentBase createKeyedHash(String algName) throws CryptoException {
        String canonical = algName.toLowerCase();
        if(this.getKeyedHashAlgorithms().contains(canonical)) {
            return new KeyedHashAlgorithm(canonical, null);
        } else {
            throw new CryptoException("Could not create keyed hash algorithm: \"" + algName + "\" not supported.");
        }
    }

    @Override
    public RandomEngine createRandom(String rngName) throws CryptoException {
        String canonical = rngName.toLowerCase();
        // Only "rng" is supported, in any letter case.
        if(canonical.equals("rng")) {
            return new RandomProvider(false, null, null);
        } else {
            throw new CryptoException("Could not create random number generator: \"" + rngName + "\" not supported.");
        }
    }

    @Override
    public BlockCipherBase createSymmetric(String algName) throws CryptoException {
        String canonical = algName.toLowerCase();
        // "aes-gcm" and "aesgcm" in any case go to the AEAD factory without a list check. Other
        // names are checked against the list in their original case and created with the
        // lowercased name.
        if(!canonical.equals("aes-gcm") && !canonical.equals("aesgcm")) {
            if(this.getSymmetricAlgorithms().contains(algName)) {
                return new CipherAlgorithm(canonical, null);
            } else {
                throw new CryptoException("Could not create symmetric algorithm: \"" + algName + "\" not supported.");
            }
        } else {
            return new AeadCipherFactory(canonical, null);
        }
    }
}
