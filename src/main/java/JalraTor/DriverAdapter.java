package JalraTor;

/**
 * Adds nothing to DerBigInteger; it exists only as a distinct type.
 */
class DriverAdapter extends DerBigInteger {
}
