/*
 * Holds a single deferred call to a DataSink and runs it under the sink's state lock. Each
 * queueOperation method records an operation code and its arguments, overwriting any earlier code,
 * so only the last one queued runs; these methods take no lock themselves. runPending reads the
 * code and sets it back to 0 before dispatching to the matching owner method, so isIdle is true
 * from then on, and signals the lock in a finally block even when the call throws.
 */
package JalraTor;

class PendingCall
{
  private DataSink owner;
  private Object lock;
  private int pendingCode;
  private ProtocolException target;
  private String targetName;
  private Object firstArg;
  private Object secondArg;
  private byte[] data;
  private String text1;
  private String text2;
  private String text3;
  private boolean[] flags;

  PendingCall(DataSink owner)
  {
    this.owner = owner;
    // Uses the owner's stateLock as its monitor, so this object and the sink synchronise on the
    // same object.
    this.lock = owner.stateLock;
  }

  void queueOperation4(ProtocolException target)
  {
    this.pendingCode = 4;
    this.target = target;
  }

  void queueOperation7(String name, ProtocolException target)
  {
    this.pendingCode = 7;
    this.targetName = name;
    this.target = target;
  }

  void queueOperation5(ProtocolException target)
  {
    this.pendingCode = 5;
    this.target = target;
  }

  void queueOperation3(byte[] data, String arg1, String arg2, String arg3, boolean[] bools)
  {
    this.pendingCode = 3;
    this.data = data;
    this.text1 = arg1;
    this.text2 = arg2;
    this.text3 = arg3;
    this.flags = bools;
  }

  /**
   * Operation 2 reuses the text3 slot, which operation 3 also writes.
   */
  void queueOperation2(String arg1)
  {
    this.pendingCode = 2;
    this.text3 = arg1;
  }

  void queueOperation6(ProtocolException target, Object firstArg, Object secondArg)
  {
    this.pendingCode = 6;
    this.target = target;
    this.firstArg = firstArg;
    this.secondArg = secondArg;
  }

  void queueOperation8(ProtocolException target) {
    this.pendingCode = 8;
    this.target = target;
    // Leaves no arguments from an earlier operation 6 behind.
    this.firstArg = (this.secondArg = null);
  }

  // Runs the queued operation once, then wakes up whoever waits on the lock.
  void runPending()
  {
    synchronized (this.lock)
    {
      int code = this.pendingCode;
      this.pendingCode = 0;
      try
      {
      switch (code)
      {
      case 2:
        this.owner.runText(this.text3);
        break;
      case 3:
        this.owner.runData(this.data, this.text1, this.text2, this.text3, this.flags);

        break;
      case 4:
        this.owner.runTargetError(this.target);
        break;
      case 5:
        this.owner.runTargetCancel(this.target);
        break;
      case 6:
        this.owner.runWithArgs(this.target, this.firstArg, this.secondArg);
        break;
      case 7:
        this.owner.runNamed(this.targetName, this.target);
        break;
      case 8:
        this.owner.runSimple(this.target);
        break;
      default:
        break;
      }
      }
      finally
      {
      MapUtil.signal(this.lock);
      }
    }
  }

  boolean isIdle() {
    return this.pendingCode == 0;
  }
}
