package JalraTor;

/**
 * A failure to reach a server over the network; a cluster answers it by switching channels.
 */
public class NetworkException extends Exception {
    private static final long serialVersionUID = 1L;
}
