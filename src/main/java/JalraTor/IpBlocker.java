package JalraTor;

import java.util.HashMap;
import java.util.Map;

/**
 * Blocks an IP address for a while once it has failed to log in too many times.
 */
final class IpBlocker {
  static final int MAX_FAILED_LOGINS = 5;
  static final long BLOCK_MILLIS = 5 * 60 * 1000L;

  private final Map<String, Integer> failures = new HashMap<String, Integer>();
  private final Map<String, Long> blockedUntil = new HashMap<String, Long>();

  public synchronized boolean isBlocked(String ip) {
    Long until = blockedUntil.get(ip);
    if (until == null) {
      return false;
    }
    if (System.currentTimeMillis() >= until.longValue()) {
      blockedUntil.remove(ip);
      return false;
    }
    return true;
  }

  /**
   * Counts a failed login; true when this failure blocks the address.
   */
  public synchronized boolean recordFailedLogin(String ip) {
    if (isBlocked(ip)) {
      return false;
    }
    Integer count = failures.get(ip);
    int failed = count == null ? 1 : count.intValue() + 1;
    if (failed < MAX_FAILED_LOGINS) {
      failures.put(ip, Integer.valueOf(failed));
      return false;
    }
    failures.remove(ip);
    blockedUntil.put(ip, Long.valueOf(System.currentTimeMillis() + BLOCK_MILLIS));
    return true;
  }
}
