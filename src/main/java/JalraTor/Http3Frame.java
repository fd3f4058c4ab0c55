/*
 * Marker interface for frame types that adds nothing to TransferListener.
 */
package JalraTor;

public interface Http3Frame extends TransferListener {
}
