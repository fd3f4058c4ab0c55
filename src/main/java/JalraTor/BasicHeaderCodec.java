package JalraTor;

/**
 * Uses BerElement behaviour as is.
 */
class BasicHeaderCodec extends BerElement {
}
