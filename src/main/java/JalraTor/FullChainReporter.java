package JalraTor;

/**
 * An owner of a TLS layer that wants the server's whole certificate chain reported, not only the
 * leaf certificate.
 */
interface FullChainReporter {

	boolean reportsFullChain();
}
