package JalraTor;

/**
 * Adds nothing to ChecksumPacket.
 */
class CryptoAlgorithmStub extends ChecksumPacket {}
