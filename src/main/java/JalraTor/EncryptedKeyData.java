package JalraTor;

/**
 * What an XML Encryption EncryptedKey element names: the algorithms of the key's encryption,
 * agreement and derivation, the originator's public key, and the recipient's certificate.
 */
class EncryptedKeyData {
    public String encryptionAlgorithm = "";
    public String agreementAlgorithm = "";
    public String keyDerivationAlgorithm = "";
    public String prfAlgorithm = "";
    public String digestAlgorithm = "";
    public String namedCurve = "";
    public String salt = "";
    public String info = "";
    public int keyLength = 0;
    public String originatorPublicKey = "";
    public String issuerName = "";
    public String serialNumber = "";
}
