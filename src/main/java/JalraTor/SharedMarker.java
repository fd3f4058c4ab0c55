/*
 * Declares no members of its own; it only extends FtpEventListener.
 */
package JalraTor;

public interface SharedMarker extends FtpEventListener {

}
