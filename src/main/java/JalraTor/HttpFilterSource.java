/*
 * Marker interface that adds nothing to TransferListener.
 */
package JalraTor;

public interface HttpFilterSource extends TransferListener
{

}
