/*
 * Callback interface that receives a name paired with an integer.
 */
package JalraTor;

public interface NameIndexListener
{
    void onName(final String p0, final int p1);
}
