package JalraTor;

/**
 * The ephemeral key exchange of a TLS handshake; its key size, in bits, is the one the connection
 * reports.
 */
public interface KeyExchange {
	int getKeySize();
}
