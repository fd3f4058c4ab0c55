package JalraTor;

/**
 * The warning count and server status flags an EOF packet carries.
 */
final class EofPacketStatus {
  private final int warnings;
  private final int statusFlags;

  public EofPacketStatus(int warnings, int statusFlags) {
    this.warnings = warnings;
    this.statusFlags = statusFlags;
  }

  public int getWarnings() {
    return warnings;
  }

  public int getStatusFlags() {
    return statusFlags;
  }
}
