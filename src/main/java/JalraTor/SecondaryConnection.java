package JalraTor;

/**
 * The signed-in user of a session: the user's name and the host the user connects from.
 */
class SecondaryConnection {
  private final String user;
  private String host = "";

  public SecondaryConnection(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public String getHost() {
    return host;
  }

  /**
   * Takes the host of the client connection that owns this session.
   */
  public void setOwner(String host) {
    this.host = host != null ? host : "";
  }
}
