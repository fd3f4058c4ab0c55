/*
 * Callback that receives one entry as a pair of strings via onEntry.
 */
package JalraTor;

interface PropertyListener
{
    void onEntry(final String p0, final String p1);
}
