package JalraTor;

/**
 * Pairs a primary statement with a secondary connection.
 */
class ConnectionPair {
  public Statement2 primary;
  public SecondaryConnection secondary;
}
