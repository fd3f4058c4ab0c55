package JalraTor;

/**
 * Adds nothing to HeaderCodec.
 */
class As4ClientAdapter extends HeaderCodec {}
