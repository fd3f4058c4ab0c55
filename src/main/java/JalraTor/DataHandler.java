/*
 * Declares no members of its own; an implementation only has to satisfy TransferListener.
 */
package JalraTor;

public interface DataHandler extends TransferListener
{

}
