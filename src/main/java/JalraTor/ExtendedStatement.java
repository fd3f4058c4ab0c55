package JalraTor;

/**
 * Marker type that adds nothing to ResultListener2.
 */
public interface ExtendedStatement extends ResultListener2 {}
