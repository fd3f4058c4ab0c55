package JalraTor;

import java.util.Hashtable;

/**
 * A per-key gate shared by all instances through a static table; entries are never removed.
 */
class ReplicateGate extends AbstractLock
{
  private String key;
  private static final Object LOCK = new Object();

  private static final Hashtable<String, Gate> pending = new Hashtable();

  public ReplicateGate(String key) throws ConnectorException {
    this.key = key;
  }

  @Override
  public void acquire(int timeout) throws Exception
  {
    Gate gate;
    synchronized (LOCK) {
      if (pending.containsKey(this.key)) {
        gate = pending.get(this.key);
      } else {
        gate = new Gate();
        pending.put(this.key, gate);
      }

      // The first caller takes the free gate; later callers wait for a release.
      if (gate.available) {
        gate.available = false;
        return;
      }
    }

    // A waiter returns after a notify or after the timeout, without taking the gate, and
    // interrupts are swallowed.
    synchronized (gate) {
      try {
        waitFor(gate, timeout);
      }
      catch (Exception e) {
        throw new BusyException("Replicate is busy.");
      }
    }
  }

  @Override
  public void release() throws Exception {
    // Frees the gate and wakes one waiter; a key that was never acquired is ignored.
    synchronized (LOCK) {
      String k = this.key;

      if (pending.containsKey(k))
      {
        Gate gate = pending.get(this.key);
        gate.available = true;

        synchronized (gate) {
          notifyWaiter(gate);
        }
      }
    }
  }

  private static void waitFor(Object o, int timeout) throws Exception
  {
    try {
      o.wait(timeout);
    }
    catch (InterruptedException e)
    {
    }
  }

  private static void notifyWaiter(Object o) throws Exception
  {
    o.notify();
  }

  class Gate
  {
    public Object monitor;
    public boolean available;

    Gate()
    {
      this.monitor = new Object();

      this.available = true;
    }
  }
}
