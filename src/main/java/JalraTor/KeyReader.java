/*
 * A TransferListener subtype that declares no members of its own.
 */
package JalraTor;

public interface KeyReader extends TransferListener {}
