/*
 * Holds a list, a plain int count and an AtomicInteger pending counter seeded by the constructor;
 * items starts null.
 */
package JalraTor;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class RefCountedList<T> {
  public int count = 0;
  public AtomicInteger pending;
  public List<T> items;

  public RefCountedList(int pending) {
    this.pending = new AtomicInteger(pending);
  }
}
