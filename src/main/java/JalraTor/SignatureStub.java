package JalraTor;

/**
 * Adds nothing to Pkcs8EncryptedPrivateKeyInfo.
 */
class SignatureStub extends Pkcs8EncryptedPrivateKeyInfo {}
