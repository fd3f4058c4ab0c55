/*
 * Hands out reusable integer slot indexes, each marked active, pending or free in one list guarded
 * by lock. acquire reuses the lowest free slot or appends a new one: states [active, free] give 1,
 * and [active] grows to two entries and gives 1. release marks a slot free. collectFreeIndexes
 * returns free slots as strings and marks them pending, which hides them from acquire until
 * releasePending frees them.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

class IteratorStateTracker {
  private static int STATE_ACTIVE = 1;
  private static int STATE_PENDING = 2;
  private static int STATE_FREE = 3;
  
  private Object lock = new Object();
  private List<Integer> states = new ArrayList<Integer>();

  public IteratorStateTracker() {
  }

  public ArrayList<String> collectFreeIndexes() {
    ArrayList<String> ret = new ArrayList<String>();
    
    synchronized(lock) {
      for (int i = 0; i < states.size(); i++) {
        if (states.get(i) == STATE_FREE) {
          ret.add(StringUtils3.intToString(i));
          states.set(i, STATE_PENDING);
        }
      }
    }
    
    return ret;
  }
  
  public int acquire() {
    synchronized(lock) {
      int i = -1;
      for (int j = 0; j < states.size(); j++) {
        if (states.get(j) == STATE_FREE) {
          i = j;
          break;
        }
      }
      
      if(i < 0) {
        states.add(STATE_ACTIVE);
        i = states.size() - 1;
      } else {
        states.set(i, STATE_ACTIVE);
      }
      
      return i;
    }
  }
  
  public void release(int i) throws ConnectorException {
    synchronized(lock) {
      if(i >= 0 && i < states.size()) {
        states.set(i, STATE_FREE);
      }
      else {
        throw ErrorFactory4.create("RSBIterator", "Should not happen.", new Object[0]);
      }
    }
  }

  public void releasePending() {
    synchronized(lock) {
      for (int i = 0; i < states.size(); i++) {
        if (states.get(i) == STATE_PENDING) {
          states.set(i, STATE_FREE);
        }
      }
    }
  }

  
  public void reset() {
    synchronized(lock) {
      // Indexes already held by callers may now be out of range, and releasing such an index
      // throws.
      states = new ArrayList<Integer>();
    }    
  }
  
}
