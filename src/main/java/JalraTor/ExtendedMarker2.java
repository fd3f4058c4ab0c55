/*
 * Declares no members of its own; it only extends BlobSink.
 */
package JalraTor;

public interface ExtendedMarker2 extends BlobSink {
}
