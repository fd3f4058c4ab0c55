package JalraTor;

/**
 * The properties of the host connection that a session answers: the URL the request came in on.
 */
public interface ConnectionProperties2 {
    String getUrl();
}
