package JalraTor;

/**
 * Adds nothing to ProtocolDefaults; it exists only as a distinct type.
 */
class DriverAdapter extends ProtocolDefaults {
}
