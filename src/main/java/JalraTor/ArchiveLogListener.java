/*
 * Callbacks for an archive log: coded errors, warnings and info messages, plus raw header and data
 * event bytes.
 */
package JalraTor;

public interface ArchiveLogListener extends ResultListenerBase
{
    void onError(int ErrorCode, String Message);
    void onWarning(int ErrorCode, String Message);
    void onInfo(int ErrorCode, String Message);
    void onData(byte[] Event);
    void onHeader(byte[] Event);
}
