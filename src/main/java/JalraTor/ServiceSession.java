package JalraTor;

/**
 * Marks a Session that serves the connection itself rather than a channel: attach registers it
 * with its client but opens no channel for it.
 */
public interface ServiceSession {
}
