/*
 * Declares no members of its own; it only extends MessageSink2.
 */
package JalraTor;

public interface ExtendedSink extends MessageSink2 {

}
