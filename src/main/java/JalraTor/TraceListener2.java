/*
 * Declares trace callbacks that take text, integer, long, byte-array and boolean-array arguments
 * in fixed combinations, plus traceAux variants. Each overload is told apart only by its parameter
 * types and order.
 */
package JalraTor;

public interface TraceListener2 {
   void trace(String text, int value, String detail);

   void trace(int value);

   void trace(int value, String text);

   void trace(String text, String detail);

   void trace(String text, String detail, String extra);

   void trace(String text, boolean[] flags);

   void traceAux(String text, String detail, String extra);

   void trace(String first, String second, String third, String fourth, String fifth, long amount);

   void trace(String first, long amount, String second, String third, String fourth, String fifth, String sixth, String seventh, String eighth);

   void traceAux(int value, String text);

   void trace(byte[] data, String first, String second, String third, boolean[] flags);

   void trace(String text);

   void traceAux(int value);

   void trace(int value, long amount, int count, String text);
}
