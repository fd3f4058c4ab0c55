/*
 * Declares no members beyond those inherited from FtpEventListener.
 */
package JalraTor;

public interface ExtensionMarker extends FtpEventListener {
}
