/*
 * Stores one deferred call to a MqttConnection with its arguments and replays it later under the
 * connection's callback lock. Each queue method records a kind from 1 to 5 and its arguments,
 * overwriting any call not yet run. run dispatches on that kind to the matching target method and
 * then calls MapUtil.wakeAll on the lock, and isIdle reports whether a call is waiting.
 */
package JalraTor;

class DeferredCall2 {
   private MqttConnection target;
   private Object lock;
   
   private int pendingKind;
   
   private int firstArg;
   private int secondArg;
   private int thirdArg;
   String strValue;
   int intValue;
   byte[] bytesValue;
   boolean flagA, flagB;
   String textArg;
   /**
    * extraArg is shared across kinds and carries the count, the maximum length or the timeout,
    * depending on which queue method ran last.
    */
   int countArg, extraArg;
   String keyArg;

   DeferredCall2(MqttConnection target) {
      this.target = target;
      lock = target.callbackLock;
   }
   
   void queueRange(int offset, int start, int end, int count) {
      pendingKind = 1;
      firstArg = offset;
      secondArg = start;
      thirdArg = end;
      extraArg = count;
   }

   void queueBytes(int offset, String headers, int altOffset, byte[] payload, boolean prefix, boolean compact) {
      pendingKind = 2;
      firstArg = offset;
      strValue = headers;
      intValue = altOffset;
      bytesValue = payload;
      flagA = prefix;
      flagB = compact;
   }

   void queueText(String expr, int depth, int maxLen) {
      pendingKind = 3;
      textArg = expr;
      countArg = depth;
      extraArg = maxLen;
   }

   void queueCode(String script, int timeout) {
      pendingKind = 4;
      keyArg = script;
      extraArg = timeout;
   }

   void queueBytesUpdate(int offset, String headers, int altOffset, byte[] payload, boolean prefix, boolean compact) {
      pendingKind = 5;
      firstArg = offset;
      strValue = headers;
      intValue = altOffset;
      bytesValue = payload;
      flagA = prefix;
      flagB = compact;
   }

   void run() {
      synchronized (lock) {
         int kind = pendingKind;
         // The kind is cleared before dispatch, so a call queued from inside the target method
         // survives instead of being wiped afterwards.
         pendingKind = 0;
         switch (kind) {
            case 1:
               target.runRange(firstArg, secondArg, thirdArg, extraArg);
               break;
            case 2:
               target.runBytes(firstArg, strValue, intValue, bytesValue, flagA, flagB);
               break;
            case 3:
               target.runText(textArg, countArg, extraArg);
               break;
            case 4:
               target.runCode(keyArg, extraArg);
               break;
            case 5:
               target.runBytesUpdate(firstArg, strValue, intValue, bytesValue, flagA, flagB);
               break;
            default:
               break;
         }
         MapUtil.wakeAll(lock);
      }
   }
   
   boolean isIdle() {
      return pendingKind == 0;
   }

}
