/*
 * Holds only constants for switch-related settings. Each key (SwitchMode, SwitchStrategy,
 * Replication, MasterSize) is listed ahead of the value strings that follow it, and an integer
 * DEFAULT_COUNT of 1 comes last.
 */
package JalraTor;

final class SwitchModeConstants {
  public static final String SWITCH_MODE = "SwitchMode";
  public static final String NONE = "none";
  public static final String FAILOVER = "failover";
  public static final String LOAD_BALANCE = "loadBalance";
  public static final String SWITCH_STRATEGY = "SwitchStrategy";
  public static final String SEQUENCE = "sequence";
  public static final String RANDOM = "random";
  public static final String BEST_RESPONSE = "bestResponse";
  public static final String REPLICATION = "Replication";
  public static final String TRUE = "true";
  public static final String FALSE = "false";
  public static final String MASTER_SIZE = "MasterSize";
  public static final int DEFAULT_COUNT = 1;
}
