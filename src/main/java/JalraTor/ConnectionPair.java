package JalraTor;

/**
 * A session's current database and the connection of its signed-in user.
 */
class ConnectionPair {
  public Statement2 currentDatabase;
  public SecondaryConnection currentUser;
}
