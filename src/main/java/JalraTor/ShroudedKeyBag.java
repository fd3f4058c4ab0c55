package JalraTor;

/**
 * Adds nothing to Pkcs8EncryptedPrivateKeyInfo.
 */
class ShroudedKeyBag extends Pkcs8EncryptedPrivateKeyInfo {}
