/*
 * An interface that extends FtpEventListener and declares no members of its own.
 */
package JalraTor;

public interface ExtendedCallbacks extends FtpEventListener {}
