package JalraTor;

/**
 * Adds nothing to Pkcs8PrivateKeyInfo.
 */
class CryptoAlgorithmStub extends Pkcs8PrivateKeyInfo {}
