package JalraTor;

/**
 * The redo log settings of an Oracle database, read once per connection: whether archive and
 * supplemental logging are on, the container the session is in, and the NLS formats of its dates.
 */
public class LogModeInfo {
    public boolean archiveLog;
    public boolean supplementalAll;
    public boolean supplementalMin;
    public IntRange version;
    public boolean isCdb;
    public boolean isRootContainer;
    public boolean containerSwitched;
    public String containerName;
    public String nlsTimestampFormat;
    public String nlsTimestampTzFormat;
    public String nlsDateFormat;
}
