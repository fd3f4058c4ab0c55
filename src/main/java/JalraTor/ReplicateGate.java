/*
 * Named lock: every instance built with the same key shares one Gate, kept in a static table
 * guarded by LOCK. acquire takes the gate at once if it is free. Otherwise it waits on the gate
 * object until release marks the gate available and wakes one waiter, or it throws BusyException
 * once a positive timeout runs out. Gates are added to the table but never removed from it.
 */
package JalraTor;

import java.util.Hashtable;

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
    // Lookup and the first take both happen under LOCK, so two first callers for a key cannot both
    // create a gate or both find it free.
    synchronized (LOCK) {
      if (pending.containsKey(this.key)) {
        gate = pending.get(this.key);
      } else {
        gate = new Gate();
        pending.put(this.key, gate);
      }

      // The first caller takes the free gate; later callers wait for a release.
      synchronized (gate) {
        if (gate.available) {
          gate.available = false;
          return;
        }
      }
    }

    // A waiter takes the gate once it is released, or gives up after the timeout, and
    // interrupts are swallowed.
    synchronized (gate) {
      long deadline = System.currentTimeMillis() + timeout;
      // Looping on available covers a release that lands between leaving LOCK and entering this
      // block, as well as wakeups that find the gate already retaken.
      while (!gate.available) {
        long remaining = deadline - System.currentTimeMillis();
        // A zero timeout waits without limit. A negative timeout makes wait throw, and that
        // becomes BusyException.
        if (timeout > 0 && remaining <= 0) {
          throw new BusyException("Replicate is busy.");
        }
        try {
          waitFor(gate, timeout > 0 ? (int) remaining : timeout);
        }
        catch (Exception e) {
          throw new BusyException("Replicate is busy.");
        }
      }
      gate.available = false;
    }
  }

  @Override
  public void release() throws Exception {
    synchronized (LOCK) {
      String k = this.key;

      // A key that has no gate yet is ignored.
      if (pending.containsKey(k))
      {
        Gate gate = pending.get(this.key);
        synchronized (gate) {
          gate.available = true;
          // notify wakes a single waiter, which then rechecks available in its loop.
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
