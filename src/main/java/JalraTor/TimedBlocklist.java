/*
 * Tracks, for each name, a time in epoch milliseconds until which it is blocked. block stores now
 * plus the given seconds, unblock removes the entry, and isAllowed compares the stored time with
 * the clock. The map is created lazily on the first block. The handler is only stored and
 * returned, and is not used by these methods.
 */
package JalraTor;

import java.util.Hashtable;

class TimedBlocklist {
    private CacheConnection handler;
    private Hashtable expiries;

    public void setHandler(CacheConnection handler){
        this.handler = handler;
    }

    public CacheConnection getHandler(){
        return handler;
    }

    public boolean isAllowed(String procName) {
        // Null or empty names are always allowed and are never stored.
        if (StringUtils3.isNullOrEmpty(procName)){
            return true;
        } else if (expiries == null) {
            return true;
        } else if (!expiries.containsKey(procName)) {
            return true;
        } else {
            // A name becomes allowed again exactly when its expiry time is reached; expired
            // entries stay in the map until unblocked.
            long expires = (Long) expiries.get(procName);
            long now = System.currentTimeMillis();
            return expires <= now;
        }
    }

    public void block(String procName, int durationSeconds) {
        if (!StringUtils3.isNullOrEmpty(procName)){
            if (expiries == null) {
                expiries = new Hashtable();
            }
    
            long now = System.currentTimeMillis();
            // Blocking a name again replaces its earlier expiry, which can shorten the block.
            expiries.put(procName, now + durationSeconds * 1000);
        }
    }

    public void unblock(String procName) {
        if (!StringUtils3.isNullOrEmpty(procName) && expiries != null) {
            expiries.remove(procName);
        }
    }
}
