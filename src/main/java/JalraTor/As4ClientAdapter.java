package JalraTor;

/**
 * Adds nothing to BerElement.
 */
class As4ClientAdapter extends BerElement {}
