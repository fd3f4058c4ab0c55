/*
 * Callbacks for coded messages, flagged ranges, named booleans and plain names.
 */
package JalraTor;

public interface ValueListener {
   void onCode(int code, String message);

   void onRange(long start, int offset, int length, boolean[] flags);

   void onFlag(String name, boolean value);

   void onName(String name);
}
