/*
 * Callback that receives a group of result rows in one call.
 */
package JalraTor;

public interface BatchListener
{
    void onBatch(ResultRow[] rows);
}
