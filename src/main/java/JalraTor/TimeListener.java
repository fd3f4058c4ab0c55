/*
 * Callback invoked with an interval value on each tick.
 */
package JalraTor;

interface TimeListener
{
    void onTick(long interval);
}
