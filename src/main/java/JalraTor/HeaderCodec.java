package JalraTor;

/**
 * Uses BerElement behaviour as is.
 */
class HeaderCodec extends BerElement {
}
