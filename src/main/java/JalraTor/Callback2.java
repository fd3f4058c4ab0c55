/*
 * One-method callback that receives a ClientRecord for each handle call.
 */
package JalraTor;

interface Callback2 {
   void handle(ClientRecord record);
}
