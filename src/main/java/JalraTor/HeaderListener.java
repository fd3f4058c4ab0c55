package JalraTor;

/**
 * Receives each header name and value, and each of its parameters, as HeaderParser reads them.
 */
interface HeaderListener {
    void onHeader(String name, String value);

    void onParameter(String name, String value);
}
