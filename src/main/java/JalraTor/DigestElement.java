package JalraTor;

/**
 * Adds nothing to BerElement.
 */
class DigestElement extends BerElement {}
