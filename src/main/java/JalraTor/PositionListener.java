package JalraTor;

/**
 * Receives the position and line of each chunk forwarded by a ForwardingListener.
 */
interface PositionListener {
  void onPosition(long position, int line);
}
