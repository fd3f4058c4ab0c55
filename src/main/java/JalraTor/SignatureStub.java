package JalraTor;

/**
 * Adds nothing to BinaryCodec.
 */
class SignatureStub extends BinaryCodec {}
