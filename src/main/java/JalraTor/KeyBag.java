package JalraTor;

/**
 * Adds nothing to Pkcs8PrivateKeyInfo.
 */
class KeyBag extends Pkcs8PrivateKeyInfo {}
