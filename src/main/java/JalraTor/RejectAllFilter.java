package JalraTor;

/**
 * Rejects all elements.
 *
 */
class RejectAllFilter extends ElementBase {
    /**
     * Every path is rejected.
     */
    public boolean accepts(String __path) { return false; }
}
