package JalraTor;

/**
 * Uses HeaderCodec behaviour as is.
 */
class BasicHeaderCodec extends HeaderCodec {
}
