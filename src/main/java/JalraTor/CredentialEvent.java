package JalraTor;

/**
 * A view that the view dialog asks to create: its name and its query. The listener sets success,
 * else the error.
 */
class CredentialEvent {

  private final String name;
  private final String value;

  private boolean success;
  private String error;

  public CredentialEvent(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }
}
